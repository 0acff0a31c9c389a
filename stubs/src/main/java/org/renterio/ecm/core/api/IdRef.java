/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.api.IdRef (a reference to a repository
 * document by its id), which no registry serves.
 */
package org.renterio.ecm.core.api;

public class IdRef implements DocumentRef {

	private static final long serialVersionUID = 1L;

	protected final String fId;

	public IdRef(String pId) {
		fId = pId;
	}

	public String reference() {
		return fId;
	}

	public boolean equals(Object pObj) {
		return pObj instanceof IdRef && String.valueOf(fId).equals(String.valueOf(((IdRef) pObj).fId));
	}

	public int hashCode() {
		return String.valueOf(fId).hashCode();
	}

	public String toString() {
		return fId;
	}
}
