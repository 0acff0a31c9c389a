/*
 * Stand-in for the ECM host's API enum org.renterio.ecm.core.api.VersioningOption (which part of a
 * version label a checkin increments), which no registry serves.
 */
package org.renterio.ecm.core.api;

public enum VersioningOption {
	MINOR, MAJOR;
}
