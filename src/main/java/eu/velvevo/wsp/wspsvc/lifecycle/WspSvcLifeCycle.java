package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LifeCycle;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

/**
 * Service de wsp qui porte le cycle de vie des items du wsp (service "lifeCycle" par défaut) : ses
 * transitions sont exécutées dans ses dialogues. Les copies du service dans les wsp partagent le
 * cycle de vie déclaré du maître.
 */
public class WspSvcLifeCycle extends WspSvcBase {

  protected LifeCycle fLifeCycle;

  public WspSvcLifeCycle(String pSvcCode) {
    super(pSvcCode);
    // The service owns the life cycle, which is created under the service's code. getLifeCycle
    // hands out this same instance.
    fLifeCycle = new LifeCycle(pSvcCode);
  }

  public LifeCycle getLifeCycle() {
    return fLifeCycle;
  }

  /** Etat d'un item qui n'en a encore reçu aucun. */
  public String getDefaultState(IWspSrc pItem) {
    return fLifeCycle.getDefaultState(pItem);
  }

  @Override
  public ISvcDialog newDialog() {
    // Each call gives a new dialog bound to this service.
    return new WspSvcLifeCycleDialog(this);
  }
}
