/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.Blob (a binary content of the ECM
 * host, that an item resource is read and written as), which no registry serves. Only the
 * members that the plug-in calls, with the file name it sets.
 */
package org.renterio.ecm.core.api;

import java.io.IOException;
import java.io.Serializable;

public interface Blob extends Serializable {

	/** The content read as text in the blob's encoding. */
	String getString() throws IOException;

	String getFilename();

	void setFilename(String pFilename);
}
