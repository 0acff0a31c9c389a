package eu.velvevo.wspfs.service.adminwspfs;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.adminwsp.SvcAdminWsp;

/**
 * Administration des wsp d'un dépôt sur le système de fichiers : celle de {@link SvcAdminWsp} et les
 * chemins des sources et des générations des wsp (voir {@link SvcAdminWspFsDialog}).
 */
public class SvcAdminWspFs extends SvcAdminWsp {

  @Override
  public IWSDialog hNewDialog() {
    // Each request gets the file-system dialog, which adds the path actions.
    return new SvcAdminWspFsDialog(this);
  }

}
