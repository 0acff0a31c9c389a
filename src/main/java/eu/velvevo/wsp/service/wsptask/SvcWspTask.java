package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Tâches des wsp : une tâche, les tâches d'un wsp, celles d'un compte (voir {@link SvcWspTaskDialog}).
 */
public class SvcWspTask extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog, so dialog state is never shared between calls.
    return new SvcWspTaskDialog(this);
  }

}
