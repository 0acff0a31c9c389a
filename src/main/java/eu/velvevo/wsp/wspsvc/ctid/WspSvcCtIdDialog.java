package eu.velvevo.wsp.wspsvc.ctid;

import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialogue du service des ctId d'un wsp.
 */
public class WspSvcCtIdDialog extends SvcDialogBase {

  public WspSvcCtIdDialog(WspSvcCtId pService) {
    super(pService);
  }

  /** Pas d'action par défaut. */
  @Override
  protected String getDefaultCdAction() {
    return null;
  }
}
