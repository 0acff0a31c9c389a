package eu.velvevo.wsp.service.itemdyngen;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service de génération dynamique d'un item d'un wsp (param = code du wsp ; voir
 * {@link SvcItemDynGenDialog}) : produit une page du générateur dynamique de l'item, ou liste ses
 * skins.
 */
public class SvcItemDynGen extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // A new dialog on each call, so parameters and results are never shared between calls.
    return new SvcItemDynGenDialog(this);
  }
}
