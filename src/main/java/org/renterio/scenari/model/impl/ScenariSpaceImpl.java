/*
 * Wraps a folderish document as a space that holds items and subspaces. createItem and
 * createSubSpace look for an existing child at the same path first: a child in the deleted state
 * is undeleted and reused, while a missing one is created as an scItem or scSpace document titled
 * with its name. Both return whatever ScenariStorageComponent.createNodeIfVisible builds for the
 * document. The child listings read the session's children and keep only the non-null wrappers the
 * factory returns.
 */
package org.renterio.scenari.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.scenari.model.ScenariItem;
import org.renterio.scenari.model.ScenariNode;
import org.renterio.scenari.model.ScenariSpace;
import org.renterio.scenari.service.ScenariStorageComponent;

/**
 * A scenari space is a folderish document - it can store items
 * 
 */
public class ScenariSpaceImpl extends ScenariNodeImpl implements ScenariSpace {


    public ScenariSpaceImpl(DocumentModel pDocument)
    {
        super(pDocument);
    }
    
    
    // ------------ Public methods ---------------------------------------
    
    // ------------ ScenariSpace interface ----------------------------------------
    
    public ScenariItem createItem(String pName) throws Exception
    {
        CoreSession vSession = fDocument.getCoreSession();
        // The child path is this space's path plus the given name, used unchanged as the document
        // name.
        PathRef vTarget = new PathRef(getPath(), pName);
        DocumentModel vNewDocument = null;
        if (vSession.exists(vTarget)) {
            vNewDocument = vSession.getDocument(vTarget);
            // Only a deleted child is changed here; an existing child in any other state is
            // returned as it is.
            if (vNewDocument.getCurrentLifeCycleState().equals("deleted")) {
                vNewDocument.followTransition(UNDELETE_TRANSITION);
                // Clearing scr:resources means an undeleted item comes back with no resources from
                // its earlier life.
                vNewDocument.setPropertyValue("scr:resources", null);
                // The document is saved, but no session save follows in this method.
                vSession.saveDocument(vNewDocument);
            }
        } else {
            vNewDocument = vSession.createDocumentModel(getPath(), pName, "scItem");
            vNewDocument.setPropertyValue("dc:title", pName);
            vNewDocument = vSession.createDocument(vNewDocument);
        }

        // When the factory returns null for the document, the cast passes null on to the caller.
        return (ScenariItem)ScenariStorageComponent.createNodeIfVisible(vNewDocument, false);
        
    }
    
    public ScenariSpace createSubSpace(String name) throws Exception
    {
        CoreSession session = fDocument.getCoreSession();
        PathRef vTarget = new PathRef(getPath(), name);
        DocumentModel newDocument = null;
        if (session.exists(vTarget)) {
            newDocument = session.getDocument(vTarget);
            // Unlike createItem, the undelete transition here is not followed by saveDocument or a
            // property reset.
            if (newDocument.getCurrentLifeCycleState().equals("deleted"))
                newDocument.followTransition(UNDELETE_TRANSITION);
        } else {
            newDocument = session.createDocumentModel(getPath(), name, "scSpace");
            newDocument.setPropertyValue("dc:title", name);
            newDocument = session.createDocument(newDocument);
        }
        return (ScenariSpace)ScenariStorageComponent.createNodeIfVisible(newDocument, false);
        
    }

    public List<ScenariNode> getChildren() throws Exception
    {
        DocumentModelList childDocs = fDocument.getCoreSession().getChildren(fDocument.getRef());
        List<ScenariNode> childNodes = new ArrayList<ScenariNode>(childDocs.size());
        ScenariNode node;
        ListIterator<DocumentModel> it = childDocs.listIterator();
        while (it.hasNext()) {
            // Children for which the factory returns null are skipped, so the result can be
            // shorter than childDocs.
            node = ScenariStorageComponent.createNodeIfVisible(it.next(), false);
            if (node != null) childNodes.add(node);
        }
        return childNodes;
    }
    
    public List<String> getChildrenNames() throws Exception
    {
        DocumentModelList childDocs = fDocument.getCoreSession().getChildren(fDocument.getRef());
        List<String> childNames = new ArrayList<String>(childDocs.size());
        ScenariNode node;
        ListIterator<DocumentModel> it = childDocs.listIterator();
        while (it.hasNext()) {
            node = ScenariStorageComponent.createNodeIfVisible(it.next(), false);
            // Names are taken from the wrappers, so this list is filtered exactly as getChildren
            // filters its nodes.
            if (node != null) childNames.add(node.getName());
        }
        return childNames;
    }

    
    public List<ScenariNode> getTrashedChildren() throws Exception
    {
        DocumentModelList vChildDocs = fDocument.getCoreSession().getChildren(fDocument.getRef());
        List<ScenariNode> vChildNodes = new ArrayList<ScenariNode>(vChildDocs.size());
        ScenariNode vNode;
        ListIterator<DocumentModel> vIt = vChildDocs.listIterator();
        while (vIt.hasNext()) {
            // Uses createNode with true as the third argument instead of createNodeIfVisible; null
            // results are still dropped.
            vNode = ScenariStorageComponent.createNode(vIt.next(), false, Boolean.valueOf(true));
            if (vNode != null) vChildNodes.add(vNode);
        }
        return vChildNodes;
    }
    
    
    public String getModificationUser() throws Exception 
    {
        // Always null, so callers get no modifying user from a space.
        return null;
    }

}
