/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.event.impl.DocumentEventContext (the
 * context of an event about one document), which no registry serves. A plain holder.
 */
package org.renterio.ecm.core.event.impl;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.EventContext;

public class DocumentEventContext extends EventContext {

	protected final DocumentModel fSourceDocument;

	public DocumentEventContext(DocumentModel pSourceDocument) {
		fSourceDocument = pSourceDocument;
	}

	public DocumentModel getSourceDocument() {
		return fSourceDocument;
	}
}
