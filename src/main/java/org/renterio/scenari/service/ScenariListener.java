/*
 * Forwards repository events on workspace, space and item documents to the single ScenariCallBack
 * registered in ScenariStorageComponent, as content-updated, deleted or moved notifications.
 * Events are dropped when they have no document context or no source document, when the document
 * has another type, or when no callback is registered yet. A move takes two events on the same
 * thread: aboutToMove stores the node at its old location in a ThreadLocal, and documentMoved
 * takes that node, clears it and reports the move against the new node. Exceptions other than
 * ClientException are wrapped in ClientException.
 */
package org.renterio.scenari.service;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.scenari.model.ScenariNode;

public class ScenariListener implements EventListener {
	
	/**
	 * An event that carries only its type; the two shared constants below are instances of it.
	 */
	public static class NxEventImpl implements ScenariCallBack.NxEvent {
		protected final ScenariCallBack.NxEventType fType;
		public NxEventImpl(ScenariCallBack.NxEventType pType) {
			fType = pType;
		}
		public ScenariCallBack.NxEventType getType() {
			return fType;
		}
		public String toString() {
			return "Event " + fType;
		}
	}
	/**
	 * A move event that keeps the node as it was before the move; toString reads that node's path.
	 */
	public static class NxEventMovedImpl implements ScenariCallBack.NxEventMoved {
		protected final ScenariNode fOldNode;
		public NxEventMovedImpl(ScenariNode pOldNode) {
			fOldNode = pOldNode;
		}
		public ScenariCallBack.NxEventType getType() {
			return ScenariCallBack.NxEventType.moved;
		}
		public ScenariNode getOldNode() {
			return fOldNode;
		}
		public String toString() {
			return "Event moved (old path = '" + fOldNode.getPath() + "')";
		}
	}


	protected static final ScenariCallBack.NxEvent EVENT_CONTENTUPDATED = new NxEventImpl(ScenariCallBack.NxEventType.contentUpdated);
	protected static final ScenariCallBack.NxEvent EVENT_DELETED = new NxEventImpl(ScenariCallBack.NxEventType.deleted);

	/**
	 * Links aboutToMove to the later documentMoved on the same thread. Nothing is stored for an
	 * invisible old node, and in that case documentMoved reports nothing.
	 */
	protected static ThreadLocal<ScenariNode> sDataForMovedEvent = new ThreadLocal<ScenariNode>();

	public void handleEvent(Event pEvent) throws ClientException {
		try {
			if(!(pEvent.getContext() instanceof DocumentEventContext)) {
				return;
			}
			DocumentEventContext vCtx = (DocumentEventContext) pEvent.getContext();
			DocumentModel vDoc = vCtx.getSourceDocument();
			if(vDoc==null) {
				return;
			}
			String vDocType = vDoc.getType();
			if(!vDocType.equals(ScenariStorageComponent.WORKSPACE_TYPE) && 
					!vDocType.equals(ScenariStorageComponent.SPACE_TYPE) && 
					!vDocType.equals(ScenariStorageComponent.ITEM_TYPE)) {
				return;
			}
			ScenariCallBack vCb = ScenariStorageComponent.scenariCb;
			if(vCb == null) {
				return;
			}

			String vName = pEvent.getName();
			if (vName.equals("beforeDocumentModification")) {
                // This returns null for a deleted document and for space or item names that
                // createNode rejects.
                ScenariNode vNode = ScenariStorageComponent.createNodeIfVisible(vDoc, false);
				if(vNode != null) {
					vCb.notifyNxUpdate(EVENT_CONTENTUPDATED, vNode, pEvent.getTime());
				} else {
					// modification in trashcan : replace by delete
					vNode = ScenariStorageComponent.createNode(vDoc);
					// createNode ignores the lifecycle, so a trashed document still produces a
					// node here unless its name is rejected.
					if(vNode != null) {
						vCb.notifyNxUpdate(EVENT_DELETED, vNode, pEvent.getTime());
					}
				}
			} else if (vName.equals("lifecycle_transition_event")) {
				// The "to" context property holds the target lifecycle state of the transition.
				String vTargetState = (String)vCtx.getProperty("to");
				if(vTargetState != null && vTargetState.equals("deleted")) {
					ScenariNode vNode = ScenariStorageComponent.createNode(vDoc);
					// Hidden documents made by createHiddenNode carry this timestamp, so their
					// deletion is not reported.
					if(vNode != null && vNode.getTimestamp() != ScenariStorageComponent.TIMESTAMP_HIDDENNODE){
						vCb.notifyNxUpdate(EVENT_DELETED, vNode, pEvent.getTime());
					}
				}
			} else if (vName.equals("aboutToRemove")) {
				ScenariNode vNode = ScenariStorageComponent.createNode(vDoc);
				if(vNode != null && vNode.getTimestamp() != ScenariStorageComponent.TIMESTAMP_HIDDENNODE){
					vCb.notifyNxUpdate(EVENT_DELETED, vNode, pEvent.getTime());
				}
			} else if (vName.equals("aboutToMove")) {
				ScenariNode vOldNode = ScenariStorageComponent.createNodeIfVisible(vDoc, false);
				if(vOldNode != null){
					// Only a visible old node is kept, because the later moved event needs an old
					// path to report.
					sDataForMovedEvent.set(vOldNode);
				}
			} else if (vName.equals("documentMoved")) {
				ScenariNode vOldNode = sDataForMovedEvent.get();
				if(vOldNode != null){
					// The slot is cleared before the new node is built, so a stale old node cannot
					// be paired with a later move on this thread.
					sDataForMovedEvent.set(null);
	                ScenariNode vNewNode = ScenariStorageComponent.createNodeIfVisible(vDoc, false);
					if(vNewNode != null) {
						// If the new location is not visible, no event is sent, but the stored old
						// node has already been dropped.
						vCb.notifyNxUpdate(new NxEventMovedImpl(vOldNode), vNewNode, pEvent.getTime());
					}
				}
			}		
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}

}
