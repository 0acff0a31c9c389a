package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextBdp;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import java.io.InputStream;

/**
 * Ressource d'un item ("/a/b.x/r") : un fichier ou un dossier sous le dossier d'un item multi
 * ressources. Elle partage le cache de son item : sa définition, son type et son status sont ceux de
 * l'item, et l'écrire enregistre l'item avec cette ressource.
 */
public class WspSrcNodeRes extends WspSrcNodeItem {

  public WspSrcNodeRes(ISrcNode pSubNode, XItemCacheData pItemCache) {
    super(pSubNode, pItemCache);
  }

  @Override
  public WspNodeType getWspNodeType() {
    return WspNodeType.resource;
  }

  /**
   * L'uri de la ressource relative à son item ("/r").
   */
  @Override
  protected String xGetUriRes() {
    // This requires the resource uri to start with the item uri. For example, item "/a/b.x" and
    // resource "/a/b.x/r" give "/r".
    return getSrcUri().substring(fItemCacheData.getItemCache().getUri().length());
  }

  /**
   * Dates and content come from the resource's own file, not from the item's shared cache.
   */
  @Override
  public long getLastModif() throws Exception {
    return getSubSrcNode().getLastModif();
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    return getSubSrcNode().getLastModifWithChildren();
  }

  @Override
  public InputStream newInputStream(boolean pAllowSnapshot) throws Exception {
    return getSubSrcNode().newInputStream(pAllowSnapshot);
  }

  /**
   * La ressource est supprimée de son item, qui est ensuite rechargé.
   */
  @Override
  public boolean removeSrc() throws Exception {
    boolean vOk = getSubSrcNode().removeSrc();
    // The item is reloaded only if removal succeeded, so its cache stops listing the resource.
    if (vOk) fItemCacheData.getItemCache().reloadAfterUpdate(ContextBdp.getThreadClientInt());
    return vOk;
  }

  @Override
  public void copyFrom(ISrcNode pSrc) throws Exception {
    SrcFeatureCopyMove.defaultCopy(pSrc, this);
  }

  @Override
  public void moveFrom(ISrcNode pSrc) throws Exception {
    SrcFeatureCopyMove.defaultMove(pSrc, this);
  }

  @Override
  public String toString() {
    return "<wspSrcNodeRes uri='" + getSrcUri() + "'/>";
  }
}
