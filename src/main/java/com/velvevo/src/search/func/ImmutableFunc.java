/*
 * Function whose value is fixed at construction and returned whatever the context; its cost hint
 * of 0 lets a compiled expression evaluate it once and keep the value.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.FunctionBase;

/**
 * Fonction de valeur constante.
 */
public class ImmutableFunc extends FunctionBase {

  /**
   * Shared constants, and NULL is the default meaning no constraint for optional functions such as
   * link-name patterns.
   */
  public static final ISearchFunction NULL = new ImmutableFunc(null);

  public static final ISearchFunction EMPTYSTRING = new ImmutableFunc("");

  public static final ISearchFunction ZEROINT = new ImmutableFunc(0);

  protected final Object fValue;

  public ImmutableFunc(Object pValue) {
    fValue = pValue;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    return fValue;
  }

  /**
   * Constante : la valeur peut être gardée.
   */
  @Override
  public int getCostFuncHint() {
    return 0;
  }
}
