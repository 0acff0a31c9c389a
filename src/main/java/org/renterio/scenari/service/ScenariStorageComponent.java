/*
 * Implements the storage service that turns repository documents into workspace, space and item
 * nodes. It also holds the static state shared with the listener and the blob holder factory: the
 * registered callback, the type names, the hidden-node timestamp and the configuration
 * contributions. The plain createNode chooses a node class from the document type and name. The
 * lifecycle-aware overload decides whether a deleted document is skipped, returned, or redirected
 * to a successor document through "scl:links" or "dc:source". Path lookups can create missing
 * documents as hidden ones that start in the deleted state. Settings come from the contributions,
 * with the last non-null value winning, and workspace creation runs under one lock.
 */
package org.renterio.scenari.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.ecm.core.api.repository.Repository;
import org.renterio.ecm.core.api.repository.RepositoryManager;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.model.ComponentInstance;
import org.renterio.runtime.model.DefaultComponent;
import org.renterio.scenari.model.ScenariNode;
import org.renterio.scenari.model.ScenariSpace;
import org.renterio.scenari.model.ScenariWorkspace;
import org.renterio.scenari.model.impl.ScenariItemImpl;
import org.renterio.scenari.model.impl.ScenariSpaceImpl;
import org.renterio.scenari.model.impl.ScenariWorkspaceImpl;

@SuppressWarnings("deprecation")
public class ScenariStorageComponent extends DefaultComponent implements ScenariStorageService {
	
	/**
	 * One callback for the whole class: registerCallback overwrites it, and the listener skips
	 * events while it is null.
	 */
	protected static ScenariCallBack scenariCb;
	
	public static final String WORKSPACE_TYPE = "scWorkspace";
	public static final String SPACE_TYPE = "scSpace";
	public static final String ITEM_TYPE = "scItem";
	public static final String DELETED_STATE = "deleted";
	/**
	 * Marker written into the scCommon timestamp of hidden documents; createNode and the listener
	 * compare against it to suppress those documents.
	 */
	public static final Long TIMESTAMP_HIDDENNODE = -2l;
	/**
	 * Serializes createWorkspace, so the existence check and the creation of a workspace cannot
	 * interleave between threads.
	 */
	protected static final Object CREATIONWSP_LOCK = new Object();

	///////////////
	// Configuration
	protected static List<ScenariStorageDescriptor> config = new ArrayList<ScenariStorageDescriptor>();
	///////////////

	public static ScenariNode createNode(DocumentModel pDocument, boolean pResolveOldDoc, Boolean pIfTrashed) throws Exception {
		if(pDocument == null) {
			return null;
		}
		String vState = pDocument.getCurrentLifeCycleState();
		// pIfTrashed is three-valued: false returns only non-deleted documents, true returns only
		// deleted documents that are not hidden, and null returns both.
		if(vState != null && pDocument.getCurrentLifeCycleState().equals("deleted")) {
			// A deleted document can point to a successor. The successor id comes from the "docId"
			// of its single "scl:links" entry, or else from "dc:source". If that document exists,
			// the method recurses on it with resolution still on, so a chain is followed to its
			// end. For example, deleted A with dc:source B, where B is live, gives B's node when
			// pIfTrashed is null or false, and null when it is true.
			if(pResolveOldDoc) {
				String vNewId = null;
				List<Map<String,Serializable>> links = (List)pDocument.getPropertyValue("scl:links");
				// Only exactly one link is used; with zero links or several links the code falls
				// back to dc:source.
				if (links != null && links.size()==1) {
					Map<String, Serializable> link = links.get(0);
					vNewId = (String)link.get("docId");
				}
				if(vNewId == null) {
					vNewId = (String)pDocument.getPropertyValue("dc:source");
				}
				if(vNewId != null) {
					IdRef vRef = new IdRef(vNewId);
					CoreSession vSession = pDocument.getCoreSession();
					if(vSession.exists(vRef)) {
						pDocument = vSession.getDocument(vRef);
						return createNode(pDocument, true, pIfTrashed);
					}
				}
			}
			if(pIfTrashed != null && !pIfTrashed) {
				return null;
			} else if(pIfTrashed != null && pIfTrashed) {
				// A deleted document with no timestamp, or with the hidden marker, gives null.
				Long vTs = (Long)pDocument.getProperty("scCommon", "timestamp");
				return (vTs!=null && !vTs.equals(TIMESTAMP_HIDDENNODE)) ? createNode(pDocument) : null;
			} else {
				return createNode(pDocument);
			}
		} else {
			// For a live document, null is returned only when the caller asked for trashed
			// documents.
			return (pIfTrashed != null && pIfTrashed) ? null : createNode(pDocument);
		}
	}

	/**
	 * Shorthand for pIfTrashed = false: deleted documents give null unless resolution redirects to
	 * a live successor.
	 */
	public static ScenariNode createNodeIfVisible(DocumentModel pDocument, boolean pResolveOldDoc) throws Exception {
		return createNode(pDocument, pResolveOldDoc, false);
	}

	
	/**
	 * Workspaces are always accepted. A space is rejected if its name contains a dot anywhere. An
	 * item needs a dot after the first character, so "a.xml" passes, while ".xml" and "readme"
	 * give null.
	 */
	public static ScenariNode createNode(DocumentModel pDocument) throws Exception {
		if(pDocument == null) {
			return null;
		}
		if(pDocument.getType().equals(WORKSPACE_TYPE)){
			return new ScenariWorkspaceImpl(pDocument);
		} else if(pDocument.getType().equals(SPACE_TYPE)){
            return (pDocument.getName().indexOf('.')>=0) ? null : new ScenariSpaceImpl(pDocument);
		} else if(pDocument.getType().equals(ITEM_TYPE)) {
			return (pDocument.getName().indexOf('.')>0) ? new ScenariItemImpl(pDocument) : null;
		} else {
			return null;
		}
	}
	
	/**
	 * Each getter scans every contribution, and the last non-null value wins. The defaults are "/"
	 * here, "id" and false below.
	 */
	protected static String getDefaultWorkspacesRoot() {
		String workspacesRoot = "/";
		for(ScenariStorageDescriptor descriptor : config) {
			String descrWorkspaceRoot = descriptor.getWorkspacesRoot();
			if(descrWorkspaceRoot != null) {
				workspacesRoot = descrWorkspaceRoot;
			}
		}
		return workspacesRoot;
	}
	
	/**
	 * Only the exact value "name" switches off id mode; any other configured value counts as id
	 * mode.
	 */
	public static boolean isWspCodeModeById() {
		String wspCodeMode = "id";
		for(ScenariStorageDescriptor descriptor : config) {
			String descrWspCodeMode = descriptor.getWspCodeMode();
			if(descrWspCodeMode != null) {
				wspCodeMode = descrWspCodeMode;
			}
		}
		return !wspCodeMode.equals("name");
	}
	
	public static boolean getWspOwnerOnSlaveVersion() {
		boolean wspOwnerOnSlaveVersion = false;
		for(ScenariStorageDescriptor descriptor : config) {
			Boolean descrWspOwnerOnSlaveVersion = descriptor.getWspOwnerOnSlaveVersion();
			if(descrWspOwnerOnSlaveVersion != null) {
				wspOwnerOnSlaveVersion = descrWspOwnerOnSlaveVersion;
			}
		}
		return wspOwnerOnSlaveVersion;
	}

	
	// ScenariStorageService
	public ScenariNode getNodeById(CoreSession session, String id, Boolean pIfTrashed) throws Exception {
		// Lookup by id resolves deleted documents to their successors, unlike getNodeByPath.
		IdRef vRef = new IdRef(id);
		if(session.exists(vRef)) {
		    DocumentModel document = session.getDocument(vRef);
			return createNode(document, true, pIfTrashed);
		} else {
			return null;
		}
	}

	public ScenariNode getNode(DocumentModel pDoc) throws Exception{
		return createNode(pDoc);
	}

	
	/**
	 * Follows "dc:source" from each deleted document and returns the path of the first document
	 * that is not deleted or has no source. It returns null when the starting id, or any id
	 * reached along the chain, does not exist.
	 */
	public String getPathForId(CoreSession session, String id) throws Exception {
		IdRef vRef = new IdRef(id);
		while(session.exists(vRef)) {
			DocumentModel vDoc = session.getDocument(vRef);
			String vState = vDoc.getCurrentLifeCycleState();
			if(vState != null && vState.equals("deleted")) {
				String vNewId = (String)vDoc.getPropertyValue("dc:source");
				if(vNewId != null) {
					vRef = new IdRef(vNewId);
					continue;
				}
			}
		    return vDoc.getPathAsString();
		}
		return null;
	}
	

	public String getIdForPath(CoreSession session, String path, boolean pCreateIfNone) throws Exception {
		PathRef vRef = new PathRef(path);
		// Both branches look up the path the same way; they differ only when the path is missing,
		// where creation happens only on request.
		if(pCreateIfNone) {
			if(session.exists(vRef)) {
			    return session.getDocument(vRef).getId();
			} else {
				return createHiddenNode(session, path);
			}
		} else {
			if(session.exists(vRef)) {
			    return session.getDocument(vRef).getId();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Builds a missing path from the top down. For "/a/b.xml" the name is "b.xml" and the parent
	 * is "/a"; for "/x" the slash index 0 is raised to 1 so that the parent is "/" and not empty.
	 * A missing parent is created first through recursion, and a path with no slash gives null. A
	 * name with a dot becomes an item, and a name without one becomes a space.
	 */
	protected String createHiddenNode(CoreSession pSession, String pPath) throws Exception {
		int vLastSlash = pPath.lastIndexOf('/');
		if(vLastSlash<0) {
			return null;
		}
		String vName = pPath.substring(vLastSlash+1);
		if(vLastSlash == 0) {
			vLastSlash = 1;
		}
		String vParentPath = pPath.substring(0, vLastSlash);
		PathRef vParentRef = new PathRef(vParentPath);
		if(!pSession.exists(vParentRef)) {
			String vParentId = createHiddenNode(pSession, vParentPath);
			if(vParentId == null) {
				return null;
			}
		}
		DocumentModel vNewDocument = pSession.createDocumentModel( vParentPath, vName, (vName.indexOf('.')>=0) ? ITEM_TYPE : SPACE_TYPE); 
		vNewDocument.setPropertyValue("dc:title", vName);
		// The hidden marker together with the initial "deleted" state makes createNodeIfVisible
		// and the listener ignore this document.
		vNewDocument.setProperty("scCommon", "timestamp", TIMESTAMP_HIDDENNODE);
		vNewDocument.getContextData().putScopedValue("initialLifecycleState", "deleted");
		vNewDocument = pSession.createDocument( vNewDocument );
		return vNewDocument.getId();
	}

	public ScenariNode getNodeByPath(CoreSession session, String path) throws Exception {
		PathRef vRef = new PathRef(path);
		if(session.exists(vRef)) {
		    DocumentModel document = session.getDocument(vRef);
			// No successor resolution happens here, so a deleted document at this path gives null.
			return createNodeIfVisible(document, false);
		} else {
			return null;
		}
	}

	
	public List<ScenariWorkspace> listWorkspaces(CoreSession session) throws Exception {
		String query = "SELECT * FROM scWorkspace";
		DocumentModelList workspaceDocs = session.query(query);
		List<ScenariWorkspace> workspaceNodes = new ArrayList<ScenariWorkspace>(
				workspaceDocs.size());
		ListIterator<DocumentModel> it = workspaceDocs.listIterator();
		while (it.hasNext()) {
			// createNodeIfVisible gives null for deleted workspaces, and the instanceof check
			// drops those nulls.
			ScenariNode node = createNodeIfVisible(it.next(), false);
			if (node instanceof ScenariWorkspace) {
				workspaceNodes.add((ScenariWorkspace) node);
			}
		}
		return workspaceNodes;
	}

	public CoreSession openRepositorySession(String repositoryName)
			throws ClientException {
		try {
			RepositoryManager rm = (RepositoryManager) Framework.getService(RepositoryManager.class);
			Repository repo;
			// A null name selects the default repository; any failure is wrapped with a message.
			if (repositoryName == null) {
				repo = rm.getDefaultRepository();
			} else {
				repo = rm.getRepository(repositoryName);
			}
			return repo.open();
		} catch (Exception e) {
			throw new ClientException("Unable to open the repository session", e);
		}
	}

	public void closeRepositorySession(CoreSession session)
			throws ClientException {
		try {
			Repository.close(session);
		} catch (Exception e) {
			throw new ClientException("Unable to close the repository session", e);
		}
	}

	public void registerCallback(ScenariCallBack cb) {
		scenariCb = cb;
	}

	public ScenariWorkspace createWorkspace(CoreSession session, String name) throws Exception {
		return createWorkspace(session, null, name);
	}

	public ScenariWorkspace createWorkspace(CoreSession pSession, String pParentPath, String pName) throws Exception {
		// In name mode the parent argument is ignored and the configured root is always used; in
		// id mode the root is used only when no parent is given. An existing document at the
		// target path makes the call throw.
		synchronized(CREATIONWSP_LOCK) {
			if(!isWspCodeModeById()) {
				pParentPath = getDefaultWorkspacesRoot();
			} else {
				if(pParentPath == null) {
					pParentPath = getDefaultWorkspacesRoot();
				}
			}

			String vPathName = pName;
			PathRef vNewWspPath = new PathRef(pParentPath, vPathName);
		
		    if(pSession.exists(vNewWspPath)) {
		    	throw new Exception(pName + " already exist in " + pParentPath);
		    }
	
		    DocumentModel vDocument = pSession.createDocumentModel(pParentPath, vPathName, WORKSPACE_TYPE);
		    vDocument.setPropertyValue("dc:title", pName);
		    vDocument.setPropertyValue("dc:modified", new Date());
		    vDocument = pSession.createDocument(vDocument);
			return (ScenariWorkspace)createNodeIfVisible(vDocument, false);
		}
	}
	
	@Override
	public void registerContribution(Object contribution,
			String extensionPoint, ComponentInstance contributor) {
		// Contributions are appended in registration order, and that order decides which value the
		// last-wins getters return.
		config.add((ScenariStorageDescriptor) contribution);
	}

	@Override
	public void unregisterContribution(Object contribution,
			String extensionPoint, ComponentInstance contributor) {
		config.remove(contribution);
	}
	
	@Override
	public ScenariWorkspace getNodeOwnerWorkspace(CoreSession pSession, ScenariNode pNode) throws Exception {
		if(pNode != null) {
			if(pNode.isVersion()) {
				String vWspOwnerVersId = (String)pNode.getDocumentModel().getPropertyValue("scv:wspOwnerId");
				if(vWspOwnerVersId != null) {
					return (ScenariWorkspace)getVersionNodeById(pSession, "scWorkspace", vWspOwnerVersId);
				}
			}
			if(pNode instanceof ScenariWorkspace) {
				return (ScenariWorkspace)pNode;
			}
			DocumentModel vParentDocument = pSession.getDocument(pNode.getDocumentModel().getParentRef());
			while(vParentDocument != null) {
				if(vParentDocument.getType().equals(ScenariStorageComponent.WORKSPACE_TYPE)) {
					return (ScenariWorkspace)createNode(vParentDocument);
				}
				vParentDocument = pSession.getParentDocument(vParentDocument.getRef());
			}
		}
		return null;
	}

    public ScenariNode move(CoreSession pSession, ScenariNode pFromNode, ScenariSpace pTargetParent, String pTargetName) throws Exception {
	    // An existing target must be deleted, or the call fails. The deleted document is renamed
	    // by inserting "~old" and the current milliseconds before the last dot, so "a.xml" becomes
	    // "a~old<ms>.xml" and a space "s" becomes "s~old<ms>". Then the moved node takes its
	    // place.
	    PathRef vTargetRef = new PathRef(pTargetParent.getPath(), pTargetName);
	    if (pSession.exists(vTargetRef)) {
	    	DocumentModel vDocument = pSession.getDocument(vTargetRef);
	    	String vState = vDocument.getCurrentLifeCycleState();
	    	if (vState==null || !vState.equals(DELETED_STATE)) {
				throw new ClientException("Target already exist : " + vTargetRef);
	    	}
	    	int vExtIndex = pTargetName.lastIndexOf('.');
	    	if (vExtIndex < 0) {
	    		// no extension (space) : suffix appended at the end
	    		vExtIndex = pTargetName.length();
	    	}
    		String vName = pTargetName.substring(0, vExtIndex) + "~old" + System.currentTimeMillis() + pTargetName.substring(vExtIndex);
	        vDocument = pSession.move(vDocument.getRef(), vDocument.getParentRef(), vName);
	        
		    // The renamed document gets one link whose "docId" is the moved node's id. createNode
		    // reads this link when it resolves the deleted document to its successor.
		    Map<String,Serializable> vLink = new HashMap<String,Serializable>(2);
			vLink.put("localRef", vDocument.getId());
			vLink.put("docId", pFromNode.getId());
			List<Map<String,Serializable>> vLinks = Collections.singletonList(vLink);
	        vDocument.setPropertyValue("scl:links", (Serializable) vLinks);
	        vDocument.setPropertyValue("dc:title", vName);
	        pSession.saveDocument(vDocument);
	        pSession.save();
	    }
        DocumentModel vNewDocument = pSession.move(pFromNode.getDocumentModel().getRef(), pTargetParent.getDocumentModel().getRef(), pTargetName);
        pSession.save();

        return createNodeIfVisible(vNewDocument, false);
    }

	public List<ScenariNode> getPointerNodes(CoreSession pSession, String pId) throws Exception {
		// Backslashes are escaped before quotes so that the backslashes added for the quotes are
		// not doubled.
		String vQuery = "SELECT * FROM Document WHERE scl:linkedIds = '" + pId.replace("\\", "\\\\").replace("'", "\\'") + "'";
		DocumentModelList vQueryResult = pSession.query(vQuery);
		List<ScenariNode> vResult = new ArrayList<ScenariNode>(vQueryResult.size());
		for(DocumentModel vDocument : vQueryResult) {
			vResult.add(getNode(vDocument)); // getNode() instead of createNodeIfVisible() to certainly find pointers in deleted docs
		}
		return vResult;
	}

	@Override
	public ScenariNode getVersionNodeById(CoreSession pSession, String pType, String pVersionId) throws Exception {
		String vQuery = "SELECT * FROM " + pType + " WHERE " + "scv:versionId" + " = '" + pVersionId.replace("\\", "\\\\").replace("'", "\\'") + "'";
		DocumentModelList vQueryResult = pSession.query(vQuery);
		// Exactly one match is required; no match or several matches give null.
		if(vQueryResult.size() != 1) {
			return null;
		} else {
			return getNode(vQueryResult.get(0));
		}
	}
}
