/*
 * Reads a named variable from the execution context at each evaluation; only the name is kept, so
 * the value can differ between contexts.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.helpers.base.FunctionBase;

/**
 * Valeur d'une variable du contexte d'exécution.
 */
public class VarFunc extends FunctionBase {

  protected String fVarName;

  public VarFunc(String pVarName) {
    fVarName = pVarName;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    return pContext.getVariableValue(fVarName);
  }
}
