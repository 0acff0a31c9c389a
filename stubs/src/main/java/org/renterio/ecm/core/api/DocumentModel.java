/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.DocumentModel (a document of the ECM host's repository, that a scenari node (050) is stored as), which no registry
 * serves. The host supplies its implementations; the plug-in's interfaces use it as a type only, so it
 * declares no member.
 */
package org.renterio.ecm.core.api;

public interface DocumentModel {
}
