package eu.velvevo.wsp.service.adminpack;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Administration des packs du dépôt : liste, installation, désinstallation (voir
 * {@link SvcAdminPackDialog}).
 */
public class SvcAdminPack extends SvcWspBase {

  /**
   * Each call builds a new dialog bound to this service.
   */
  public IWSDialog hNewDialog() {
    return new SvcAdminPackDialog(this);
  }

}
