package com.velvevo.m.bdp.item;

/**
 * Manipulation des codes, des espaces des urisItem des HQCode. La chaine
 * globale constituant l'identifiant d'un item est appelé un uri.<br>
 * HUri = /chemin_de_l'espace_dans_le_workspace/code_de_l'item/chemin_dans_l'item
 * #id_du_subItem <br>
 * Cette classe fournit tous les outils de gestion des espaces et des codes
 * (Tests de validité, accès au parties une d'un uri, ...)
 */
public class HQCode {
  public final static String SCNS = "http://www.utc.fr/ics/scenari/v3/core"; //$NON-NLS-1$

  /**
   * Same character as URI_SEPARATOR; the validators below use both for the same '/'.
   */
  public static char SPACES_SEPARATOR = '/';
  /** Caractère du lien de parenté famillal */
  public final static char ITEM_POINT = '.';
  /** séparateur de l'identifiant d'un subItem */
  public final static char IDSUBITEM_SEPARATOR = '#';
  /** Séparateur des élèments formant l'uri */
  public final static char URI_SEPARATOR = '/';
  
  /**
   * Code global indiquant que la cahcane testée est bien un code valide. Ses
   * noms d'espace ne contienne aucun caractère particulier
   */
  public static final int VALID_STRING_OK = 0;
  /** Erreur de code, il est trop long. */
  public static final int VALID_STRING_TOO_LONG = -1;
  /** Caractères de chaine de caractère non autorisé. */
  public static final int VALID_STRING_CHAR_NOT_ALLOWED = -2;
  /** Chaine de caractère nulle. */
  public static final int VALID_STRING_NULL = -3;

  /**
   * '/' is forbidden in a code but allowed in a space, where it separates levels. '.' is forbidden
   * in a space because a point marks the code segment. The '~' system arrays are rejected only
   * when pErrorSystem is false.
   */
  private static char[] CODE_CHAR_NOT_ALLOWED = new char[]{'$', '\\', '/', '>', '<', '|', '?', ':', '*', '"', ';' };
  private static char[] CODE_CHAR_SYSTEM = new char[]{'~' };
  private static char[] SPACE_CHAR_NOT_ALLOWED = new char[]{'$', '\\', '>', '<', '|', '?', ':', '*', '"', ';', '.' };
  private static char[] SPACE_CHAR_SYSTEM = new char[]{'~' };

  /** Name space */
  protected String fSpace = null;
  /** Code HQCode */
  protected String fCode = null;

  // CONSTRUCTEURS ///////////////////////////////////////////////////////////
  /**
   * Aucun code et aucun espace
   */
  public HQCode() {

  }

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
   * Retourne l'uri de l'item.
   * @return L'uri.
   */
  public String getUri() {
    return hGetUri(fSpace, fCode);
  }

  // PUBLIC METHODS //////////////////////////////////////////////////////////
  public final static String hGetUri(String pCode) {
    // Always a root URI: "x.y" gives "/x.y".
    return "/" + pCode; //$NON-NLS-1$
  }

  /**
   * Retourne une uri correspondant à la concatenation des espace et code
   * fournis.
   */
  public final static String hGetUri(String pSpace, String pCode) {
    // A null or empty space gives "/code". Otherwise the result is "/space/code", e.g. ("a/b",
    // "x.y") gives "/a/b/x.y".
    if (pSpace == null || pSpace.length() == 0) {
      return "/" + pCode; //$NON-NLS-1$
    }
    // The capacity counts the two separators added around the space.
    StringBuilder sb = new StringBuilder(pSpace.length() + pCode.length() + 2);
    sb.append(URI_SEPARATOR).append(pSpace).append(URI_SEPARATOR).append(pCode);
    return sb.toString();
  }

  /**
   * Ajoute à pBuf l'url de l'item de cet espace et de ce code, sans '/' initial : ("a/b", "x.y")
   * donne "a/b/x.y", ("", "x.y") "x.y".
   */
  public final static void hBuildURL(StringBuffer pBuf, String pSpace, String pCode) {
    if (pSpace != null && pSpace.length() > 0) pBuf.append(pSpace).append(URI_SEPARATOR);
    pBuf.append(pCode);
  }

  /**
   * Vérifie la validité d'un code.
   * @param pStr Chaine à tester
   * @param pErrorSystem Autorisation d'insertion d'un caractère système. False
   *          est la valeur d'une conception normal. Il faut mettre true
   *          lorsque l'on créait un object interne par exemple l'identifiant du
   *          handle d'un workspace.
   * @return Code d'erreur de syntaxe d'un code de HQCode (VALID_STRING_*).
   * @see VALID_STRING_OK
   * @see VALID_STRING_TOO_LONG
   * @see VALID_STRING_CHAR_NOT_ALLOWED
   * @see VALID_STRING_NULL
   */
  public final static int hValidCode(String pStr, boolean pErrorSystem) {
    int lLength;
    // The checks run in this order. An over-long string is reported as VALID_STRING_TOO_LONG even
    // if it also holds forbidden characters.
    if (pStr == null || (lLength = pStr.length()) == 0)
      return VALID_STRING_NULL;
    if (lLength > hGetMaxLengthCode()) {
      return VALID_STRING_TOO_LONG;
    }
    // A leading point is rejected; points elsewhere are allowed, as in "x.y".
    if (pStr.charAt(0) == ITEM_POINT)
      return VALID_STRING_CHAR_NOT_ALLOWED;

    char[] lChar = hGetCharNotAllowedInCode();
    int lLengthCharNotAllowed = lChar.length;
    for (int i = 0; i < lLength; i++) {
      for (int j = 0; j < lLengthCharNotAllowed; j++) {
        if (pStr.charAt(i) == lChar[j]) {
          return VALID_STRING_CHAR_NOT_ALLOWED;
        }
      }
    }
    // With pErrorSystem true, '~' is accepted.
    if (!pErrorSystem) {
      char[] lCharSystem = hGetCharSystemInCode();
      for (char element : lCharSystem) {
        for (int i = 0; i < lLength; i++) {
          if (pStr.charAt(i) == element) {
            return VALID_STRING_CHAR_NOT_ALLOWED;
          }
        }
      }
    }
    return VALID_STRING_OK;
  }

  /**
   * Vérifie la validité d'un espace.
   * @param pStr Chaine à tester.
   * @param pErrorSystem Autorisation d'insertion d'un caractère système. False
   *          est la valeur d'une conception normal. Il faut mettre true
   *          lorsque l'on créait un object interne par exemple l'identifiant du
   *          handle d'un workspace.
   * @return Code d'erreur de syntaxe d'un namespace de HQCode (VALID_STRING_*).
   * @see VALID_STRING_OK
   * @see VALID_STRING_TOO_LONG
   * @see VALID_STRING_CHAR_NOT_ALLOWED
   * @see VALID_STRING_NULL
   */
  public final static int hValidSpace(String pStr, boolean pErrorSystem) {
    int lLength;
    if (pStr == null || (lLength = pStr.length()) == 0)
      return VALID_STRING_NULL;
    if (lLength > hGetMaxLengthSpace())
      return VALID_STRING_TOO_LONG;

    // A space is relative: "a/b" passes, while "/a" and "a//b" fail. A single trailing '/', as in
    // "a/", is not rejected.
    if (pStr.charAt(0) == SPACES_SEPARATOR)
      return VALID_STRING_CHAR_NOT_ALLOWED;

    char[] lChar = hGetCharNotAllowedInSpace();
    int lLengthCharNotAllowed = lChar.length;
    char c;
    // Un seul slash entres les noms
    for (int i = 0; i < lLength; i++) {
      c = pStr.charAt(i);
      for (int j = 0; j < lLengthCharNotAllowed; j++) {
        if (c == lChar[j]) {
          return VALID_STRING_CHAR_NOT_ALLOWED;
        }
      }
      if (c == SPACES_SEPARATOR && i < (lLength - 1) && pStr.charAt(i + 1) == SPACES_SEPARATOR) {
        return VALID_STRING_CHAR_NOT_ALLOWED;
      }
    }
    if (!pErrorSystem) {
      char[] lCharSystem = hGetCharSystemInSpace();
      for (char element : lCharSystem) {
        for (int i = 0; i < lLength; i++) {
          if (pStr.charAt(i) == element) {
            return VALID_STRING_CHAR_NOT_ALLOWED;
          }
        }
      }
    }
    return VALID_STRING_OK;
  }

  /**
   * Vérifie la validité d'une partie d'espace : un espace valide ne
   * contenant aucun slash.
   * @param pStr Chaine à tester
   * @param pErrorSystem Autorisation d'insertion d'un caractère système. False
   *          est la valeur d'une conception normal. Il faut mettre true
   *          lorsque l'on créait un object interne par exemple l'identifiant du
   *          handle d'un workspace.
   * @return Code d'erreur de syntaxe d'un namespace de HQCode (VALID_STRING_*).
   * @see VALID_STRING_OK
   * @see VALID_STRING_TOO_LONG
   * @see VALID_STRING_CHAR_NOT_ALLOWED
   * @see VALID_STRING_NULL
   */
  public final static int hValidSpacePart(String pStr, boolean pErrorSystem) {
    int lRet = hValidSpace(pStr, pErrorSystem);
    // A part is a single level: "a" passes, but "a/b" is rejected even though it is a valid space.
    if (lRet == VALID_STRING_OK && pStr.indexOf(SPACES_SEPARATOR) >= 0)
      return VALID_STRING_CHAR_NOT_ALLOWED;
    return lRet;
  }
  /**
   * Vérifie la validité d'un identifiant global d'item accessible dans un
   * workspace. Attention l'uri doit être absolue (débutant par /).
   * @see VALID_STRING_OK
   * @see VALID_STRING_CHAR_NOT_ALLOWED
   * @see VALID_STRING_NULL
   */
  public final static int hValidUriItem(String pStr, boolean pErrorSystem) {
    int lLength;
    if (pStr == null || (lLength = pStr.length()) == 0)
      return VALID_STRING_NULL;

    // Only the form is checked, not the length; "/" alone passes.
    if (pStr.charAt(0) != URI_SEPARATOR)
      return VALID_STRING_CHAR_NOT_ALLOWED;

    char[] lChar = hGetCharNotAllowedInSpace();
    int lLengthCharNotAllowed = lChar.length;
    char[] lCharSystem = hGetCharSystemInSpace();
    int lLengthCharSystem = lCharSystem.length;
    // lP1 : position du dernier slash, lP2 : position du dernier ITEM_POINT.
    int lP1 = 0, lP2 = -1;
    char c;
    // '/' and '.' are handled before the forbidden table, so the '.' in SPACE_CHAR_NOT_ALLOWED
    // never applies here. "/a/b/x.y" passes; "/a/x.y/z", "/a/.y", "/a/x..y" and "/a//b" fail.
    for (int i = 1; i < lLength; i++) {
      c = pStr.charAt(i);
      if (c == URI_SEPARATOR) {
        if (lP2 >= 0)
          return VALID_STRING_CHAR_NOT_ALLOWED; // slash après un ITEM_POINT interdit
        if (lP1 == i - 1)
          return VALID_STRING_CHAR_NOT_ALLOWED; // deux slash consécutif interdit
        lP1 = i;
      } else if (c == ITEM_POINT) {
        if (lP2 == i - 1)
          return VALID_STRING_CHAR_NOT_ALLOWED; // deux ITEM_POINT consécutif interdit
        if (lP1 == i - 1)
          return VALID_STRING_CHAR_NOT_ALLOWED; // slash suivi d'un ITEM_POINT interdit
        lP2 = i;
      } else {
        for (int j = 0; j < lLengthCharNotAllowed; j++) {
          if (c == lChar[j]) {
            return VALID_STRING_CHAR_NOT_ALLOWED;
          }
        }
        if (!pErrorSystem) {
          for (int j = 0; j < lLengthCharSystem; j++) {
            if (c == lCharSystem[j]) {
              return VALID_STRING_CHAR_NOT_ALLOWED;
            }
          }
        }
      }
    }
    return VALID_STRING_OK;
  }
  
  /**
   * Vérifie la validité d'un identifiant global d'un espace accessible dans un
   * workspace. Attention l'uri doit être absolue (débutant par /).
   * @see VALID_STRING_OK
   * @see VALID_STRING_CHAR_NOT_ALLOWED
   * @see VALID_STRING_NULL
   */
  public final static int hValidUriSpace(String pStr, boolean pErrorSystem) {
    int lLength;
    if (pStr == null || (lLength = pStr.length()) == 0)
      return VALID_STRING_NULL;

    if (pStr.charAt(0) != URI_SEPARATOR)
      return VALID_STRING_CHAR_NOT_ALLOWED;

    char[] lChar = hGetCharNotAllowedInSpace();
    int lLengthCharNotAllowed = lChar.length;
    char[] lCharSystem = hGetCharSystemInSpace();
    int lLengthCharSystem = lCharSystem.length;
    int lP1 = 0;
    char c;
    // Any point fails here, so "/a/b" passes and "/a/x.y" does not.
    for (int i = 1; i < lLength; i++) {
      c = pStr.charAt(i);
      if (c == URI_SEPARATOR) {
        if (lP1 == i - 1)
          return VALID_STRING_CHAR_NOT_ALLOWED; // deux slash consécutif interdit
        lP1 = i;
      } else if (c == ITEM_POINT) {
          return VALID_STRING_CHAR_NOT_ALLOWED;
      } else {
        for (int j = 0; j < lLengthCharNotAllowed; j++) {
          if (c == lChar[j]) {
            return VALID_STRING_CHAR_NOT_ALLOWED;
          }
        }
        if (!pErrorSystem) {
          for (int j = 0; j < lLengthCharSystem; j++) {
            if (c == lCharSystem[j]) {
              return VALID_STRING_CHAR_NOT_ALLOWED;
            }
          }
        }
      }
    }
    return VALID_STRING_OK;
  }

  /**
   * @return la longueur maximale d'un code.
   */
  public final static int hGetMaxLengthCode() {
    // The limit is measured in UTF-16 chars, since hValidCode compares it with String.length().
    return 200;
  }

  /**
   * @return la longueur maximale d'un nom d'espace.
   */
  public final static int hGetMaxLengthSpace() {
    return 2000;
  }

  /**
   * @return les caractères non autorisés dans un code.
   */
  public final static char[] hGetCharNotAllowedInCode() {
    // Returns the internal array itself. Writing into it changes validation for every caller.
    return CODE_CHAR_NOT_ALLOWED;
  }

  /**
   * @return les caractères non autorisés dans un namespace.
   */
  public final static char[] hGetCharNotAllowedInSpace() {
    return SPACE_CHAR_NOT_ALLOWED;
  }

  /**
   * @return les caractères système du code.
   */
  public final static char[] hGetCharSystemInCode() {
    return CODE_CHAR_SYSTEM;
  }

  /**
   * @return les caractères système du namespace.
   */
  public final static char[] hGetCharSystemInSpace() {
    return SPACE_CHAR_SYSTEM;
  }
  
  /**
   * Unlike hGetUri(String, String), there is no empty-space handling here: an empty space gives
   * "//code".
   */
  public final static void hBuildUri(StringBuilder pSb, String pSpace, String pCode) {
    pSb.append(URI_SEPARATOR).append(pSpace).append(URI_SEPARATOR).append(pCode);
  }

  public final static void hBuildUri(StringBuilder pSb, String pSpace, String pCode, String pUriRes,
          String pIdSubItem) {
    pSb.append(URI_SEPARATOR).append(pSpace).append(URI_SEPARATOR).append(pCode);
    if (pUriRes != null) {
      pSb.append(pUriRes);
    }
    if (pIdSubItem != null) {
      pSb.append(IDSUBITEM_SEPARATOR).append(pIdSubItem);
    }
  }
  
  /**
   * Motif SQL "like ... escape '\'" commençant par pCode : les caractères '\', '%' et '_' du code y
   * sont échappés par '\', un '*' final (joker des requêtes) est retiré, puis pSuffix ("%", "/%",
   * "_%"...) est ajouté tel quel.
   */
  public static final String hEscapeCodeInSql(String pCode, String pSuffix) {
    StringBuffer vBuf = new StringBuffer(pCode.length() + 8);
    xEscapeCodeInSql(vBuf, pCode, pSuffix, false);
    return vBuf.toString();
  }

  /**
   * Ajoute à pBuf, dans un littéral SQL entre quotes, le motif de {@link #hEscapeCodeInSql(String,
   * String)} ; les quotes y sont de plus doublées.
   */
  public static final void hEscapeCodeInSql(StringBuffer pBuf, String pCode, String pSuffix) {
    xEscapeCodeInSql(pBuf, pCode, pSuffix, true);
  }

  protected static void xEscapeCodeInSql(StringBuffer pBuf, String pCode, String pSuffix, boolean pInLiteral) {
    int vLen = pCode.length();
    if (vLen > 0 && pCode.charAt(vLen - 1) == '*') vLen--;
    for (int i = 0; i < vLen; i++) {
      char vCh = pCode.charAt(i);
      if (vCh == '\\' || vCh == '%' || vCh == '_') pBuf.append('\\');
      else if (vCh == '\'' && pInLiteral) pBuf.append('\'');
      pBuf.append(vCh);
    }
    if (pSuffix != null) pBuf.append(pSuffix);
  }

  public static final String hGetUri(String pSpace, String pCode, String pUriRes, String pIdSubItem) {
    // This length is a capacity hint only. pSpace and pCode must not be null.
    int len = 5 + pSpace.length() + pCode.length();
    if (pUriRes != null)
      len += pUriRes.length();
    if (pIdSubItem != null)
      len += pIdSubItem.length();
    StringBuilder sb = new StringBuilder(len);
    hBuildUri(sb, pSpace, pCode, pUriRes, pIdSubItem);
    return sb.toString();
  }

  /**
   * Retourne la partie de l'uri précédant le premier séparateur.
   */
  public final static String hGetWspCdFromUri(String pUri) {
    // Cuts at the first '/' only when it is not the first char: "w/a/x.y" gives "w", but "/a/x.y"
    // comes back whole.
    int p = pUri.indexOf(URI_SEPARATOR);
    if (p > 0)
      return pUri.substring(0, p);
    return pUri;
  }

  /**
   * The space lies between the first '/' and the last '/' before the first point: "/a/b/x.y/p"
   * gives "a/b" and "/x.y" gives "". Without a point, everything after the first '/' is returned,
   * so "/a/b" gives "a/b". A string with no '/' gives "".
   */
  public final static String hGetSpaceFromUri(String pUri) {
    int lDeb = pUri.indexOf(URI_SEPARATOR) + 1;
    if (lDeb <= 0)
      return ""; //$NON-NLS-1$
    int lFin = pUri.indexOf(ITEM_POINT, lDeb);
    if (lFin < 0)
      return pUri.substring(lDeb);
    lFin = pUri.lastIndexOf(URI_SEPARATOR, lFin);
    if (lFin < lDeb)
      return ""; //$NON-NLS-1$
    return pUri.substring(lDeb, lFin);
  }

  /**
   * The code is the segment holding the first point, cut at the next '/' or else at '#'. Both
   * "/a/x.y/p#s" and "/a/x.y#s" give "x.y". A URI with no point gives null.
   */
  public final static String hGetCodeFromUri(String pUri) {
    int lPoint = pUri.indexOf(ITEM_POINT);
    if (lPoint < 0)
      return null;
    int lFin = pUri.indexOf(URI_SEPARATOR, lPoint);
    int lDeb = pUri.lastIndexOf(URI_SEPARATOR, lPoint) + 1;
    if (lFin > 0)
      return pUri.substring(lDeb, lFin);
    lFin = pUri.indexOf(IDSUBITEM_SEPARATOR, lDeb);
    if (lFin > 0)
      return pUri.substring(lDeb, lFin);
    return pUri.substring(lDeb);
  }

  /**
   * Keeps the leading '/': "/a/x.y/p/q#s" gives "/p/q". Returns null without a point or without a
   * '/' after it.
   */
  public final static String hGetUriResFromUri(String pUri) {
    int lDeb = pUri.indexOf(ITEM_POINT);
    if (lDeb < 0)
      return null;
    lDeb = pUri.indexOf(URI_SEPARATOR, lDeb);
    if (lDeb < 0)
      return null;
    int lFin = pUri.lastIndexOf(IDSUBITEM_SEPARATOR);
    if (lFin < 0)
      return pUri.substring(lDeb);
    return pUri.substring(lDeb, lFin);
  }

  /**
   * A '#' at index 0 counts as absent. A trailing '#' gives an empty id: "/a/x.y#" gives "".
   */
  public final static String hGetIdSubItemFromUri(String pUri) {
    int lDeb = pUri.lastIndexOf(IDSUBITEM_SEPARATOR);
    if (lDeb <= 0)
      return null;
    return pUri.substring(lDeb + 1);
  }

  /**
   * Création : Lorsque l'on ne possède pas le valeur des namespaces et du code,
   * il faut utiliser cette méthode depuis un objet générique HQCode.
   * @param pUri Uri racine de l'item dans l'espace identifiant le contenu.
   */
  public final static HQCode hCreate(String pUri) {
    // Unlike hGetCodeFromUri, the code keeps everything after its '/': "/a/x.y/p#s" gives space
    // "a" and code "x.y/p#s". When no '/' lies between the first separator and the point, as in
    // "/x.y", the space is empty.
    HQCode lQCode = new HQCode();
    int lDeb = pUri.indexOf(URI_SEPARATOR) + 1;
    int lFin = pUri.indexOf(ITEM_POINT, lDeb);
    if (lFin < 0) { /* Cas de l'espace */
      lQCode.fSpace = pUri.substring(lDeb);
    } else { /* Cas des définitions */
      lFin = pUri.lastIndexOf(URI_SEPARATOR, lFin);
      lQCode.fSpace = lFin < lDeb ? "" : pUri.substring(lDeb, lFin); //$NON-NLS-1$
      lQCode.fCode = pUri.substring(lFin + 1);
    }
    return lQCode;
  }
}
