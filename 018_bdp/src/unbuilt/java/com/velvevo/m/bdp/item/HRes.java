/*
 * Splits item resource paths into a space, an item code and a resource path, and builds such paths
 * back. Each parse method clears the fields and finds where the path starts. It then takes the
 * segment holding the first '.' as the code, the folders before it as the dotted space and any
 * rest as the resource. Each returns this, so one instance is reused and read through its getters
 * after a call.
 */
package com.velvevo.m.bdp.item;

public class HRes {

	/**
	 * Code externe de l'item demandant
	 */
	protected String fCode = null;

	/**
	 * Espace de code de l'item demandant
	 */
	protected String fSpace = null;

	/**
	 * Ressource demandée
	 */
	protected String fRes = null;

	/**
	 * Space dots become '/', and a resource gets a '/' only if it lacks one: space "a.b", code
	 * "x.xml" and resource "img/p.png" give a/b/x.xml/img/p.png, while "/img" gives a/b/x.xml/img.
	 */
	public static final String hGetUri(String pSpace, String pCode, String pUriRes) {
		int vLen = pSpace.length() + pCode.length() + 1;
		if (pUriRes != null && pUriRes.length() > 0) {
			if (pUriRes.startsWith("/"))
				return new StringBuffer(vLen + pUriRes.length()).append(pSpace.replace('.', '/')).append('/').append(pCode).append(pUriRes).toString();
			else
				return new StringBuffer(vLen + pUriRes.length() + 1).append(pSpace.replace('.', '/')).append('/').append(pCode).append('/').append(pUriRes).toString();
		} else
			return new StringBuffer(vLen).append(pSpace.replace('.', '/')).append('/').append(pCode).toString();
	}

	public final String hGetCode() {
		return fCode;
	}

	public final String hGetSpace() {
		return fSpace;
	}

	public final String hGetResUri() {
		return fRes;
	}

	public HRes hParseUri(String pUri) throws Exception {
		fSpace = null;
		fCode = null;
		fRes = null;
		int vOffs;
		// pUri must be non-empty. Tracing "/a/b/x.xml/img": the start is 1, the first '.' is at 6
		// and the last '/' before it is at 4, so the space is "a.b", the code "x.xml" and the
		// resource "/img".
		int vOffStart = (pUri.charAt(0) == '/' ? 1 : 0);
		int vNextPoint = pUri.indexOf('.', vOffStart);
		// With no '.' after the start, everything from the start becomes the space, and code and
		// resource stay null.
		if (vNextPoint < 0) {
			if (vOffStart == 0)
				fSpace = pUri.replace('/', '.');
			else
				fSpace = pUri.substring(vOffStart).replace('/', '.');
		} else {
			// Without a '/' between the start offset and the first '.', the space is empty.
			vOffs = Math.max(pUri.lastIndexOf('/', vNextPoint), vOffStart - 1);
			fSpace = vOffs < vOffStart ? "" : pUri.substring(vOffStart, vOffs).replace('/', '.');
			vOffStart = vOffs + 1;
			vOffs = pUri.indexOf('/', vOffStart);
			// -1 means nothing follows the code, so fRes stays null.
			if (vOffs > 0) {
				fCode = pUri.substring(vOffStart, vOffs);
				fRes = pUri.substring(vOffs);
			} else {
				fCode = pUri.substring(vOffStart);
			}

		}
		return this;
	}


	public HRes hParseUri(String pUri, int pStartIndex) throws Exception {
		fSpace = null;
		fCode = null;
		fRes = null;
		int vOffs;
		// Same parse as hParseUri(String), begun at pStartIndex instead of 0.
		int vOffStart = (pUri.charAt(pStartIndex) == '/' ? pStartIndex + 1 : pStartIndex);
		int vNextPoint = pUri.indexOf('.', vOffStart);
		if (vNextPoint < 0) {
			if (vOffStart == 0)
				fSpace = pUri.replace('/', '.');
			else
				fSpace = pUri.substring(vOffStart).replace('/', '.');
		} else {
			vOffs = Math.max(pUri.lastIndexOf('/', vNextPoint), vOffStart - 1);
			fSpace = vOffs < vOffStart ? "" : pUri.substring(vOffStart, vOffs).replace('/', '.');
			vOffStart = vOffs + 1;
			vOffs = pUri.indexOf('/', vOffStart);
			if (vOffs > 0) {
				fCode = pUri.substring(vOffStart, vOffs);
				fRes = pUri.substring(vOffs);
			} else {
				fCode = pUri.substring(vOffStart);
			}

		}
		return this;
	}

	public HRes hParseUrl(String pUrl) throws Exception {
		fSpace = null;
		fCode = null;
		fRes = null;
		int vOffs;
		// Skips a scheme through ':' and every '/' after it. Without ':', indexOf gives -1, so
		// only leading slashes are skipped.
		int vOffStart = pUrl.indexOf(':') + 1;
		while (pUrl.charAt(vOffStart) == '/')
			vOffStart++;
		int vNextPoint = pUrl.indexOf('.', vOffStart);
		if (vNextPoint < 0) {
			if (vOffStart == 0)
				fSpace = pUrl.replace('/', '.');
			else
				fSpace = pUrl.substring(vOffStart).replace('/', '.');
		} else {
			vOffs = Math.max(pUrl.lastIndexOf('/', vNextPoint), vOffStart - 1);
			fSpace = vOffs < vOffStart ? "" : pUrl.substring(vOffStart, vOffs).replace('/', '.');
			vOffStart = vOffs + 1;
			vOffs = pUrl.indexOf('/', vOffStart);
			if (vOffs > 0) {
				fCode = pUrl.substring(vOffStart, vOffs);
				fRes = pUrl.substring(vOffs);
			} else {
				fCode = pUrl.substring(vOffStart);
			}

		}
		return this;
	}

}
