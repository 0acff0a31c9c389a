/*
 * Search expression whose visitor acceptance visits only itself and returns the visitor's answer.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

public abstract class ExpBase implements ISearchExp {

  @Override
  public boolean acceptExpVisitor(IExpVisitor pVisitor) throws Exception {
    return pVisitor.visitExp(this);
  }
}
