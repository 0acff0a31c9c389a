package com.velvevo.src.search.func;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.helpers.base.FunctionBase;

import java.util.Collection;

/**
 * Donnée de la ligne courante (clé de {@link FieldsCollectorBuilder}).
 */
public class DataFunc extends FunctionBase {

  /**
   * Clé déclarée : les lignes comparent les clés par ==.
   */
  protected String fDataKey;

  public DataFunc(String pDataKey) {
    // The instance returned by declareDataKey is kept, not pDataKey itself. An equal but distinct
    // string would fail the rows' == comparison.
    fDataKey = FieldsCollectorBuilder.declareDataKey(pDataKey);
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) throws Exception {
    return pContext.getDataInCurrentRow(fDataKey);
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) throws Exception {
    // The key is listed so that rows provide this data before the function is evaluated.
    pDataKeys.add(fDataKey);
  }
}
