/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.api.blobholder.DocumentBlobHolder (the
 * blob holder of a document whose content is one blob property), which no registry serves. The blob
 * is read from the property and given the file name set at construction.
 */
package org.renterio.ecm.core.api.blobholder;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.DocumentModel;

public class DocumentBlobHolder extends AbstractBlobHolder {

	protected final DocumentModel fDocument;
	protected final String fXPath;
	protected final String fFilename;

	public DocumentBlobHolder(DocumentModel pDocument, String pXPath, String pFilename) {
		fDocument = pDocument;
		fXPath = pXPath;
		fFilename = pFilename;
	}

	public Blob getBlob() throws ClientException {
		Blob vBlob = (Blob) fDocument.getPropertyValue(fXPath);
		if (vBlob != null && fFilename != null) vBlob.setFilename(fFilename);
		return vBlob;
	}

	public List<Blob> getBlobs() throws ClientException {
		Blob vBlob = getBlob();
		return (vBlob != null) ? Collections.singletonList(vBlob) : Collections.<Blob> emptyList();
	}

	protected String getBasePath() {
		return fDocument.getPathAsString();
	}

	public Calendar getModificationDate() {
		return (Calendar) fDocument.getProperty("dublincore", "modified");
	}

	public Serializable getProperty(String pName) throws ClientException {
		return fDocument.getPropertyValue(pName);
	}

	public Map<String, Serializable> getProperties() {
		return fDocument.getPrefetch();
	}
}
