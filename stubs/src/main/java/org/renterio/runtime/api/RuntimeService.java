/*
 * Stand-in for the ECM host's runtime (the type that org.renterio.runtime.api.Framework.getRuntime()
 * returns), which no registry serves. Its properties are the Java system properties.
 */
package org.renterio.runtime.api;

public class RuntimeService {

	/** The property, null when unset. */
	public String getProperty(String pName) {
		return System.getProperty(pName);
	}
}
