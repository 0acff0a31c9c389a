package com.velvevo.m.bdp.item;

/**
 * A qualified code is the space, '$', then the code: space "a.b" with code "c" gives "a.b$c".
 * Inside a space, '.' separates levels.
 */
public class HQCode {

	public final static String SCNS = "http://www.utc.fr/ics/scenari/v3/core";

	public static final char SEPARATOR_SPACE_CODE = '$';

	public static final char SEPARATOR_SPACES = '.';

	/**
	 * Validation : chaîne valide
	 */
	public static final int VALID_STRING_OK = 0;

	/**
	 * Validation : chaîne trop longue
	 */
	public static final int VALID_STRING_TOO_LONG = -1;

	/**
	 * Validation : chaîne contenant un caractère interdit
	 */
	public static final int VALID_STRING_CHAR_NOT_ALLOWED = -2;

	/**
	 * Validation : chaîne nulle ou vide
	 */
	public static final int VALID_STRING_NULL = -3;


	/**
	 * Used code
	 */
	protected String fCode = null;

	/**
	 * Used space
	 */
	protected String fSpace = null;

	/**
	 * String that cannot be used in codes
	 */
	private static final char[] CODE_CHAR_NOT_ALLOWED = {'$', '\\','/','>','<','|','?',':','*','"','~',';'};

	/**
	 * String that cannot be used in space
	 */
	private static final char[] SPACE_CHAR_NOT_ALLOWED = {'$', '\\','/','>','<','|','?',':','*','"','~',';'};


	/**
	 * The constructor
	 */
	public HQCode(String pSpace, String pCode) {
		fSpace = pSpace;
		fCode = pCode;
	}

	public final String hGetCode() {
		return fCode;
	}

	public final String hGetSpace() {
		return fSpace;
	}

	/**
	 * Retourne le Code simple (non qualifié) contenu dans le code qualifié
	 * @param pQCode
	 * @return
	 */
	public static final String hGetCode(String pQCode) {
		// Splits at the last '$'. With no '$', the whole string is the code.
		int vOffs = pQCode.lastIndexOf(SEPARATOR_SPACE_CODE);
		if (vOffs >= 0)
			return pQCode.substring(vOffs + 1);
		else
			return pQCode;
	}

	public static final String hGetCode(String pQCode, String pSpace) {
		// Only the length of pSpace is used, so pQCode must start with that space plus one
		// separator: "a.b$c" with "a.b" gives substring(4) = "c". With an empty space a leading
		// '$' is dropped, and an empty pQCode then throws.
		int vOffs = pSpace.length();
		if (vOffs > 0) {
			return pQCode.substring(vOffs + 1);
		}
		else if (pQCode.charAt(0) == SEPARATOR_SPACE_CODE)
			return pQCode.substring(1);
		else
			return pQCode;
	}

	/**
	 * Retourne l'espace simple (non qualifié) contenu dans le code qualifié
	 * @param pQCode
	 * @return
	 */
	public static final String hGetSpace(String pQCode) {
		int vOffs = pQCode.lastIndexOf(SEPARATOR_SPACE_CODE);
		// A '$' at index 0 (empty space) gives "", the same as no '$' at all.
		if (vOffs > 0) {
			return pQCode.substring(0, vOffs);
		} else {
			return "";
		}
	}

	public static final String hGetSpace(String pQCode, String pCode) {
		// Relies on pQCode ending with pCode: "a.b$c" (5) minus "c" (1) is 4, which gives "a.b". A
		// difference of 0 or 1 returns pQCode unchanged.
		int vOffs = pQCode.length() - pCode.length();
		if (vOffs > 1) {
			// exclut le séparateur espace/code
			return pQCode.substring(0, vOffs - 1);
		} else {
			return pQCode;
		}
	}

	/**
	 * Permet de fabriquer un code qualifié à partir d'un code et d'un espace.
	 * @param pSpace
	 * @param pCode
	 * @return
	 */
	public static final String hGetQCode(String pSpace, String pCode) {
		return new StringBuffer(pSpace.length() + pCode.length() + 1).append(pSpace).append(HQCode.SEPARATOR_SPACE_CODE).append(pCode)
				.toString();
	}

	/**
	 * Permet de fabriquer une URI à partir d'un code et d'un espace.
	 * @param pSpace
	 * @param pCode
	 * @return
	 */
	public static final String hGetURI(String pSpace, String pCode) {
		// Unlike hBuildURL, dots in the space are kept: "a.b" and "c" give "a.b/c".
		return new StringBuffer(pSpace.length() + pCode.length() + 1).append(pSpace).append('/').append(pCode).toString();
	}

	/**
	 * Permet de fabriquer une URL à partir d'un code et d'un espace.
	 * @param pBuf
	 * @param pSpace
	 * @param pCode
	 */
	public static final void hBuildURL(StringBuffer pBuf, String pSpace, String pCode) {
		// Appends to the caller's buffer and turns each '.' of the space into '/': "a.b" and "c"
		// give "a/b/c", with no leading '/'.
		int vLen = pSpace.length();
		for (int i = 0; i < vLen; i++) {
			char vChar = pSpace.charAt(i);
			if (vChar == SEPARATOR_SPACES)
				pBuf.append('/');
			else
				pBuf.append(vChar);
		}
		pBuf.append('/');
		pBuf.append(pCode);
	}

	public static final int hValidCode(String pCode) {
		// Checks run in the order empty, length, characters, and the first failure is returned.
		if (pCode == null || pCode.length() == 0) return VALID_STRING_NULL;

		int vLength = pCode.length();
		if (vLength > hGetMaxLengthCode()) return VALID_STRING_TOO_LONG;

		// '$' is in both forbidden tables, so a valid space or code never holds the separator and
		// splitting on it stays unambiguous.
		char[] vArr = hGetCharNotAllowedInCode();
		int vLenghtArr = vArr.length;
		for (int i = 0; i < vLength; i++) {
			for (int iArr = 0; iArr < vLenghtArr; iArr++) {
				if (pCode.charAt(i) == vArr[iArr]) return VALID_STRING_CHAR_NOT_ALLOWED;
			}
		}
		return VALID_STRING_OK;
	}

	public static final int hValidSpace(String pSpace) {
		if (pSpace == null || pSpace.length() == 0) return VALID_STRING_NULL;

		int vLength = pSpace.length();
		if (vLength > hGetMaxLengthSpace()) return VALID_STRING_TOO_LONG;

		char[] vArr = hGetCharNotAllowedInSpace();
		int vLenghtArr = vArr.length;
		for (int i = 0; i < vLength; i++) {
			for (int iArr = 0; iArr < vLenghtArr; iArr++) {
				if (pSpace.charAt(i) == vArr[iArr]) return VALID_STRING_CHAR_NOT_ALLOWED;
			}
		}
		return VALID_STRING_OK;
	}

	public static final int hGetMaxLengthCode() {
		return 200;
	}

	public static final int hGetMaxLengthSpace() {
		return 2000;
	}

	/**
	 * Returns the static array itself. Writing into it changes validation for every caller.
	 */
	public static final char[] hGetCharNotAllowedInCode() {
		return CODE_CHAR_NOT_ALLOWED;
	}

	public static final char[] hGetCharNotAllowedInSpace() {
		return SPACE_CHAR_NOT_ALLOWED;
	}
	
	/**
	 * Prend le code et le prépare pour l'utiliser dans une condition SQL 'like ... escape '\''
	 * Gère les caractères % et _ . Doit être entouré de '%' à gauche et à droite selon la recherche.
	 */
	public static final String hEscapeCodeInSql(String pStr, String pSuffixe) {
		// Null or empty input returns pSuffixe alone. Only '%' and '_' are escaped and quotes pass
		// through, unlike the StringBuffer overload: "a_b" with "%" gives "a\_b%".
		if (pStr == null || pStr.length() == 0) return pSuffixe;
		StringBuffer vBuf = new StringBuffer(pStr.length() + pSuffixe.length() + 2);
		// Nothing to escape, so the input is copied as is.
		if (pStr.indexOf('%') >= 0 || pStr.indexOf('_') >= 0) {
			for (int i = 0; i < pStr.length(); i++) {
				char vChar = pStr.charAt(i);
				switch (vChar) {
				case '%':
					vBuf.append("\\%");
					break;
				case '_':
					vBuf.append("\\_");
					break;
				default:
					vBuf.append(vChar);
				}
			}
		} else
			vBuf.append(pStr);
		vBuf.append(pSuffixe);
		return vBuf.toString();
	}

	/**
	 * Prend le code et le prépare pour l'utiliser dans une condition SQL 'like ... escape '\''
	 * Gère les caractères % , _ et ' . Doit être entouré de '%' à gauche et à droite selon la recherche.
	 */
	public static final void hEscapeCodeInSql(StringBuffer pBuf, String pStr, String pSuffixe) {
		// Also doubles single quotes so the result can sit inside a quoted SQL literal: "it's_x"
		// gives "it''s\_x".
		if (pStr == null || pStr.length() == 0) {
			if (pSuffixe != null) pBuf.append(pSuffixe);
			return;
		}
		for (int i = 0; i < pStr.length(); i++) {
			char vChar = pStr.charAt(i);
			switch (vChar) {
			case '%':
				pBuf.append("\\%");
				break;
			case '_':
				pBuf.append("\\_");
				break;
			case '\'':
				pBuf.append("''");
				break;
			default:
				pBuf.append(vChar);
			}
		}
		pBuf.append(pSuffixe);
	}
	
    /**
     * Permet de fabriquer un UII à partir d'un code et d'un espace.
     * @param pBuf
     * @param pSpace
     * @param pCode
     */
    public static final void hBuildUII(StringBuffer pBuf, String pSpace, String pCode) {
        int vLen = pSpace.length();
        // Same as hBuildURL but with a leading '/': "a.b" and "c" give "/a/b/c".
        pBuf.append('/');
        for (int i = 0; i < vLen; i++) {
            char vChar = pSpace.charAt(i);
            if (vChar == SEPARATOR_SPACES)
                pBuf.append('/');
            else
                pBuf.append(vChar);
        }
        pBuf.append('/');
        pBuf.append(pCode);
    }

    /**
     * Retourne l'espace contenu dans l'UII, null si absent
     * @param pUii
     * @return
     */
    public static final String hGetSpaceFromUii(String pUii) {
        // The space lies between the first and last '/': "/a/b/c" gives "a.b". With fewer than two
        // slashes, as in "/c", the result is null.
        int vStart = pUii.indexOf('/');
        int vEnd = pUii.lastIndexOf('/');
        if (vEnd > 0 && vStart < vEnd)
            return pUii.substring(vStart + 1, vEnd).replace('/', '.');
        else return null;
    }

    /**
     * Retourne le Code simple (non qualifié) contenu dans l'UII
     * @param pUii
     * @return
     */
    public static final String hGetCodeFromUii(String pUii) {
        int vEnd = pUii.lastIndexOf('/');
        // Takes what follows the last '/', trimmed. With no '/', it takes the whole string,
        // trimmed.
        return pUii.substring(vEnd + 1).trim();
    }

}
