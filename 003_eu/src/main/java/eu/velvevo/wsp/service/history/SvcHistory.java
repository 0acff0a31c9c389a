package eu.velvevo.wsp.service.history;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Corbeille d'un noeud d'un wsp : liste et restauration de ses versions supprimées (voir
 * {@link SvcHistoryDialog}).
 */
public class SvcHistory extends SvcWspBase {

  public IWSDialog hNewDialog() {
    return new SvcHistoryDialog(this);
  }

}
