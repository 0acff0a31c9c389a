/*
 * Result row that holds the content object given at construction, so getSrcContent returns it
 * without a lookup by uri.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.search.ISearchContext;

public class ResultRowSrcContent extends ResultRow {

  protected ISrcContent fSrc;

  public ResultRowSrcContent(String pUri, ISrcContent pSrc, ISearchContext.ISearchContextInternal pContext) {
    super(pUri, pContext);
    fSrc = pSrc;
  }

  @Override
  public ISrcContent getSrcContent() {
    return fSrc;
  }

}
