/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.Blob (a binary content of the ECM host, that an item resource (050) is read and written as), which no registry
 * serves. The host supplies its implementations; the plug-in's interfaces use it as a type only, so it
 * declares no member.
 */
package org.renterio.ecm.core.api;

public interface Blob {
}
