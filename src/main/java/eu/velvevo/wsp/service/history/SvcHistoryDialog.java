/*
 * Runs the workspace history and trash dialog. One request names an action, and xExecuteDialog
 * resolves the workspace from the dialog parameter, checks the matching permission when enhanced
 * security is on, then lists, restores or permanently deletes source nodes. Parameters arrive
 * through the setters before execution. Results are left in fields that SvcHistorySender reads
 * afterwards through the getters. Security errors propagate to the caller; any other failure is
 * logged and stored in fError instead of being thrown, and the sender checks it before writing
 * anything.
 */
package eu.velvevo.wsp.service.history;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.SrcFeatureCollections;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.wsp.src.search.exp.NodesInTrash;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SvcHistoryDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_ListTrashedNodes   = "ListTrashedNodes";
  @SafeCdAction
  public static final String CDACTION_ListHistoryNodes   = "ListHistoryNodes";
  public static final String CDACTION_RestoreTrashed     = "RestoreTrashed";
  public static final String CDACTION_RestoreFromHistory = "RestoreFromHistory";
  public static final String CDACTION_DeletePermanently = "DeletePermanently";
  public static final String CDACTION_DeletePermanentlyAll = "DeletePermanentlyAll";

  /**
   * Exposed to activity logging as refUriLive. The value /~air makes ListTrashedNodes list the
   * trash collection of the workspace root instead of the trashed nodes of one live node.
   */
  @ActLogField (value = "refUriLive")
  // Contiendra le parametre cré via getParamsInitializer
  protected String               fParamRefUriLive = null;
  /**
   * refUri of the archived version that RestoreFromHistory looks up under the live node.
   */
  @ActLogField (value = "refUriHist")
  protected String               fParamRefUriHist = null;
  /**
   * RestoreTrashed treats these entries as refUris, while both delete actions pass them to
   * findNodeByUri as source URIs. DeletePermanentlyAll replaces a null or empty list with a single
   * empty URI, the workspace root.
   */
  @ActLogField (value = "refUris")
  protected List<String>         fParamSrcUris;

  /**
   * Results left for the sender; which ones are set depends on the action, e.g. fSrcNodeRestored
   * is set only by RestoreFromHistory.
   */
  protected IHWorkspace          fWorkspace       = null;
  protected ISrcNode             fSrcNodeLive     = null;
  protected ISrcNode             fSrcNodeRestored = null;
  protected List<ISrcNode> fSrcNodes        = null;

  /**
   * Non-null after any non-security failure; the sender then answers with an error 500 and nothing
   * else.
   */
  protected ILogMsg              fError           = null;

  public SvcHistoryDialog(IService pService) {
    super(pService);
  }

  /**
   * Used when the request names no action, so a bare call lists trashed nodes.
   */
  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListTrashedNodes;
  }

  public void setParamSrcUris(List<String> pParamSrcUris) {
    this.fParamSrcUris = pParamSrcUris;
  }

  /**
   * Charge la valeur du paramètre refUri
   *
   * @param pRefUri la refUri du scSrcNode live
   */
  public void setParamRefUriLive(String pRefUri) {
    this.fParamRefUriLive = pRefUri;
  }

  /**
   * Charge la refUri du node à restaurer
   *
   * @param pRefUriHist la refUri du scSrcNode archivé
   */
  public void setParamRefUriHist(String pRefUriHist) {
    this.fParamRefUriHist = pRefUriHist;
  }

  /**
   * Uses the initializer declared in the exec frame when there is one, otherwise falls back to the
   * shared SvcHistoryReader instance.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcHistoryReader.SINGLETON;
  }

  /**
   * Same fallback on the result side: without a declared sender, the shared SvcHistorySender
   * instance writes the HTTP response.
   */
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcHistorySender.SINGLETON;
  }

  /**
   * Dispatches on the action code. Each branch first resolves the workspace whose code is the
   * dialog parameter, failing with an unknown-workspace error when getWsp returns null.
   * Unrecognised actions go to the superclass. Otherwise the method returns this dialog, so the
   * fields set here reach the sender.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_ListTrashedNodes.equals(vCdAction)) {
      try {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);

        if (fWorkspace == null) {
          throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        }

        // Listing the trash is checked against the workspace with a null node, because no target
        // node has been resolved yet at this point.
        if (ScSecurity.isEnhancedSecurity()) {
          fWorkspace.checkPermission(SvcHistory_Perms.ListTrashedNodes, null);
        }

        // For /~air, every item scanned from the air~trash collection of the root node is cast to
        // ISrcNode. A null iterator still yields an empty list, so the sender receives a non-null
        // list.
        if (fParamRefUriLive.equals("/~air")) {
          fSrcNodeLive = fWorkspace.findNodeByUri(""); // RootNode
          Iterator<ISrcContent> vIt2 = SrcFeatureCollections.scanCollection(fSrcNodeLive, "air~trash");
          if (vIt2 != null) {
            fSrcNodes = new ArrayList<>();
            while (vIt2.hasNext()) {
              fSrcNodes.add((ISrcNode)vIt2.next());
            }
          } else {
            fSrcNodes = new ArrayList<>();
          }
        } else {
          // Otherwise the refUri is resolved from the root node, and only the trashed nodes of
          // that live node are listed.
          fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUriLive);
          fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);
        }

      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get trahsNodes for refUri : " + fParamRefUriLive);
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_ListHistoryNodes.equals(vCdAction)) {
      try {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if (fWorkspace == null) {
          throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        }
        // The live node is resolved before the permission check because ListHistoryNodes is
        // checked against that node.
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUriLive);

        if (ScSecurity.isEnhancedSecurity()) {
          fWorkspace.checkPermission(SvcHistory_Perms.ListHistoryNodes, fSrcNodeLive);
        }

        fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);

      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get historyNodes for refUri : " + fParamRefUriLive);
        fError = LogMgr.getMessage(e);
      }

    } else if (CDACTION_RestoreTrashed.equals(vCdAction)) {
      try {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if (fWorkspace == null) {
          throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        }

        // The activity is logged once, before the loop, with the whole dialog as argument, so it
        // is recorded even if a later node fails.
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, new Object[] {this});

        // Each refUri is resolved and checked on its own. An exception on one node stops the loop,
        // leaving earlier nodes restored and later ones untouched.
        for (String vUri : fParamSrcUris) {
          ISrcNode vTrashedNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), vUri);

          if (ScSecurity.isEnhancedSecurity()) {
            fWorkspace.checkPermission(SvcHistory_Perms.RestoreFromTrash, vTrashedNode);
          }

          SrcFeatureHistory.restoreNode(vTrashedNode);
        }
      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to restore from trash. refUri : " + fParamRefUriHist);
        fError = LogMgr.getMessage(e);
      }

    } else if (CDACTION_RestoreFromHistory.equals(vCdAction)) {
      try {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if (fWorkspace == null) {
          throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        }
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUriLive);

        if (ScSecurity.isEnhancedSecurity()) {
          fWorkspace.checkPermission(SvcHistory_Perms.RestoreFromHistory, fSrcNodeLive);
        }

        // After the restore, the history list is read again so the response reflects the state
        // that follows it.
        ISrcNode vHistoryNode = SrcFeatureHistory.getHistoryNode(fSrcNodeLive, fParamRefUriHist);
        fSrcNodeRestored = SrcFeatureHistory.restoreNode(vHistoryNode);
        fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);
      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to restore from history. refUri : " + fParamRefUriHist);
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_DeletePermanently.equals(vCdAction)) {
      try {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if (fWorkspace == null) {
          throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        }

        getUniverse().logActivity(ACTLOGTYPE_svcDialog, new Object[] {this});

        for (String vUri : fParamSrcUris) {
          // Unlike RestoreTrashed, these are source URIs resolved with findNodeByUri, not refUris.
          ISrcNode vNode = fWorkspace.findNodeByUri(vUri);

          if (ScSecurity.isEnhancedSecurity()) {
            // Under enhanced security the required permission depends on where the node lives: a
            // trash URI needs DeletePermanentlyFromTrash, another history-or-trash URI needs
            // DeletePermanentlyFromHistory, and any other node is skipped without error.
            if (WspSrcUtil.isTrashUri(vNode.getSrcUri())) {
              fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromTrash, vNode);
            } else if (WspSrcUtil.isHistoryOrTrashUri(vNode.getSrcUri())) {
              fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromHistory, vNode);
            } else {
              continue;
            }
          }
          SrcFeatureHistory.deletePermanentlyNode(vNode);
        }

      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to delete permanently. refUris : " + fParamSrcUris);
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_DeletePermanentlyAll.equals(vCdAction)) {
      try {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if (fWorkspace == null) {
          throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        }

        // With no URIs the whole workspace is swept, starting from the root node that the empty
        // URI resolves to.
        if (fParamSrcUris == null || fParamSrcUris.isEmpty()) {
          fParamSrcUris = Collections.<String>singletonList("");
        }

        getUniverse().logActivity(ACTLOGTYPE_svcDialog, new Object[] {this});

        for (String vUri : fParamSrcUris) {
          ISrcNode vNode = fWorkspace.findNodeByUri(vUri);

          // A history node is deleted as a whole. Anything else must pass the trash permission,
          // then is either deleted whole if it is itself in the trash, or searched for trash nodes
          // below it.
          if (WspSrcUtil.isHistoryUri(vNode.getSrcUri())) {
            if (ScSecurity.isEnhancedSecurity()) {
              fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromHistory, vNode);
            }
            SrcFeatureHistory.deletePermanentlyNode(vNode);
          } else {
            if (ScSecurity.isEnhancedSecurity()) {
              fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromTrash, vNode);
            }

            if (WspSrcUtil.isTrashUri(vNode.getSrcUri())) {
              // On le supprime entièrement
              SrcFeatureHistory.deletePermanentlyNode(vNode);
            } else {
              // Rechercher les noeuds restés dans la corbeille
              NodesInTrash vExp = new NodesInTrash();
              // The search starts at the node's own source URI and is compiled against the
              // workspace root. Each hit is tested again with isTrashUri before deletion, so only
              // trash nodes are removed.
              vExp.setStartPath(vNode.getSrcUri());
              RequestEditable vReq = new RequestEditable();
              vReq.setMainExpression(vExp);

              ISearchRequestCompiled fRequest = SrcFeatureSearch.compileRequest(vReq, fWorkspace.findNodeByUri(""));
              ISearchContext vContext = fRequest.newContext();
              Iterator<ISearchResultRow> vResults = fRequest.execute(vContext);
              while (vResults.hasNext()) {
                ISrcNode vNodeInTrash = vResults.next().getSrcNode();
                if (WspSrcUtil.isTrashUri(vNodeInTrash.getSrcUri())) {
                  SrcFeatureHistory.deletePermanentlyNode(vNodeInTrash);
                }
              }
            }
          }
        }

      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to delete permanently all. refUris : " + fParamSrcUris);
        fError = LogMgr.getMessage(e);
      }
    } else {

      // Actions not handled here, such as those of the base dialog, are delegated unchanged.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  public ISrcNode getSrcNodeLive() {
    return this.fSrcNodeLive;
  }

  public ISrcNode getSrcNodeRestored() {
    return this.fSrcNodeRestored;
  }

  public List<ISrcNode> getSrcNodes() {
    return this.fSrcNodes;
  }

  public ILogMsg getError() {
    return this.fError;
  }

}
