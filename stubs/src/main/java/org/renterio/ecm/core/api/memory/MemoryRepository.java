/*
 * Stand-in for the ECM host's document repository (the host's part, which no registry serves): a
 * small repository held in memory, for the example that runs the plug-in on the stand-in runtime.
 * Its sessions store documents by id, fire the host's document events through the runtime
 * (beforeDocumentModification on save, aboutToMove/documentMoved, aboutToCheckIn/documentCheckedIn),
 * keep the versions of a document (a copy of its properties, labelled major.minor) and answer the
 * queries the plug-in makes: "SELECT * FROM <type>" with an optional "WHERE <prefix:field> = '<value>'"
 * (a list field matches when it holds the value; "Document" is any type; versions included).
 */
package org.renterio.ecm.core.api.memory;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.VersionModel;
import org.renterio.ecm.core.api.VersioningOption;
import org.renterio.ecm.core.api.repository.Repository;
import org.renterio.ecm.core.api.repository.RepositoryManager;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.runtime.api.Framework;

public class MemoryRepository implements Repository, RepositoryManager {

	protected static final Pattern QUERY = Pattern.compile("SELECT \\* FROM (\\w+)(?: WHERE ([\\w:]+) = '((?:[^'\\\\]|\\\\.)*)')?");

	protected final String fUser;
	protected final Map<String, DocumentModel> fLive = new LinkedHashMap<String, DocumentModel>();
	protected final Map<String, List<DocumentModel>> fVersions = new HashMap<String, List<DocumentModel>>();
	protected final Map<String, List<VersionModel>> fVersionModels = new HashMap<String, List<VersionModel>>();
	protected final Map<String, Boolean> fCheckedIn = new HashMap<String, Boolean>();
	protected int fNextId = 1;

	/** A repository whose sessions work for pUser; it holds the root folder "/". */
	public MemoryRepository(String pUser) {
		fUser = pUser;
	}

	public Repository getDefaultRepository() {
		return this;
	}

	public Repository getRepository(String pName) {
		return this;
	}

	public CoreSession open() {
		return new Session();
	}

	protected class Session implements CoreSession {

		public boolean exists(DocumentRef pRef) {
			return xFind(pRef) != null || "/".equals(pRef.reference());
		}

		public DocumentModel getDocument(DocumentRef pRef) throws ClientException {
			DocumentModel vDoc = xFind(pRef);
			if (vDoc == null) throw new ClientException("No document " + pRef);
			return vDoc;
		}

		public DocumentModel getParentDocument(DocumentRef pRef) throws ClientException {
			return xFind(getDocument(pRef).getParentRef());
		}

		public DocumentModelList getChildren(DocumentRef pParentRef) throws ClientException {
			String vPath = "/".equals(pParentRef.reference()) ? "/" : getDocument(pParentRef).getPathAsString();
			DocumentModelList vList = new DocumentModelList();
			for (DocumentModel vDoc : fLive.values()) {
				if (vDoc.getParentRef().reference().equals(vPath)) vList.add(vDoc);
			}
			return vList;
		}

		public DocumentModel createDocumentModel(String pParentPath, String pName, String pType) {
			return new DocumentModel(this, null, pParentPath, pName, pType);
		}

		public DocumentModel createDocument(DocumentModel pDocument) throws ClientException {
			if (exists(pDocument.getRef())) throw new ClientException("Already exists: " + pDocument.getPathAsString());
			DocumentModel vDoc = new DocumentModel(this, "doc" + fNextId++, pDocument.getParentRef().reference(), pDocument.getName(), pDocument.getType());
			vDoc.copyContent(pDocument);
			if ("deleted".equals(pDocument.getContextData().get("initialLifecycleState"))) vDoc.followTransition("delete");
			fLive.put(vDoc.getId(), vDoc);
			return vDoc;
		}

		public void saveDocument(DocumentModel pDocument) throws ClientException {
			xFire("beforeDocumentModification", pDocument, null);
			if (!pDocument.isVersion()) fLive.put(pDocument.getId(), pDocument);
		}

		public void save() {
		}

		public DocumentModel move(DocumentRef pSource, DocumentRef pTargetParent, String pName) throws ClientException {
			DocumentModel vOld = getDocument(pSource);
			xFire("aboutToMove", vOld, null);
			String vParent = "/".equals(pTargetParent.reference()) ? "/" : getDocument(pTargetParent).getPathAsString();
			DocumentModel vNew = new DocumentModel(this, vOld.getId(), vParent, pName != null ? pName : vOld.getName(), vOld.getType());
			vNew.copyContent(vOld);
			if ("deleted".equals(vOld.getCurrentLifeCycleState())) vNew.followTransition("delete");
			fLive.put(vNew.getId(), vNew);
			xFire("documentMoved", vNew, null);
			return vNew;
		}

		public DocumentModelList query(String pQuery) throws ClientException {
			Matcher vMatcher = QUERY.matcher(pQuery.trim());
			if (!vMatcher.matches()) throw new ClientException("Query not understood: " + pQuery);
			String vType = vMatcher.group(1);
			String vField = vMatcher.group(2);
			String vValue = vField != null ? vMatcher.group(3).replaceAll("\\\\(.)", "$1") : null;
			List<DocumentModel> vAll = new ArrayList<DocumentModel>(fLive.values());
			for (List<DocumentModel> vVersions : fVersions.values()) vAll.addAll(vVersions);
			DocumentModelList vList = new DocumentModelList();
			for (DocumentModel vDoc : vAll) {
				if (!vType.equals("Document") && !vType.equals(vDoc.getType())) continue;
				if (vField != null) {
					Serializable vProp = vDoc.getPropertyValue(vField);
					if (!(vProp instanceof Collection ? ((Collection<?>) vProp).contains(vValue) : vValue.equals(vProp))) continue;
				}
				vList.add(vDoc);
			}
			return vList;
		}

		public boolean isCheckedOut(DocumentRef pRef) throws ClientException {
			return !fCheckedIn.getOrDefault(getDocument(pRef).getId(), false);
		}

		public void checkOut(DocumentRef pRef) throws ClientException {
			fCheckedIn.put(getDocument(pRef).getId(), false);
		}

		public void checkIn(DocumentRef pRef, VersioningOption pOption, String pComment) throws ClientException {
			DocumentModel vDoc = getDocument(pRef);
			xFire("aboutToCheckIn", vDoc, pOption);
			List<DocumentModel> vVersions = fVersions.computeIfAbsent(vDoc.getId(), k -> new ArrayList<DocumentModel>());
			String vLast = vVersions.isEmpty() ? "0.0" : vVersions.get(vVersions.size() - 1).getVersionLabel();
			int vMajor = Integer.parseInt(vLast.substring(0, vLast.indexOf('.')));
			int vMinor = Integer.parseInt(vLast.substring(vLast.indexOf('.') + 1));
			String vLabel = pOption == VersioningOption.MAJOR ? (vMajor + 1) + ".0" : vMajor + "." + (vMinor + 1);
			vVersions.add(new DocumentModel(vDoc.getId() + "@" + vLabel, vDoc, vLabel));
			fVersionModels.computeIfAbsent(vDoc.getId(), k -> new ArrayList<VersionModel>()).add(new VersionModel(vLabel, pComment, Calendar.getInstance()));
			fCheckedIn.put(vDoc.getId(), true);
			xFire("documentCheckedIn", vDoc, pOption);
		}

		public List<DocumentModel> getVersions(DocumentRef pRef) throws ClientException {
			return new ArrayList<DocumentModel>(fVersions.getOrDefault(getDocument(pRef).getSourceId(), List.of()));
		}

		public List<VersionModel> getVersionsForDocument(DocumentRef pRef) throws ClientException {
			return new ArrayList<VersionModel>(fVersionModels.getOrDefault(getDocument(pRef).getSourceId(), List.of()));
		}

		public DocumentModel getLastDocumentVersion(DocumentRef pRef) throws ClientException {
			List<DocumentModel> vVersions = getVersions(pRef);
			return vVersions.isEmpty() ? null : vVersions.get(vVersions.size() - 1);
		}

		public Principal getPrincipal() {
			return () -> fUser;
		}

		public void close() {
		}

		protected DocumentModel xFind(DocumentRef pRef) {
			if (pRef instanceof IdRef) {
				DocumentModel vDoc = fLive.get(pRef.reference());
				if (vDoc != null) return vDoc;
				for (List<DocumentModel> vVersions : fVersions.values()) {
					for (DocumentModel vVersion : vVersions) if (vVersion.getId().equals(pRef.reference())) return vVersion;
				}
				return null;
			}
			for (DocumentModel vDoc : fLive.values()) {
				if (vDoc.getPathAsString().equals(pRef.reference())) return vDoc;
			}
			return null;
		}

		/** Fires the event on the document through the runtime, with the versioning option of a checkin. */
		protected void xFire(String pName, DocumentModel pDoc, VersioningOption pOption) throws ClientException {
			DocumentEventContext vCtx = new DocumentEventContext(pDoc);
			if (pOption != null) vCtx.setProperty("VersioningOption", pOption);
			Framework.getRuntime().fireEvent(new Event(pName, vCtx));
		}
	}
}
