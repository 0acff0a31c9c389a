/*
 * Result row built from a node: the node's uri becomes the row uri, and the node itself is
 * returned by both getSrcNode and getSrcContent.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;

public class ResultRowSrcNode extends ResultRowSrcContent {

  public ResultRowSrcNode(ISrcNode pSrc, ISearchContext.ISearchContextInternal pContext) {
    super(pSrc.getSrcUri(), pSrc, pContext);
  }

  @Override
  public ISrcNode getSrcNode() {
    return (ISrcNode) fSrc;
  }

}
