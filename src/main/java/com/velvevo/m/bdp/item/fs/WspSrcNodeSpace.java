package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import java.util.List;

/**
 * Espace (dossier) d'un workspace : une uri sans '.' ("/a/b"). Ses enfants sont des noeuds du
 * workspace (espaces, items), résolus par {@link WspSrcUtil#findWspNodeByUri(HWorkspaceFs, String)}.
 */
public class WspSrcNodeSpace extends SrcNodeWrapper implements IWspSrc, ISrcServer, ICopyMoveAspect, IFindNodeByIdAspect, IFindUriByIdAspect, IFindContentByIdAspect {

  protected HWorkspaceFs fWsp;

  public WspSrcNodeSpace(HWorkspaceFs pWsp, ISrcNode pSubNode) {
    super(pSubNode);
    fWsp = pWsp;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pAspect) throws Exception {
    if (pAspect == WSPSRC_ASPECT_TYPE) return this;
    if (pAspect == ISrcServer.TYPE) return this;
    if (pAspect == WORKSPACE_ASPECT_TYPE) return fWsp;
    if (pAspect == ISearchAspect.TYPE) return fWsp;
    if (pAspect == ICopyMoveAspect.TYPE) return this;
    if (pAspect == IFindNodeByIdAspect.TYPE) return this;
    if (pAspect == IFindUriByIdAspect.TYPE) return this;
    if (pAspect == IFindContentByIdAspect.TYPE) return this;
    // La corbeille des items de ce noeud (voir WspSrcNodeHist)
    if (pAspect == ITrashedNodesAspect.TYPE) return this;
    return super.getAspectForThis(pAspect);
  }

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

  /**
   * Copie structurée d'un espace : l'espace est créé s'il n'existe pas et chaque enfant de pFrom est
   * copié sur l'enfant de même nom, par le noeud du workspace qui le reçoit (un item copie par le
   * module de renommage de son type).
   */
  public void copySpaceFrom(ISrcNode pFrom) throws Exception {
    // copyFrom and moveFrom both go through this default behaviour.
    copySpaceFrom(pFrom, SrcFeatureCopyMove.ITEB_MERGE);
  }

  public void copySpaceFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public void copyFrom(ISrcNode pFrom) throws Exception {
    copySpaceFrom(pFrom);
  }

  @Override
  public void moveFrom(ISrcNode pFrom) throws Exception {
    // A move is a copy followed by removal of the source. If the copy throws, the source stays; if
    // the removal fails, both copies remain.
    copySpaceFrom(pFrom);
    pFrom.removeSrc();
  }

  /** Les items de l'espace sont d'abord mis dans la corbeille. */
  @Override
  public boolean removeSrc() throws Exception {
    // Items are trashed before the space is removed, while their content still exists to copy. If
    // keeping throws, the space is not removed.
    WspSrcNodeHist.keepTrashedItems(fWsp, getSubSrcNode());
    return super.removeSrc();
  }

  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    // The space's own uri limits the result to the trash under this space.
    return WspSrcNodeHist.getTrashedNodes(fWsp, getSrcUri());
  }

  @Override
  public ISrcNode getTrashedNode(String pTrashedName) throws Exception {
    // Only trash uris are accepted; a history uri or a bare name gives null.
    return pTrashedName.startsWith(WspSrcUtil.TRASH_URI_PREFIX) ? WspSrcNodeHist.findNode(fWsp, pTrashedName) : null;
  }

  @Override
  public WspNodeType getWspNodeType() {
    return WspNodeType.space;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public String toString() {
    return "<wspSrcNodeSpace uri='" + getSrcUri() + "'/>";
  }
}
