/*
 * Declares the two permissions the dialog checks under enhanced security, registered by name in
 * the global manager, each built on a generator permission and applied to source nodes.
 */
package eu.velvevo.wsp.service.genpropsstored;

import com.velvevo.m.ge.generator.Gen_Perms;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcGenPropsStored_Perms {

  IPermission GetGenProps = PermissionMgr.GLOBAL.getOrCreate("dialog.genPropsStored#GetGenProps", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
  IPermission SaveGenProps = PermissionMgr.GLOBAL.getOrCreate("dialog.genPropsStored#SaveGenProps", Gen_Perms.store_genProps, ISrcNode.PERM_APPLY_ON);

}
