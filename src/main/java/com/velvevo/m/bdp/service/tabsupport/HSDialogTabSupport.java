/*
 * Serves the tab of a support item. It finds the item named by the parameter and its instance
 * definition, and gathers the item's generation information for the result page. The initializer
 * from hGetParamsInitializer copies the tab, uriSubInst and uriagt request parameters into fields.
 * xExecute resolves the workspace, the item and the support instance in that order, then the
 * generation info. hGetParamPageRoot uses the support instance set there to find the parameter
 * page agent.
 */
package com.velvevo.m.bdp.service.tabsupport;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.bdp.service.tabpresc.WServiceTabPresc;
import com.velvevo.m.bdp.univers.support.HInstanceDefDataInItem;
import com.velvevo.m.bdp.univers.support.WInstancesMgrBdp;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;

/**
 * Onglet d'un item support (un item qui porte la définition d'une instance : la prescription, son
 * module de génération et les valeurs de ses paramètres) : param = "workspace/espace/code",
 * paramètres "tab" (show, edit, treeOptions), "uriSubInst" et "uriagt" ; page HTabSupport. Le dépôt
 * est lu par le service de prescriptions (WServiceTabPresc) qui porte l'onglet.
 */
public class HSDialogTabSupport extends HSDialog {

  public static final String CDACTION_TABSUPPORT = "TabSupport";

  public static String sPageResultat = "/serv/tabsupport.jsp";

  /**
   * The first three hold request parameters and are null when absent. The others are set by
   * xExecute.
   */
  protected String fTab = null;
  protected String fUriSubInst = null;
  protected String fUriAgt = null;
  protected IHWorkspace fWorkspace = null;
  protected HInstanceDefDataInItem fSupport = null;
  protected HSDialogTabPresc.HInfoGen fInfoGen = null;

  public HSDialogTabSupport(WServiceTabPresc pService) {
    super(pService);
  }

  @Override
  public Object hGetParamsInitializer(Class pClass) {
    // The initializer ignores pDialog and writes straight into this dialog's fields.
    return new HInitParams() {
      @Override
      public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
        fTab = pRequest.getParameter("tab");
        fUriSubInst = pRequest.getParameter("uriSubInst");
        fUriAgt = pRequest.getParameter("uriagt");
      }
    };
  }

  @Override
  public final Object hGetPageResultat() {
    return sPageResultat;
  }

  public final String hGetTab() {
    return fTab;
  }

  public final IHWorkspace hGetWorkspace() {
    return fWorkspace;
  }

  public final HInstanceDefDataInItem hGetSupportInstance() {
    return fSupport;
  }

  public final HSDialogTabPresc.HInfoGen hGetInfoGen() {
    return fInfoGen;
  }

  public final HAgentParamPage hGetParamPageRoot() throws Exception {
    // Without uriagt, the reference "@@/_pageParametres" is used. A leading slash is removed, so
    // "/x" and "x" give the same agent. This needs fSupport, which xExecute sets.
    String vUri = fUriAgt != null ? fUriAgt : "@@/_pageParametres";
    IWAgent vAgentPage = fSupport.hGetInstance().hGetAgentParRef(vUri.startsWith("/") ? vUri.substring(1) : vUri);
    // Returns null when the agent found is not an HAgentParamPage, and also when no agent is
    // found.
    return vAgentPage instanceof HAgentParamPage ? (HAgentParamPage)vAgentPage : null;
  }

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_TABSUPPORT;
  }

  @Override
  protected final IHDialog xExecute() throws Exception {
    if(!CDACTION_TABSUPPORT.equals(hGetCdAction())) return super.xExecute();
    String vParam = hGetParam();
    int vOffset = vParam.indexOf('/');
    // The workspace code is the text before the first slash. For example, "w1/sp/item" gives "w1".
    // If there is no slash, or the slash is at index 0, the whole parameter is used.
    String vWsp = vOffset > 0 ? vParam.substring(0, vOffset) : vParam;
    fWorkspace = ((WServiceTabPresc)fService).hGetRepository(this).hGetWorkspace(vWsp, false);
    if(fWorkspace == null) throw HLogMgr.hNewException("Le workspace '"+vWsp+"' est inconnu.");
    // The item path keeps its leading slash: "w1/sp/item" gives "/sp/item".
    HItemDef vItem = fWorkspace.hGetItemDef(vParam.substring(vOffset), null);
    if(vItem == null) throw HLogMgr.hNewException("L'item '"+vParam+"' est inconnu.");
    // The support instance is looked up for this item and the optional sub-instance URI from the
    // request.
    fSupport = ((WInstancesMgrBdp)hGetUnivers().hGetInstancesMgr()).hGetInstanceDefDataInItem(fWorkspace, vItem, fUriSubInst, false);
    // This empty HInfoGen is kept when the support has no generation module.
    fInfoGen = new HSDialogTabPresc.HInfoGen();
    IHModuleGenPresc vModule = fSupport.hGetModuleGenPresc();
    if(vModule != null) {
      // If the item URI is "/sp/item" and the module code is "gen", this gives "/sp/item/gen". It
      // is passed as is and also prefixed with "/w1" for workspace "w1".
      String vUriGen = vItem.getUri() + "/" + vModule.hGetCodeModule();
      fInfoGen = HSDialogTabPresc.hGetInfoGen(fWorkspace, vModule, vUriGen, "/" + vWsp + vUriGen, hGetUnivers());
    }
    return this;
  }
}
