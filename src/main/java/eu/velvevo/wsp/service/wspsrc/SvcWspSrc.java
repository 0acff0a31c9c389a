/*
 * Workspace-source service whose dialogs are SvcWspSrcDialog instances bound to it.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.SvcWspBase;

public class SvcWspSrc extends SvcWspBase{

	public IWSDialog hNewDialog() {
		return new SvcWspSrcDialog(this);
	}

}
