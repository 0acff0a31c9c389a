/*
 * Stand-in for the ECM host's runtime entry org.renterio.runtime.api.Framework (the runtime and the
 * services that its components offer), which no registry serves. A service is the first
 * implementation of its type that java.util.ServiceLoader finds (META-INF/services), made once.
 */
package org.renterio.runtime.api;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class Framework {

	protected static final RuntimeService sRuntime = new RuntimeService();
	protected static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();

	public static RuntimeService getRuntime() {
		return sRuntime;
	}

	/** The service of that type, null when no component offers it. */
	public static <T> T getService(Class<T> pType) throws Exception {
		Object vService = sServices.computeIfAbsent(pType, vType -> ServiceLoader.load(vType).findFirst().orElse(null));
		return pType.cast(vService);
	}
}
