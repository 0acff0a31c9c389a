/*
 * Collects the start item and, transitively, every item it references, following the "Ref"
 * attributes held in each item's cache. search resolves the start path through the workspace
 * aspect and seeds a sorted set with the start row; for a plain item it then calls xAddLinks,
 * which recurses on each newly added target. The set orders the output by COMPARATOR_RESULTROW and
 * stops revisits, so reference cycles end. LinkChildrenExecExp overrides xAddLinks to stop after
 * one level.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Retrouve l'item de départ et, récursivement, tous les items qu'il référence.
 */
public class LinkDescExecExp extends ExecutableExpBase {

  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;
  
  public LinkDescExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LinkDescExecExp init(LinkDesc pExp, ISearchExecutor.IMakeExecutableExpContext pContext) throws Exception {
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
    // Seeding the start row first means a reference that points back to the start is not expanded
    // again.
    zResults.add(zIsWsp ? new ResultRowSrcNode(zSrcStart, pSearchContext) : new ResultRow(zStartPath, pSearchContext));
    if(zSrcStart instanceof WspSrcNodeItem && !(zSrcStart instanceof WspSrcNodeRes)) {
      this.xAddLinks(zResults, (WspSrcNodeItem)zSrcStart, zIsWsp, pSearchContext);
    }
    return zResults.iterator();
  }

  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pResults, WspSrcNodeItem pItem, boolean pIsWsp, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    XItemCache zItemCache = pItem.xGetItemCacheData().getItemCache();
    // The attribute array is read under the workspace's monitor; the recursion re-enters the same
    // monitor.
    synchronized(zItemCache.getWsp()) {
      Object[] zData = zItemCache.hGetAttrs();
      if(zData != null) {
        // attributs stockés par blocs de 4 cases : type en 0, valeur en 3
        for(int z=0; z<zData.length; z+=4) {
          // The test uses identity with the literal, so only a type stored as that interned string
          // counts as a reference.
          if((String)zData[z] == "Ref") {
            XItemCache.XRef zValueAttr = (XItemCache.XRef)zData[z+3];
            // A reference with no resolved target, or whose target has no source node, is skipped.
            if(zValueAttr.fPtd != null) {
              WspSrcNodeItem zNodeSrc = zValueAttr.fPtd.getSource();
              // add returns false when the row already exists, so each item is expanded at most
              // once. For example, if A references B and B references A, B is added and expanded,
              // while A is already present and stops there.
              if(zNodeSrc != null && pResults.add(pIsWsp ? new ResultRowSrcNode(zNodeSrc, pSearchContext) : new ResultRow(zNodeSrc.getSrcUri(), pSearchContext))){
                this.xAddLinks(pResults, zNodeSrc, pIsWsp, pSearchContext);
              }
            }
          } 
        }
      }
    }
  }
  
}
