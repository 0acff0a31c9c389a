package eu.velvevo.wsp.service.privatefolder;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.wspsrc.SvcWspSrc;

/**
 * Accès aux sources du dossier privé d'un noeud d'un wsp (voir {@link SvcPrivateFolderDialog}).
 */
public class SvcPrivateFolder extends SvcWspSrc {

  /**
   * Each call returns a new dialog bound to this service.
   */
  public IWSDialog hNewDialog() {
    return new SvcPrivateFolderDialog(this);
  }

}
