/*
 * Looks up the workspace and item type named by the dialog parameter and keeps them for the result
 * page. For the TabItemType action, xExecute reads the workspace, space and code from the
 * parameter URI through HQCode. It gets the repository from the owning WServiceTabItemType and
 * throws as soon as either lookup returns null.
 */
package com.velvevo.m.bdp.service.tabitemtype;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Onglet d'un type d'item d'un atelier : param = &lt;atelier&gt;/&lt;espace&gt;/&lt;code du type
 * d'item&gt;. La page résultat (HTabItemType) décrit l'état de compilation du type et ses problèmes.
 */
public class HSDialogTabItemType extends HSDialog {

  public static final String CDACTION_TABITEMTYPE = "TabItemType";

  public static String sPageResultat = "/serv/tabitemtype.jsp";

  /**
   * Both stay null until xExecute runs for the TabItemType action. The workspace is set first, so
   * a missing item type leaves it set.
   */
  protected IHWorkspace fWorkspace = null;
  protected IHItemType fItemType = null;

  public HSDialogTabItemType(WServiceTabItemType pService) {
    super(pService);
  }

  @Override
  public Object hGetPageResultat() {
    return sPageResultat;
  }

  public final IHWorkspace hGetWorkspace() {
    return fWorkspace;
  }

  public final IHItemType hGetItemType() {
    return fItemType;
  }

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_TABITEMTYPE;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    // Other action codes go to the base dialog, and both fields stay as they were.
    if (!CDACTION_TABITEMTYPE.equals(hGetCdAction())) return super.xExecute();
    String vUri = hGetParam();
    String vWsp = HQCode.hGetWspCdFromUri(vUri);
    fWorkspace = ((WServiceTabItemType) fService).hGetRepository(this).hGetWorkspace(vWsp, true);
    if (fWorkspace == null) throw HLogMgr.hNewException("Le workspace '" + vWsp + "' est inconnu.");
    String vSpace = HQCode.hGetSpaceFromUri(vUri);
    String vCode = HQCode.hGetCodeFromUri(vUri);
    // The item type is looked up inside the workspace just found, by space and code, both taken
    // from the same URI.
    fItemType = fWorkspace.hGetItemType(vSpace, vCode);
    if (fItemType == null) throw HLogMgr.hNewException("Le type d'item '" + vUri + "' est inconnu.");
    return this;
  }
}
