/*
 * Returns the start item plus only the items it references directly. It reuses
 * LinkDescExecExp.search and replaces xAddLinks with a single, non-recursive pass over the start
 * item's reference attributes.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

/**
 * Retrouve l'item de départ et les items qu'il référence directement.
 */
public class LinkChildrenExecExp extends LinkDescExecExp {

  public LinkChildrenExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LinkChildrenExecExp init(LinkChildren pExp, ISearchExecutor.IMakeExecutableExpContext pContext) throws Exception {
    this.fStartPath = pExp.getStartPath();
    return this;
  }
  
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pResults, WspSrcNodeItem pItem, boolean pIsWsp, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    XItemCache zItemCache = pItem.xGetItemCacheData().getItemCache();
    synchronized(zItemCache.getWsp()) {
      Object[] zData = zItemCache.hGetAttrs();
      if(zData != null) {
        // attributs stockés par blocs de 4 cases : type en 0, valeur en 3
        for(int z=0; z<zData.length; z+=4) {
          // The type test is reference identity with the literal "Ref", so an entry matches only
          // when its stored type is that same interned string.
          if((String)zData[z] == "Ref") {
            XItemCache.XRef zValueAttr = (XItemCache.XRef)zData[z+3];
            if(zValueAttr.fPtd != null) {
              WspSrcNodeItem zNodeSrc = zValueAttr.fPtd.getSource();
              if(zNodeSrc != null) {
                // Targets are added without recursing, so their own references are not followed;
                // repeated targets are dropped by the set.
                pResults.add(pIsWsp ? new ResultRowSrcNode(zNodeSrc, pSearchContext) : new ResultRow(zNodeSrc.getSrcUri(), pSearchContext));
              }
            }
          } 
        }
      }
    }
  }

}
