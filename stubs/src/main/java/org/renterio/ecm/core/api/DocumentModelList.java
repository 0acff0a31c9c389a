/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.DocumentModelList (the documents
 * that a repository query or a children listing returns), which no registry serves.
 */
package org.renterio.ecm.core.api;

import java.util.ArrayList;

public class DocumentModelList extends ArrayList<DocumentModel> {

	private static final long serialVersionUID = 1L;
}
