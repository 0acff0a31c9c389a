package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.CidHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogue du fournisseur des hôtes cid. GetManifests (par défaut) : les hôtes que retient le
 * filtre (tous sans filtre), dans l'ordre de leur déclaration. Le lecteur et l'émetteur sont ceux
 * déclarés sur le connecteur de requêtes sous le code du service (émetteur :
 * {@link SvcCidProviderSender}).
 */
public class SvcCidProviderDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_GetManifests = "GetManifests";

  /**
   * Null means no filtering, so every declared host is kept.
   */
  protected IPredicate<CidHost> fParamFilter = null;

  protected List<CidHost> fHosts = null;

  public SvcCidProviderDialog(SvcCidProvider pService) {
    super(pService);
  }

  @Override
  public SvcCidProvider getService() {
    return (SvcCidProvider) fService;
  }

  public void setParamFilter(IPredicate<CidHost> pFilter) {
    fParamFilter = pFilter;
  }

  /** Les hôtes retenus par GetManifests, null avant. */
  public List<CidHost> getHosts() {
    return fHosts;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetManifests;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Only GetManifests is handled here. Other actions fall back to the base dialog and leave
    // fHosts as it was.
    if (!CDACTION_GetManifests.equals(getCdAction())) return super.xExecuteDialog();
    // A fresh list is built on each run, so running again with another filter does not mix
    // results.
    fHosts = new ArrayList<CidHost>();
    for (CidHost vHost : getService().getHosts()) {
      if (fParamFilter == null || fParamFilter.match(vHost)) fHosts.add(vHost);
    }
    return this;
  }
}
