package eu.velvevo.wsp.service.versions;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Versions figées des noeuds d'un wsp (voir {@link SvcVersionsDialog}).
 */
public class SvcVersions extends SvcWspBase {

  /**
   * Each call returns a new dialog bound to this service.
   */
  public IWSDialog hNewDialog() {
    return new SvcVersionsDialog(this);
  }

}
