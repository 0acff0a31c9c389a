package eu.velvevo.wsp.service.gen;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service de génération d'un wsp (param = code du wsp ; voir {@link SvcWspGenDialog}) : l'état de
 * la destination d'une génération statique d'un item, son installation comme skin pack, ses
 * informations complémentaires.
 */
public class SvcWspGen extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // A new dialog on each call, so parameters and results are never shared between calls.
    return new SvcWspGenDialog(this);
  }
}
