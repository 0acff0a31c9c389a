package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service d'administration des wsp d'un dépôt : liste, création, suppression, propriétés et type de
 * wsp (voir {@link SvcAdminWspDialog}).
 */
public class SvcAdminWsp extends SvcWspBase {

  public IWSDialog hNewDialog() {
    return new SvcAdminWspDialog(this);
  }

}
