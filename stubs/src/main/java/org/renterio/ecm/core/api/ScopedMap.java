/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.api.ScopedMap (the context data of a
 * document, read by the repository when it creates or saves the document), which no registry serves.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.HashMap;

public class ScopedMap extends HashMap<String, Serializable> {

	private static final long serialVersionUID = 1L;

	public void putScopedValue(String pKey, Serializable pValue) {
		put(pKey, pValue);
	}
}
