package org.renterio.scenari.service;

import org.renterio.scenari.model.ScenariNode;

/**
 * Implemented by client of ScenariStorage to get informed
 * of repository events
 */
public interface ScenariCallBack {
	
	/**
	 * Kind of repository change passed to notifyNxUpdate.
	 */
	public enum NxEventType{
		contentUpdated, moved, copy, deleted;
	}

	/**
	 * Event payload; its concrete type depends on getType.
	 */
	public interface NxEvent{
		NxEventType getType();
	}

	/**
	 * For moves, also carries the node as it was before the move.
	 */
	public interface NxEventMoved extends NxEvent{
		ScenariNode getOldNode();
	}
	
	/**
	 * Notifiy a ScNode has been updated.<br>Not also notifiy parent updates.
	 * @param event
	 * @param origin
	 * @param creationTimestamp
	 */
	public abstract void notifyNxUpdate(NxEvent event, ScenariNode origin, long creationTimestamp);


}
