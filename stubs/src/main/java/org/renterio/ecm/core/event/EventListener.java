/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.event.EventListener (a listener that the
 * host calls for each repository event), which no registry serves.
 */
package org.renterio.ecm.core.event;

import org.renterio.ecm.core.api.ClientException;

public interface EventListener {

	void handleEvent(Event pEvent) throws ClientException;
}
