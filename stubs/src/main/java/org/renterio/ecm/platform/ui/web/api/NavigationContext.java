/*
 * Stand-in for the ECM host's web API type org.renterio.ecm.platform.ui.web.api.NavigationContext
 * (what the user is looking at in the host's web pages), which no registry serves. The host supplies
 * it to the page beans.
 */
package org.renterio.ecm.platform.ui.web.api;

import org.renterio.ecm.core.api.DocumentModel;

public interface NavigationContext {

	/** The document shown to the user. */
	DocumentModel getCurrentDocument();
}
