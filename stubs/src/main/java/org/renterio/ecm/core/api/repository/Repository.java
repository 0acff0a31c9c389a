/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.repository.Repository (a document
 * repository of the host, on which sessions are opened), which no registry serves. The host
 * supplies its implementations.
 */
package org.renterio.ecm.core.api.repository;

import org.renterio.ecm.core.api.CoreSession;

public interface Repository {

	/** A new session, to be given back through close. */
	CoreSession open() throws Exception;

	static void close(CoreSession pSession) throws Exception {
		pSession.close();
	}
}
