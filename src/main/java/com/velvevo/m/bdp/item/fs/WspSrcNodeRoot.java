/*
 * Root node of a workspace: it wraps the workspace's source root and answers for the whole
 * workspace. Children of the wrapped node, and every lookup by uri or id, are resolved through
 * WspSrcUtil against the shared workspace, so each node reached from here is a workspace node
 * rather than a raw source node. Aspect requests return this node, the workspace, its definition,
 * its extension points or a roles specifier. Task scanning and the trash are delegated to
 * WspSrcTask and WspSrcNodeHist.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.wsp.provider.IReposSrcNode;

import java.util.List;
import java.util.Iterator;

/**
 * Noeud racine d'un workspace (uri ""). Il enveloppe la racine des sources du workspace ; tout noeud
 * atteint à partir de lui est un noeud du workspace (espace, item ou ressource), résolu par
 * {@link WspSrcUtil#findWspNodeByUri(HWorkspaceFs, String)}.
 */
public class WspSrcNodeRoot extends SrcNodeWrapper implements IWspSrc, ISrcServer, IFindNodeByIdAspect, IFindUriByIdAspect, IFindContentByIdAspect, ISrcTaskHandler {

  /**
   * The workspace that every lookup, aspect answer and task scan of this node goes through; the
   * constructor sets it.
   */
  protected HWorkspaceFs fWsp;

  public WspSrcNodeRoot(HWorkspaceFs pWsp, ISrcNode pSubNode) {
    super(pSubNode);
    fWsp = pWsp;
  }

  /**
   * Aspect definitions are compared by identity, and any aspect not matched here falls through to
   * the wrapper's own handling.
   */
  @Override
  protected Object getAspectForThis(ISrcAspectDef pAspect) throws Exception {
    if (pAspect == WSPSRC_ASPECT_TYPE) return this;
    if (pAspect == ISrcServer.TYPE) return this;
    if (pAspect == WORKSPACE_ASPECT_TYPE) return fWsp;
    if (pAspect == ISearchAspect.TYPE) return fWsp;
    if (pAspect == IFindNodeByIdAspect.TYPE) return this;
    if (pAspect == IFindUriByIdAspect.TYPE) return this;
    if (pAspect == IFindContentByIdAspect.TYPE) return this;
    // A new roles specifier is built on each call, rooted at the empty uri, so both role aspects
    // start from the top of the workspace.
    if (pAspect == SrcFeatureRoles.ROLESSPECIFIER_ASPECT || pAspect == SrcFeatureRoles.USERROLES_ASPECT) return new WspRolesSpecifier(fWsp, "");
    if (pAspect == SrcFeatureRoles.EXTPOINTS_ASPECT) return fWsp.getExtPoints();
    if (pAspect == ISrcTaskHandler.TYPE) return this;
    if (pAspect == IReposSrcNode.WSPDEF_TYPE) return fWsp.getWspDefinition();
    // La corbeille des items de ce noeud (voir WspSrcNodeHist)
    if (pAspect == ITrashedNodesAspect.TYPE) return this;
    return super.getAspectForThis(pAspect);
  }

  /**
   * A child of the wrapped node is not wrapped as is: its uri is resolved again, so it becomes the
   * space, item or resource node that the uri designates.
   */
  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSrcNode) throws Exception {
    return WspSrcUtil.findWspNodeByUri(fWsp, pSubSrcNode.getSrcUri());
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return WspSrcUtil.findWspNodeByUri(fWsp, pUri);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return WspSrcUtil.findWspNodeByUri(fWsp, pUri);
  }

  @Override
  public ISrcNode findNodeById(String pId) throws Exception {
    return WspSrcUtil.findWspNodeById(fWsp, pId);
  }

  @Override
  public String findUriById(String pId) throws Exception {
    return WspSrcUtil.findUriById(fWsp, pId);
  }

  @Override
  public ISrcContent findContentById(String pId) throws Exception {
    return WspSrcUtil.findWspNodeById(fWsp, pId);
  }

  /** Les tâches des items du workspace (voir {@link WspSrcTask#scanTasks(HWorkspaceFs, Object...)}). */
  @Override
  public Iterator<ISrcTask> scanTasks(Object... pOptions) throws Exception {
    return WspSrcTask.scanTasks(fWsp, pOptions);
  }

  /**
   * Counting walks a full scan. scanTasks first loads all items if the workspace has not loaded
   * them yet, then builds the whole task list, so counting costs as much as scanning.
   */
  @Override
  public int countTasks(Object... pOptions) throws Exception {
    int vCount = 0;
    for (Iterator<ISrcTask> vIt = scanTasks(pOptions); vIt.hasNext(); vIt.next()) vCount++;
    return vCount;
  }

  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    return WspSrcNodeHist.getTrashedNodes(fWsp, getSrcUri());
  }

  @Override
  public ISrcNode getTrashedNode(String pTrashedName) throws Exception {
    // Only names beginning with the trash prefix are looked up in the history; any other name
    // yields null.
    return pTrashedName.startsWith(WspSrcUtil.TRASH_URI_PREFIX) ? WspSrcNodeHist.findNode(fWsp, pTrashedName) : null;
  }

  @Override
  public WspNodeType getWspNodeType() {
    return WspNodeType.wsp;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public String toString() {
    return "<wspSrcNodeRoot wsp='" + fWsp.hGetCodeWorkspace() + "'/>";
  }
}
