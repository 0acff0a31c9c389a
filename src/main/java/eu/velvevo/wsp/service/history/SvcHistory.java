package eu.velvevo.wsp.service.history;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Historique et corbeille des noeuds d'un wsp : liste, restauration et suppression définitive (voir
 * {@link SvcHistoryDialog}).
 */
public class SvcHistory extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // A new dialog on each call, so no state is shared between calls.
    return new SvcHistoryDialog(this);
  }

}
