/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.repository.RepositoryManager (the
 * host's service that knows its repositories by name), which no registry serves.
 */
package org.renterio.ecm.core.api.repository;

public interface RepositoryManager {

	Repository getDefaultRepository();

	/** The repository of that name, null when there is none. */
	Repository getRepository(String pName);
}
