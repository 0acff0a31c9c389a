/*
 * Stand-in for the ECM host's API exception org.renterio.ecm.core.api.model.PropertyException (a
 * document property that can't be read or written), which no registry serves.
 */
package org.renterio.ecm.core.api.model;

import org.renterio.ecm.core.api.ClientException;

public class PropertyException extends ClientException {

	private static final long serialVersionUID = 1L;

	public PropertyException(String pMessage) {
		super(pMessage);
	}
}
