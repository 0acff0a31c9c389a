/*
 * Runs a draft Commit or Revert over workspace nodes, or hands any other action to the base
 * dialog. For both actions, findSrcs first resolves the workspace from the dialog parameter and
 * the target nodes from fParamRefUris. Each node is then passed, with an optional filter built
 * from the workspace's extension-point list, to revertDraft or commitDraft, which recurse into
 * children. An exception raised while processing a node is stored in fError, readable through
 * getError, and stops the loop. getParamsInitializer and getDialogResult fall back to SvcDrfReader
 * and SvcDrfSender when the frame declares nothing.
 */
package eu.velvevo.wsp.service.drf;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SvcDrfDialog extends SvcDialogBase {
  /**
   * null means findSrcs resolves no nodes, so nothing is processed; an empty list targets the node
   * vRootWsp itself.
   */
  protected List<String> fParamRefUris = null;

  /**
   * Set by findSrcs; used only for permission checks, while filters and hooks come from each
   * node's own workspace aspect.
   */
  protected IHWorkspace fWorkspace = null;
  protected List<ISrcNode> fSrcNodes = null;
  /**
   * Holds the error that ended the run; stays null when every node succeeded.
   */
  protected ILogMsg fError = null;

  public SvcDrfDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return null;
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame takes precedence over the shared SvcDrfReader.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcDrfReader.SINGLETON;
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcDrfSender.SINGLETON;
  }

  public final static String CDACTION_Revert = "Revert";
  public final static String CDACTION_Commit = "Commit";

  @SuppressWarnings("unchecked")
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_Revert.equals(vCdAction)) {
      findSrcs();
      if (fSrcNodes != null) {
        for (ISrcNode vSrcNode : fSrcNodes) {
          // The check sits outside the try block, so anything it throws leaves xExecuteDialog
          // instead of being stored in fError.
          if (ScSecurity.isEnhancedSecurity())
            fWorkspace.checkPermission(SvcDrf_Perms.Revert, vSrcNode);
          try {
            IHWorkspace vWsp = (IHWorkspace) vSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
            IPredicate<ISrcNode> vPredicate = null;
            ExtPoints vExtPoints = vWsp.getExtPoints();
            if (vExtPoints != null) {
              // No registered predicate gives a null filter, which accepts every node; one is used
              // as is; several are combined with PredicateOr, so with predicates A and B a node
              // passes when either accepts it.
              List<IPredicate<ISrcNode>> vWiteList = (List<IPredicate<ISrcNode>>) vExtPoints.getList(SvcDrf.EXTPOINTSLIST_WSP_DRF_REVERT_FILTER);
              if (vWiteList != null && !vWiteList.isEmpty()) {
                if (vWiteList.size() == 1) {
                  vPredicate = vWiteList.get(0);
                }
                else {
                  vPredicate = new PredicateUtils.PredicateOr<>(vWiteList);
                }
              }
            }
            revertDraft(vSrcNode, vPredicate);
          }
          catch (Exception e) {
            // Earlier nodes in the list stay reverted, and later ones are not touched.
            fError = LogMgr.getMessage(e);
            return vResult;
          }
        }
      }
    }
    else if (CDACTION_Commit.equals(vCdAction)) {
      findSrcs();
      if (fSrcNodes != null) {
        for (ISrcNode vSrcNode : fSrcNodes) {
          if (ScSecurity.isEnhancedSecurity())
            fWorkspace.checkPermission(SvcDrf_Perms.Commit, vSrcNode);
          try {
            // Nodes with a conflict URI are never committed, here or among children in
            // commitDraft.
            if (!WspSrcUtil.isConflictUri(vSrcNode.getSrcUri())) {
              IHWorkspace vWsp = (IHWorkspace) vSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
              IPredicate<ISrcNode> vPredicate = null;
              ExtPoints vExtPoints = vWsp.getExtPoints();
              if (vExtPoints != null) {
                List<IPredicate<ISrcNode>> vWiteList = (List<IPredicate<ISrcNode>>) vExtPoints.getList(SvcDrf.EXTPOINTSLIST_WSP_DRF_COMMIT_FILTER);
                if (vWiteList != null && !vWiteList.isEmpty()) {
                  if (vWiteList.size() == 1) {
                    vPredicate = vWiteList.get(0);
                  }
                  else {
                    vPredicate = new PredicateUtils.PredicateOr<>(vWiteList);
                  }
                }
              }
              commitDraft(vSrcNode, vPredicate);
            }
          }
          catch (Exception e) {
            fError = LogMgr.getMessage(e);
            return vResult;
          }
        }
      }
    }
    else {
      // Actions other than Revert and Commit keep the base dialog behaviour.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected void revertDraft(ISrcNode pSrcNode, IPredicate<ISrcNode> pWhitePredicate) throws Exception {
    // The filter is checked before recursion, so a rejected node skips its whole subtree.
    if (pWhitePredicate != null && !pWhitePredicate.match(pSrcNode))
      return;
    IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(pSrcNode.getSrcUri());
    // Only space and wsp nodes have their children walked.
    if (vType == IWspSrc.WspNodeType.space || vType == IWspSrc.WspNodeType.wsp) {
      // Content status 2: the folder itself is a draft, so its children are reverted first.
      if (pSrcNode.getContentStatus() == 2) {
        try {
          // Children are reverted before the folder itself, depth first, so a child failure leaves
          // the folder's own draft untouched.
          List<ISrcNode> vChildren = pSrcNode.listChildrenNodes(new ArrayList<ISrcNode>());
          for (ISrcNode vChild : vChildren) {
            revertDraft(vChild, pWhitePredicate);
          }
        }
        catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Fail to revert draft when listing children of : " + pSrcNode.getSrcUri());
        }
      }
    }
    try {
      // Update hooks run only when the feature reports that a draft was actually reverted, and
      // only for workspaces exposing the internal interface.
      if (SrcFeatureDrf.revertDraft(pSrcNode)) {
        IHWorkspace vWsp = (IHWorkspace) pSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
        if ((vWsp instanceof IHWorkspace.IWorkspaceInternal)) {
          List<IUpdateItemHook> vHooks = (List<IUpdateItemHook>) (List) ((IHWorkspace.IWorkspaceInternal) vWsp).getHooks(IUpdateItemHook.class);
          if (vHooks != null) {
            // Without an item aspect, the hooks are not called.
            IItem vItem = (IItem) pSrcNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
            if (vItem != null) {
              for (IUpdateItemHook vHook : vHooks) {
                vHook.onBeforeUpdateItem(vItem, IUpdateItemHook.UpdateOrigin.contentUpdate);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to revert draft override for refUri : " + pSrcNode.getSrcUri());
    }
  }

  protected void commitDraft(ISrcNode pSrcNode, IPredicate<ISrcNode> pWhitePredicate) {
    if (pWhitePredicate != null && !pWhitePredicate.match(pSrcNode))
      return;
    try {
      // Unlike revert, commit handles the parent before its children, and children are visited
      // whatever the parent's content status.
      SrcFeatureDrf.commitDraft(pSrcNode);
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to commit draft for refUri : " + pSrcNode.getSrcUri());
    }
    try {
      IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(pSrcNode.getSrcUri());
      if (vType == IWspSrc.WspNodeType.space || vType == IWspSrc.WspNodeType.wsp) {
        List<ISrcNode> vChildren = pSrcNode.listChildrenNodes(new ArrayList<ISrcNode>());
        if (vChildren != null) {
          for (ISrcNode vChild : vChildren) {
            if (!(WspSrcUtil.isConflictUri(vChild.getSrcUri())))
              commitDraft(vChild, pWhitePredicate);
          }
        }
      }
    }
    catch (Exception e) {
      // Failures from recursive child commits also land here, so an error is wrapped once more at
      // each ancestor level.
      throw LogMgr.wrapMessage(e, "Fail to commit draft when listing children of : " + pSrcNode.getSrcUri());
    }
  }

  /**
   * null when no refUris were given or the workspace could not be resolved.
   */
  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  /**
   * Reports failures only through fError, leaving fSrcNodes null when the workspace lookup fails.
   */
  protected void findSrcs() {
    try {
      // The dialog parameter names the workspace to open.
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(this.getParam(), true);
    }
    catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get workspace : " + this.getParam());
      fError = LogMgr.getMessage(e);
      return;
    }
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + this.getParam() + "' unknown.");
      return;
    }
    if (fParamRefUris != null) {
      try {
        ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
        // Each refUri is resolved against vRootWsp through the ids feature, in the order given.
        fSrcNodes = new ArrayList<>(fParamRefUris.size());
        if (fParamRefUris.isEmpty()) {
          fSrcNodes.add(vRootWsp);
        }
        else {
          for (String vRefUri : fParamRefUris) {
            fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
          }
        }
      }
      catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
      }
    }
  }
}
