/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.event.EventContext (what an event is
 * about, with named properties such as the target state "to" of a lifecycle transition), which no
 * registry serves. A plain holder.
 */
package org.renterio.ecm.core.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventContext {

	protected final Map<String, Serializable> fProperties = new HashMap<String, Serializable>();

	public Map<String, Serializable> getProperties() {
		return fProperties;
	}

	public Serializable getProperty(String pName) {
		return fProperties.get(pName);
	}

	public void setProperty(String pName, Serializable pValue) {
		fProperties.put(pName, pValue);
	}
}
