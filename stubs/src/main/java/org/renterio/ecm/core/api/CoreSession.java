/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.CoreSession (a session on the ECM
 * host's document repository, that the scenari storage service works in), which no
 * registry serves. The host supplies its implementations; only the members that the plug-in calls.
 */
package org.renterio.ecm.core.api;

import java.security.Principal;
import java.util.List;

public interface CoreSession {

	boolean exists(DocumentRef pRef) throws ClientException;

	DocumentModel getDocument(DocumentRef pRef) throws ClientException;

	/** The parent of the document pRef, null for the root. */
	DocumentModel getParentDocument(DocumentRef pRef) throws ClientException;

	DocumentModelList getChildren(DocumentRef pParentRef) throws ClientException;

	/** A new document model, not yet stored: createDocument stores it. */
	DocumentModel createDocumentModel(String pParentPath, String pName, String pType) throws ClientException;

	/** Stores a new document and returns it as the repository holds it, with its id. */
	DocumentModel createDocument(DocumentModel pDocument) throws ClientException;

	void saveDocument(DocumentModel pDocument) throws ClientException;

	/** Commits what this session has changed. */
	void save() throws ClientException;

	DocumentModel move(DocumentRef pSource, DocumentRef pTargetParent, String pName) throws ClientException;

	DocumentModelList query(String pQuery) throws ClientException;

	boolean isCheckedOut(DocumentRef pRef) throws ClientException;

	void checkOut(DocumentRef pRef) throws ClientException;

	/** Makes a version of the document, which stays checked in until the next checkOut. */
	void checkIn(DocumentRef pRef, VersioningOption pOption, String pComment) throws ClientException;

	/** The versions of a document, oldest first. */
	List<DocumentModel> getVersions(DocumentRef pRef) throws ClientException;

	List<VersionModel> getVersionsForDocument(DocumentRef pRef) throws ClientException;

	/** The newest version of a document, null when it has none. */
	DocumentModel getLastDocumentVersion(DocumentRef pRef) throws ClientException;

	/** The user this session works for. */
	Principal getPrincipal();

	void close() throws ClientException;
}
