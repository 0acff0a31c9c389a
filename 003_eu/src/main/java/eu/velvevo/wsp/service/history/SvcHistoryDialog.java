package eu.velvevo.wsp.service.history;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.List;

/**
 * Corbeille d'un noeud du wsp dont le code est le paramètre (param) ; le noeud est désigné par sa
 * refUri (refUriLive).
 * <ul>
 * <li>ListTrashedNodes (par défaut) : le noeud et ses versions supprimées ;</li>
 * <li>RestoreFromTrash : restaure la version supprimée désignée par refUriHist, puis liste.</li>
 * </ul>
 * Une erreur est gardée (getError()) et rendue par le sender.
 */
public class SvcHistoryDialog extends HSDialog {

  public static final String CDACTION_LISTTRASHEDNODES = "ListTrashedNodes";
  public static final String CDACTION_RESTOREFROMTRASH = "RestoreFromTrash";

  public static String sSvcHistoryReader = "SvcHistoryReader";
  public static String sSvcHistorySender = "SvcHistorySender";

  protected String fRefUriLive = null;
  protected String fRefUriHist = null;

  protected ISrcNode fSrcNodeLive = null;
  protected ISrcNode fSrcNodeRestored = null;
  protected List<ISrcNode> fSrcNodes = null;
  protected ILogMsg fError = null;

  public SvcHistoryDialog(SvcHistory pService) {
    super(pService);
  }

  public void setRefUriLive(String pRefUriLive) {
    fRefUriLive = pRefUriLive;
  }

  public void setRefUriHist(String pRefUriHist) {
    fRefUriHist = pRefUriHist;
  }

  public ISrcNode getSrcNodeLive() {
    return fSrcNodeLive;
  }

  public ISrcNode getSrcNodeRestored() {
    return fSrcNodeRestored;
  }

  /** Les versions supprimées du noeud. */
  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcHistoryReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcHistorySender;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_LISTTRASHEDNODES;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    String vCdAction = hGetCdAction();
    if (!CDACTION_LISTTRASHEDNODES.equals(vCdAction) && !CDACTION_RESTOREFROMTRASH.equals(vCdAction)) return super.xExecute();
    try {
      String vWspCode = hGetParam();
      IHWorkspace vWsp = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
      if (vWsp == null) throw LogMgr.newException("Workspace '%s' unknown.", vWspCode);
      fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), fRefUriLive);
      if (CDACTION_RESTOREFROMTRASH.equals(vCdAction)) {
        ISrcNode vTrashed = SrcFeatureHistory.getTrashedNode(fSrcNodeLive, fRefUriHist);
        if (vTrashed == null) throw LogMgr.newException("No trashed node '%s' for '%s'.", fRefUriHist, fRefUriLive);
        fSrcNodeRestored = SrcFeatureHistory.restoreNode(vTrashed);
      }
      fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get trashed nodes for refUri : " + fRefUriLive);
      fError = LogMgr.getMessage(e);
    }
    return this;
  }
}
