package eu.velvevo.wsp.wspsvc.responsibility;

import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialogue du service des responsabilités d'un wsp : il porte le contexte (utilisateur, univers)
 * dans lequel les règles de responsabilités exécutent leurs actions.
 */
public class WspSvcRespDialog extends SvcDialogBase {

  public WspSvcRespDialog(WspSvcResp pService) {
    super(pService);
  }

  /** Pas d'action par défaut : le dialogue ne sert que de contexte aux actions des règles. */
  @Override
  protected String getDefaultCdAction() {
    return null;
  }
}
