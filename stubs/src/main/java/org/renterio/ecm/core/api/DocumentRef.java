/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.DocumentRef (a reference to a
 * repository document, by id or by path), which no registry serves.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;

public interface DocumentRef extends Serializable {

	/** The id or the path that the reference holds. */
	String reference();
}
