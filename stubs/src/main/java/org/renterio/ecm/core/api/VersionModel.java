/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.VersionModel (the label, comment and
 * creation time of one version of a document), which no registry serves. A plain holder.
 */
package org.renterio.ecm.core.api;

import java.util.Calendar;

public class VersionModel {

	protected final String fLabel;
	protected final String fDescription;
	protected final Calendar fCreated;

	public VersionModel(String pLabel, String pDescription, Calendar pCreated) {
		fLabel = pLabel;
		fDescription = pDescription;
		fCreated = pCreated;
	}

	public String getLabel() {
		return fLabel;
	}

	public String getDescription() {
		return fDescription;
	}

	public Calendar getCreated() {
		return fCreated;
	}
}
