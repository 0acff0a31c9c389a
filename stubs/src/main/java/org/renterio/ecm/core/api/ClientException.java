/*
 * Stand-in for the ECM host's API exception org.renterio.ecm.core.api.ClientException (a failure
 * reported by the host's repository or services), which no registry serves.
 */
package org.renterio.ecm.core.api;

public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException(String pMessage) {
		super(pMessage);
	}

	public ClientException(Throwable pCause) {
		super(pCause);
	}

	public ClientException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
