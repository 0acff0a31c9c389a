/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.api.PathRef (a reference to a
 * repository document by its path, "/" being the root), which no registry serves.
 */
package org.renterio.ecm.core.api;

public class PathRef implements DocumentRef {

	private static final long serialVersionUID = 1L;

	protected final String fPath;

	public PathRef(String pPath) {
		fPath = pPath;
	}

	/** The child pName of the folder pParentPath: ("/", "a") and ("/ws/", "a") give "/a" and "/ws/a". */
	public PathRef(String pParentPath, String pName) {
		this(pParentPath.endsWith("/") ? pParentPath + pName : pParentPath + "/" + pName);
	}

	public String reference() {
		return fPath;
	}

	public boolean equals(Object pObj) {
		return pObj instanceof PathRef && fPath.equals(((PathRef) pObj).fPath);
	}

	public int hashCode() {
		return fPath.hashCode();
	}

	public String toString() {
		return fPath;
	}
}
