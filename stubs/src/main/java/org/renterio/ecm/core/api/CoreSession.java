/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.CoreSession (a session on the ECM host's document repository, that the scenari storage service (050) works in), which no registry
 * serves. The host supplies its implementations; the plug-in's interfaces use it as a type only, so it
 * declares no member.
 */
package org.renterio.ecm.core.api;

public interface CoreSession {
}
