/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.event.Event (a named repository event,
 * e.g. "documentMoved", with its context and time), which no registry serves. A plain holder that the
 * host fills and hands to its listeners.
 */
package org.renterio.ecm.core.event;

public class Event {

	protected final String fName;
	protected final EventContext fContext;
	protected final long fTime;

	public Event(String pName, EventContext pContext) {
		fName = pName;
		fContext = pContext;
		fTime = System.currentTimeMillis();
	}

	public String getName() {
		return fName;
	}

	public EventContext getContext() {
		return fContext;
	}

	/** When the event was raised, in milliseconds. */
	public long getTime() {
		return fTime;
	}
}
