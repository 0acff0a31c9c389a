package eu.velvevo.wsp.service.search;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Recherche dans les sources d'un wsp (voir {@link SvcSearchDialog}).
 */
public class SvcSearch extends SvcWspBase {

  /**
   * Each call returns a new dialog bound to this service.
   */
  public IWSDialog hNewDialog() {
    return new SvcSearchDialog(this);
  }

}
