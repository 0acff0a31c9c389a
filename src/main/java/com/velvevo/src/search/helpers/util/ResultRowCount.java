/*
 * Single result row that carries a count. Only the column "#count" or index 0 returns the number;
 * every other column returns null, and the row has no uri, content or node.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchResultRow;

public class ResultRowCount implements ISearchResultRow {

  protected ISearchContext fContext;
  
  protected Integer fResult;

  public ResultRowCount(ISearchContext pContext, int pResult) {
    fContext = pContext;
    // The int is autoboxed into the Integer that the column getters return.
    fResult = pResult;
  }

  @Override
  public Object getColumnValue(String pColumnName) throws Exception {
    if(pColumnName.equals("#count"))
      return fResult;
    return null;
  }

  @Override
  public Object getColumnValue(int pIndex) throws Exception {
    if(pIndex == 0)
      return fResult;
    return null;
  }

  @Override
  public ISearchContext getContext() {
    return fContext;
  }

  @Override
  public String getRowUri() {
    return null;
  }

  @Override
  public ISrcContent getSrcContent() {
    return null;
  }

  @Override
  public ISrcNode getSrcNode() {
    return null;
  }

}
