/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.blobholder.BlobHolder (what gives
 * the binary contents of a document to the host's previews, downloads and indexing), which no
 * registry serves. Only the members that the plug-in implements.
 */
package org.renterio.ecm.core.api.blobholder;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.ClientException;

public interface BlobHolder {

	/** The main content. */
	Blob getBlob() throws ClientException;

	List<Blob> getBlobs() throws ClientException;

	Calendar getModificationDate() throws ClientException;

	Serializable getProperty(String pName) throws ClientException;

	Map<String, Serializable> getProperties();
}
