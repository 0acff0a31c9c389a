/*
 * Links returned by ScenariNode.getLinks, each pairing a local reference with a target id.
 */
package org.renterio.scenari.model;

public interface ScenariLink {

	String getLocalRef();
	public String getTargetId();

}
