/*
 * Finds items outside a start folder that reference items inside it. search resolves the start
 * path and walks the subtree below it with SrcIteratorNode. For each plain item found, it calls
 * xAddLinks, which scans that item's incoming pointers and keeps only referrers outside the start
 * path. Results go into a set ordered by COMPARATOR_RESULTROW, which also merges a referrer
 * reached from several items; the start node itself is never added as a row.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.WspSrcNodeSpace;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Retrouve les items situés hors du dossier de départ qui référencent les items de ce dossier.
 */
public class LinkParentsOutOfFolderExecExp extends ExecutableExpBase {

  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;
  
  public LinkParentsOutOfFolderExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LinkParentsOutOfFolderExecExp init(LinkParentsOutOfFolder pExp, ISearchExecutor.IMakeExecutableExpContext pContext) throws Exception {
    this.fStartPath = pExp.getStartPath();
    return this;
  }
  
  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(final ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    SortedSet<ISearchResultRow.ISearchResultRowInternal> zResults = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW);
    String zStartPath = this.fStartPath.evaluate(pSearchContext).toString();
    ISrcServer zSrcFrom = pSearchContext.getSrcFrom();
    boolean zIsWsp = zSrcFrom instanceof IWspSrc;
    IWspSrc zSrcStart = zSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE).findNodeByUri(zStartPath);
    SrcIteratorNode zWalker = new SrcIteratorNode(zSrcStart);
    // The first node the walker returns is the start node itself.
    ISrcNode zNode = zWalker.nextNode(); // on est à la racine.
    while(zNode != null) {
      // These are exact class comparisons: a space is descended into, and a node whose class is
      // exactly WspSrcNodeItem is processed with its descendants skipped. Any other class,
      // subclasses included, is skipped together with its subtree.
      if(zNode.getClass() == WspSrcNodeSpace.class ) {
        zNode = zWalker.nextNode();
        continue;
      } else if(zNode.getClass() == WspSrcNodeItem.class) {
        this.xAddLinks(zResults, (WspSrcNodeItem)zNode, zIsWsp, pSearchContext, zStartPath);
        zNode = zWalker.nextSiblingOrUncle();
      } else {
        zNode = zWalker.nextSiblingOrUncle();
      }
      
    }
    
    // When the start path names a plain item, its referrers are examined here too; rows already
    // produced by the walk are absorbed by the set.
    if(zSrcStart instanceof WspSrcNodeItem && !(zSrcStart instanceof WspSrcNodeRes)) {
      this.xAddLinks(zResults, (WspSrcNodeItem)zSrcStart, zIsWsp, pSearchContext, zStartPath);
    }
    return zResults.iterator();
  }

  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pResults, WspSrcNodeItem pItem, boolean pIsWsp, ISearchContext.ISearchContextInternal pSearchContext, String pStartPath) throws Exception {
    XItemCache zItemCache = pItem.xGetItemCacheData().getItemCache();
    synchronized(zItemCache.getWsp()) {
      XItemCache.XLink zPtd = zItemCache.getFirstPointer();
      while(zPtd != null) {
        // A referrer is kept only when isAncestorOrSameUri(start path, referrer URI) is false, so
        // referrers inside the start folder are left out.
        if(!SrcFeatureUris.isAncestorOrSameUri(pStartPath, zPtd.fItem.getUri()) ) {
          WspSrcNodeItem zNodeSrc = zPtd.fItem.getSource();
          // Referrers are added without recursion, so only direct references into the folder are
          // reported.
          pResults.add(pIsWsp ? new ResultRowSrcNode(zNodeSrc, pSearchContext) : new ResultRow(zNodeSrc.getSrcUri(), pSearchContext));
        }
        zPtd = zPtd.fNextPointer;
      }
    }
  }
  
}
