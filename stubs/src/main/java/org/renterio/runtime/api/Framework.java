/*
 * Stand-in for the ECM host's runtime entry org.renterio.runtime.api.Framework (the runtime and the
 * services that its components offer), which no registry serves. The services are those of the
 * components that the runtime deployed from the bundles' declarations (RuntimeService).
 */
package org.renterio.runtime.api;

public class Framework {

	protected static final RuntimeService sRuntime = new RuntimeService();

	public static RuntimeService getRuntime() {
		return sRuntime;
	}

	/** The service of that type, null when no component offers it. */
	public static <T> T getService(Class<T> pType) throws Exception {
		return sRuntime.getService(pType);
	}
}
