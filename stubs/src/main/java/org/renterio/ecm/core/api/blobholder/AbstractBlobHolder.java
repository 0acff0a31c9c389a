/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.api.blobholder.AbstractBlobHolder (the
 * base of the blob holders, placed at a path of the repository), which no registry serves.
 */
package org.renterio.ecm.core.api.blobholder;

public abstract class AbstractBlobHolder implements BlobHolder {

	/** Repository path of the document that holds the blobs. */
	protected abstract String getBasePath();
}
