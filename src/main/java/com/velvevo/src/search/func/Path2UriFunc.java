/*
 * Computes a uri from a path function, resolving the path's value through the execution context on
 * each evaluation.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.FunctionBase;

import java.util.Collection;

/**
 * Uri désignée par le chemin que donne la sous-fonction, résolu dans le contexte d'exécution.
 */
public class Path2UriFunc extends FunctionBase {

  protected ISearchFunction fPath;

  public Path2UriFunc(ISearchFunction pPath) {
    fPath = pPath;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) throws Exception {
    Object vPath = fPath.evaluate(pContext);
    // Any path object is turned into text by toString, and a null path gives null without asking
    // the context.
    return vPath != null ? pContext.resolvePath2Uri(vPath.toString()) : null;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) throws Exception {
    fPath.listDataToProvide(pDataKeys);
  }
}
