/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.blobholder.BlobHolderFactory (makes
 * the blob holder of a document type), which no registry serves.
 */
package org.renterio.ecm.core.api.blobholder;

import org.renterio.ecm.core.api.DocumentModel;

public interface BlobHolderFactory {

	/** The holder of the document's contents, null when this factory doesn't serve its type. */
	BlobHolder getBlobHolder(DocumentModel pDocument);
}
