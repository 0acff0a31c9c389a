/*
 * Stand-in for the ECM host's web API class org.renterio.ecm.platform.ui.web.util.BaseURL (the URL
 * the host's web application is reached at), which no registry serves. Here the URL is the runtime
 * property "renterio.url" (see Framework), ended with a slash.
 */
package org.renterio.ecm.platform.ui.web.util;

import org.renterio.runtime.api.Framework;

public class BaseURL {

	public static String getBaseURL() {
		String vUrl = Framework.getRuntime().getProperty("renterio.url");
		if (vUrl == null) throw new IllegalStateException("No runtime property renterio.url");
		return vUrl.endsWith("/") ? vUrl : vUrl + "/";
	}
}
