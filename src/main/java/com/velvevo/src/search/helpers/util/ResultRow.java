/*
 * Search result row identified by a uri within the context's source. Its data slots are keyed by
 * the compiled request's data keys. The first read of an empty slot fills all slots from the row's
 * node through SrcFeatureFields, and slots still empty then hold NULLVALUE, so later reads return
 * null without filling again. Column values come from evaluating the request's column functions
 * with this row pushed as the current row.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.fw.util.lang.TunneledException;

public class ResultRow extends FieldsCollector implements ISearchResultRow.ISearchResultRowInternal {

  protected String fUri;
  protected ISearchContext.ISearchContextInternal fContext;

  public ResultRow(String pUri, ISearchContext.ISearchContextInternal pContext) {
    super(((ISearchRequestCompiled.ISearchRequestCompiledInternal) pContext.getRequest()).getDataKeys());
    fUri = pUri;
    fContext = pContext;
  }

  @Override
  public String getRowUri() {
    return fUri;
  }

  @Override
  public ISrcContent getSrcContent() throws Exception {
    // The content is looked up by uri on every call rather than kept.
    return fContext.getSrcFrom().findContentByUri(fUri);
  }

  @Override
  public ISrcNode getSrcNode() throws Exception {
    // When the source has no node aspect, a front-end node over the source and uri stands in.
    ISrcNode srcNode = fContext.getSrcFrom().getAspect(ISrcNode.TYPE);
    if (srcNode == null) {
      return new SrcNodeFrontEnd(fContext.getSrcFrom(), fUri);
    } else {
      return srcNode.findNodeByUri(fUri);
    }
  }

  @Override
  public ISearchContext getContext() {
    return fContext;
  }

  @Override
  public Object getColumnValue(String pColumnName) throws Exception {
    // An unknown column name yields null rather than an error.
    int index = fContext.getRequest().getColumnNames().indexOf(pColumnName);
    if (index >= 0) {
      return getColumnValue(index);
    } else {
      return null;
    }
  }

  @Override
  public Object getColumnValue(int pIndex) throws Exception {
    ISearchFunction colFunction = fContext.getRequest().getColumnFunction(pIndex);
    // The row is pushed so the column function evaluates against it; the finally block pops it
    // even when evaluation throws.
    fContext.pushCurrentRow(this);
    try {
      Object result = colFunction.evaluate(fContext);
      return result;
    } finally {
      fContext.popCurrentRow();
    }
  }

  @Override
  public Object getData(String pDataKey) {
    // Keys are compared by reference, so callers must pass the same String instances as the
    // request's data keys. The key in fItDataKey is tried first, then every key is scanned.
    if (pDataKey == fItDataKey) {
      Object res = fDatas[fItIdx];
      if (res == NULLVALUE) {
        res = null;
      } else if (res == null) {
        res = fillDefaultDatas(pDataKey);
      } else {
        // Case ok
      }
      return res;
    }
    int len = fDataKeys.length;
    for (int i = 0; i < len; i++) {
      if (fDataKeys[i] == pDataKey) {
        Object res = fDatas[i];
        if (res == NULLVALUE) {
          res = null;
        } else if (res == null) {
          res = fillDefaultDatas(pDataKey);
        } else {
          // Case ok
        }
        return res;
      }
    }
    // A key that is not among the request's data keys yields null.
    return null;
  }

  /**
   * getData cannot throw checked exceptions, so any failure while filling is rethrown wrapped.
   * Every slot left empty is then marked NULLVALUE, so the filling runs once per row.
   */
  protected Object fillDefaultDatas(String pDataKey) {
    try {
      SrcFeatureFields.fillFields(getSrcNode(), this);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    int len = fDatas.length;
    for (int i = 0; i < len; i++) {
      if (fDatas[i] == null)
        fDatas[i] = NULLVALUE;
    }
    return super.getData(pDataKey);
  }

}
