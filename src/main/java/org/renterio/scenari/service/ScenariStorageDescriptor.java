/*
 * Holds one configuration contribution mapped by XMap from a "configuration" element. Any field
 * may be null, and ScenariStorageComponent then keeps an earlier contribution's value or its own
 * default.
 */
package org.renterio.scenari.service;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;

@XObject("configuration")
public class ScenariStorageDescriptor  {
	@XNode("wspCodeMode")
	protected String wspCodeMode;
	@XNode("workspacesRoot")
	protected String workspacesRoot;
	@XNode("wspOwnerOnSlaveVersion")
	protected Boolean wspOwnerOnSlaveVersion;

	public String getWorkspacesRoot() {
		return workspacesRoot;
	}
	
	public String getWspCodeMode() {
		return wspCodeMode;
	}
	
	public Boolean getWspOwnerOnSlaveVersion() {
		return wspOwnerOnSlaveVersion;
	}
}
