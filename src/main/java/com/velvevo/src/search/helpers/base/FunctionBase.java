package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;

import java.util.Collection;

public abstract class FunctionBase implements ISearchFunction {

  /**
   * Declares no data keys by default; functions that read row data override this.
   */
  @Override
  public void listDataToProvide(Collection<String> pDataKeys) throws Exception {
  }

  /**
   * By default the value may change from one context or row to another: it is not kept.
   */
  @Override
  public int getCostFuncHint() {
    return 1;
  }

}
