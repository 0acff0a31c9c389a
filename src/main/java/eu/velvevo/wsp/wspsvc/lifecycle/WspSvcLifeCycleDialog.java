package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialogue d'une transition du cycle de vie : il porte l'item (variable "itemSrcNode") et le
 * contexte de la transition aux actions. Il ne sert aucune action de requête.
 */
public class WspSvcLifeCycleDialog extends SvcDialogBase {

  public WspSvcLifeCycleDialog(WspSvcLifeCycle pService) {
    super(pService);
  }

  @Override
  public WspSvcLifeCycle getSvc() {
    // The constructor only takes a WspSvcLifeCycle, so the cast holds.
    return (WspSvcLifeCycle) fService;
  }

  @Override
  protected String getDefaultCdAction() {
    return null;
  }
}
