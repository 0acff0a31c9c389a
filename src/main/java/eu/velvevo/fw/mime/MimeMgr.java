/*
 * Maps file extensions to MIME types and back through two parallel lists, and parses Content-Type
 * values and URLs. A shared instance filled by addDefaultEntries is built when the class loads.
 * The static helpers split a Content-Type into its MIME and charset parts, or take the last
 * extension of a URL. The lookup methods feed those results into a scan of the lists from the end
 * to the start.
 */
package eu.velvevo.fw.mime;

import java.util.ArrayList;

public class MimeMgr {
	/**
	 * addDefaultEntries returns the same instance, so the shared manager can be built and filled
	 * in one expression.
	 */
	protected static MimeMgr sDefaultMimeMgr = new MimeMgr().addDefaultEntries();
	
	public static MimeMgr getDefaultMimeMgr() {
		return sDefaultMimeMgr;
	}

	/**
	 * The "charset=" marker is matched case-sensitively, but utf-8 and iso-8859-1 are recognised
	 * in any case and returned in lower case, e.g. "text/html; charset=UTF-8" gives "utf-8";
	 * returns null when there is no marker or nothing follows it.
	 */
	public static String extractCharsetFromContentType(final String pContentType) {
		if (pContentType != null) {
			int vIdx = -1;
			vIdx = pContentType.indexOf("charset=");
			if (vIdx >= 0) {
				// Skips the 8 characters of "charset=" so vIdx points at the first character of
				// the value.
				vIdx += 8;				
				if (pContentType.regionMatches(true, vIdx, "utf-8", 0, 5)) {
					return "utf-8";
				}
				if (pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, 10)) {
					return "iso-8859-1";
				}
				if (pContentType.length() == vIdx) {
			      	return null;
		        }
		        // A space is looked for before a ';', e.g. "text/xml;charset=windows-1252;x=1" has
		        // no space after the value, so it ends at the ';' and gives "windows-1252".
		        int vIdxEnd = pContentType.indexOf(" ", vIdx);
		        if (vIdxEnd < 0) {
		        	vIdxEnd = pContentType.indexOf(";", vIdx);
		        }
		        if (vIdxEnd < 0) {
		        	return pContentType.substring(vIdx);
		        }
		        return pContentType.substring(vIdx, vIdxEnd);
			}
		}
		return null;
	}

	/**
	 * Returns the text before the first ';' as is, without trimming, or the whole input (including
	 * null) when there is no ';'.
	 */
	public static String extractMimeFromContentType(final String pContentType) {
		if (pContentType != null) {
			int vIdx = -1;
			vIdx = pContentType.indexOf(";");
			if (vIdx >= 0) {
				return pContentType.substring(0, vIdx);
			}
		}
		return pContentType;
	}

	/**
	 * Returns the last extension with its leading dot, ignoring any query string, e.g.
	 * "a/b.tar.gz?x=1" gives ".gz".
	 */
	public static String extractLastExtFromUrl(final String pUrl) {
		if (pUrl != null) {
			int vIdxQs = pUrl.indexOf('?');
			if (vIdxQs < 0) {
				vIdxQs = pUrl.length();
			}
			// Searching backward from the '?' position keeps dots of the query string out of the
			// match.
			int vIdx = pUrl.lastIndexOf('.', vIdxQs);
			if (vIdx >= 0) {
				int vSlash = pUrl.indexOf('/', vIdx + 1);
				// A slash after the dot but before the query means the dot was in a directory
				// name, e.g. "dir.v2/file" gives null; a slash inside the query, as in
				// "/doc.pdf?p=a/b", is ignored and gives ".pdf".
				if (vSlash < 0 || vSlash > vIdxQs) {
					return pUrl.substring(vIdx, vIdxQs);
				}
			}
		}
		return null;
	}
	
	/**
	 * Same parsing as extractLastExtFromUrl, but the returned extension starts after the dot, e.g.
	 * "a/b.PDF" gives "PDF".
	 */
	public static String extractLastExtFromUrlNoPoint(final String pUrl) {
		if (pUrl != null) {
			int vIdxQs = pUrl.indexOf('?');
			if (vIdxQs < 0) {
				vIdxQs = pUrl.length();
			}
			int vIdx = pUrl.lastIndexOf('.', vIdxQs);
			if (vIdx >= 0) {
				int vSlash = pUrl.indexOf('/', vIdx + 1);
				if (vSlash < 0 || vSlash > vIdxQs) {
					return pUrl.substring(vIdx+1, vIdxQs);
				}
			}
		}
		return null;
	}

	/**
	 * Builds e.g. "text/css; charset=utf-8"; a null or empty charset returns the MIME type alone.
	 */
	public static String buildContentType(final String pMime, final String pCharset) {
		if (pCharset == null || pCharset.length() == 0) {
			return pMime;
		}
		return pMime + "; charset=" + pCharset;
	}
	
	/**
	 * fExt and fMime are parallel: index i of one pairs with index i of the other, so both must
	 * always be changed together.
	 */
	protected ArrayList<String> fExt = new ArrayList<String>();
	protected ArrayList<String> fMime = new ArrayList<String>();
	
	/**
	 * Unlike searchExtFromMime, the extracted MIME part is not trimmed before the case-insensitive
	 * comparison.
	 */
	public String searchExtFromContentType(final String pContentType) {
		String vMimeType = extractMimeFromContentType(pContentType);
		// Scanning from the end makes the later of several entries sharing a MIME type win, e.g.
		// "text/html" gives "htm" because it was appended after "html".
		for (int i = fMime.size() - 1; i >=0 ; i--) {
			String vMime = fMime.get(i);
			if (vMime.equalsIgnoreCase(vMimeType)) {
				return fExt.get(i);
			}
		}
		return null;
	}

	public String searchExtFromMime(final String pMimeType) {
		if (pMimeType != null) {
			String vMimeType = pMimeType.trim();
			for (int i = fMime.size() - 1; i >= 0; i--) {
				String vMime = fMime.get(i);
				if (vMime.equalsIgnoreCase(vMimeType)) {
					return fExt.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Accepts the extension with or without a leading dot and compares case-insensitively, e.g.
	 * ".PDF" uses offset 1 and length 3 and matches "pdf".
	 */
	public String searchMimeFromExt(final String pExt) {
		if (pExt == null || pExt.length() == 0) {
			return null;
		}
		int vOffset = 0;
		int vLenExt = pExt.length();
		if (pExt.charAt(0) == '.') {
			vOffset = 1;
			vLenExt--;
		}
		for (int i = fExt.size() - 1; i >= 0; i--) {
			String vExt = fExt.get(i);
			// The length check makes regionMatches compare the whole extension, so "htm" does not
			// match a request for "html".
			if (vLenExt == vExt.length()
					&& vExt.regionMatches(true, 0, pExt, vOffset, vExt.length())) {
				return fMime.get(i);
			}
		}
		return null;
	}

  public String searchMimeFromUrl(final String pUrl) {
		return searchMimeFromExt(extractLastExtFromUrl(pUrl));
	}

	/** Type mime d'un fichier, d'après l'extension de son nom. */
	public String searchMimeFromExt(final java.io.File pFile) {
		// Names without a dot give a null extension, which searchMimeFromExt turns into null.
		return searchMimeFromExt(extractLastExtFromUrl(pFile.getName()));
	}

	public void addEntry(final String pExt, final String pMime, boolean pIsDefaultAssociation) {
		if (!pIsDefaultAssociation) {
			int vOffset = fExt.size();
			for (int i = 0; i < fExt.size(); i++) {
				final String vExt = fExt.get(i);
				if (vExt.equalsIgnoreCase(vExt)){
					vOffset = i;
					break;
				}
				final String vMime = fMime.get(i);
				if (vMime.equalsIgnoreCase(vMime)){
					vOffset = i;
					break;
				}
			}
			fExt.add(vOffset, pExt);
			fMime.add(vOffset, pMime);
		} else{
			// Default associations are appended at the end, which is where the backward scans of
			// the search methods look first.
			fExt.add(pExt);
			fMime.add(pMime);
		}
	}

  public MimeMgr addDefaultEntries() {
    addEntry("avi", "video/x-msvideo", true);
    addEntry("bin", "application/octet-stream", true);
    addEntry("bmp", "image/bmp", true);
    addEntry("cer", "application/x-x509-ca-cert", true);
    addEntry("class", "application/java", true);
    addEntry("css", "text/css", true);
    addEntry("dcr", "application/x-director", true);
    addEntry("doc", "application/msword", true);
    addEntry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", true);
    addEntry("dtd", "text/plain", false);
    addEntry("dv", "video/x-dv", true);
    addEntry("dvi", "application/x-dvi", true);
    addEntry("eps", "application/postscript", true);
    addEntry("exe", "application/octet-stream", true);
    addEntry("gif", "image/gif", true);

    // # composant/balise htc
    addEntry("htc", "text/x-component", true);
	addEntry("html", "text/html", true);
    addEntry("htm", "text/html", true);
    addEntry("jar", "application/java-archive", true);
    addEntry("java", "text/plain", false);
    addEntry("jnlp", "application/x-java-jnlp-file", true);
    addEntry("jpeg", "image/jpeg", true);
    addEntry("jpg", "image/jpeg", true);
    addEntry("ico", "image/x-icon", true);
    addEntry("js", "text/javascript", true);
    addEntry("latex", "application/x-latex", true);
    addEntry("mid", "audio/x-midi", true);
    addEntry("mov", "video/quicktime", true);
    addEntry("mp1", "audio/x-mpeg", true);
    addEntry("mp2", "audio/x-mpeg", true);
    addEntry("mp3", "audio/x-mpeg", true);
    addEntry("mpg", "audio/mpeg", true);
    addEntry("mpeg", "audio/mpeg", true);
    addEntry("mml", "text/mathml", true);

    // ODF
    addEntry("odt", "application/vnd.oasis.opendocument.text", true);
    addEntry("ods", "application/vnd.oasis.opendocument.spreadsheet", true);
    addEntry("odp", "application/vnd.oasis.opendocument.presentation", true);
    addEntry("odg", "application/vnd.oasis.opendocument.graphics", true);
    addEntry("odf", "application/vnd.oasis.opendocument.formula", true);

    addEntry("pdf", "application/pdf", true);
    addEntry("pic", "image/pict", true);
    addEntry("png", "image/png", true);

    addEntry("pps", "application/vnd.ms-powerpoint", false);
    addEntry("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow", true);
    addEntry("ppt", "application/vnd.ms-powerpoint", true);
    addEntry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", true);

    addEntry("ps", "application/postscript", true);
    addEntry("qt", "video/quicktime", true);
    addEntry("qti", "image/x-quicktime", true);
    addEntry("rm", "application/vnd.rn-realmedia", true);
    addEntry("rtf", "application/rtf", true);
    addEntry("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide", true);
    addEntry("snd", "audio/basic", true);

    addEntry("svg", "image/svg+xml", true);
    addEntry("svgz", "image/svg+xml", false);
    addEntry("svm", "image/x-svm", true);

    // Videos flash
    addEntry("swf", "application/x-shockwave-flash", true);
    addEntry("tar", "application/x-tar", true);
    addEntry("tex", "application/x-tex", true);
    addEntry("txt", "text/plain", true);
    addEntry("wav", "audio/x-wav", true);
    addEntry("wmf", "image/x-wmf", true);
    addEntry("xhtml", "application/xhtml+xml", true);
    addEntry("xls", "application/vnd.ms-excel", true);
    addEntry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);

    // Extensions Firefox et Modules
    addEntry("xpi", "application/x-xpinstall", true);

    addEntry("xsl", "text/xml", false);
    addEntry("xbl", "text/xml", false);
    addEntry("xul", "text/xml", false);
    addEntry("xml", "text/xml", true);
    addEntry("zip", "application/zip", true);
    return this;
  }
}
