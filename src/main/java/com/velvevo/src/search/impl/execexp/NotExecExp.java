package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ExcludeFilterIterator;

import java.util.Iterator;

/**
 * Executable form of a Not. Each mode compiles the child in the opposite mode: match with
 * matchFalse, search with complementarySearch.
 */
public class NotExecExp extends ExecutableExpBase {

  /**
   * Expression exécutable contenue dans le Not
   */
  protected ISearchExecutableExp fSubExceutableExp = null;

  public NotExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * The Not is pushed on the make context while the child is built, then popped.
   */
  public NotExecExp init(Not pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    pMakeContext.pushExp(pExp);
    fSubExceutableExp = getExecutor().makeExecutableExp(pExp.getSubExp(), pMakeContext);
    pMakeContext.popExp();
    return this;
  }

  public void init(ISearchExecutableExp pSubExecExp) throws Exception {
    fSubExceutableExp = pSubExecExp;
  }

  /**
   * La non sélection n'est pertinente que si la sélection positive est pertinente ou si la sélection négative est pertinente
   */
  @Override
  public boolean isMatchable() throws Exception {
    return fSubExceutableExp.isMatchable() || fSubExceutableExp.isMatchableFalse();
  }

  /**
   * La non sélection est pertinente si la sélection positive est elle même pertinente
   */
  @Override
  public boolean isMatchableFalse() throws Exception {
    return fSubExceutableExp.isMatchable();
  }

  /**
   * En mode match : si le fils est compilé en matchFalse on exécute directement son match, sinon on exclut de la source
   * les lignes que le fils matche. Dans les autres modes on délègue au match du fils.
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception {
    if (fMode == ExecMode.match) {
      // Le membre est compilé soit en matchFalse soit en match
      if (fSubExceutableExp.getMode() == ExecMode.matchFalse) {
        // A child compiled in matchFalse already returns the rows where it is false, which is
        // exactly this Not's match.
        return fSubExceutableExp.match(pRows, pContext);
      } else {
        // The rows the child matches on the wrapped source are removed from pRows.
        ExcludeFilterIterator<ISearchResultRowInternal> vResult = new ExcludeFilterIterator<ISearchResultRowInternal>(pRows, 256);
        vResult.setFilterIterator(fSubExceutableExp.match(vResult.getWrappedSourceIterator(), pContext));
        return vResult;
      }
    } else {
      // En mode matchFalse, le fils est compilé en match : les lignes qu'il sélectionne sont celles pour lesquelles le Not est faux
      return fSubExceutableExp.match(pRows, pContext);
    }
  }

  /**
   * La non sélection est searchable si le fils est complementarySearchable
   */
  @Override
  public boolean isSearchable() throws Exception {
    return fSubExceutableExp.isComplementarySearchable();
  }

  /**
   * La non sélection est complementarySearchable si le fils est searchable
   */
  @Override
  public boolean isComplementarySearchable() throws Exception {
    return fSubExceutableExp.isSearchable();
  }

  /**
   * compile always gives the child the mode complementary to this one, so the child's search
   * result is this Not's result unchanged.
   */
  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    // Le fils est compilé dans le mode de recherche complémentaire du nôtre
    return fSubExceutableExp.search(pContext);
  }

  @Override
  public void compile(ExecMode pMode) throws Exception {
    super.compile(pMode);
    switch (pMode) {
    case match:
      // matchFalse is preferred because the child's result is then used directly, without the
      // exclusion iterator.
      if (fSubExceutableExp.isMatchableFalse()) {
        fSubExceutableExp.compile(ExecMode.matchFalse);
      } else {
        fSubExceutableExp.compile(ExecMode.match);
      }
      break;
    case matchFalse:
      fSubExceutableExp.compile(ExecMode.match);
      break;
    case search:
      fSubExceutableExp.compile(ExecMode.complementarySearch);
      break;
    case complementarySearch:
      fSubExceutableExp.compile(ExecMode.search);
      break;
    }
  }

  @Override
  public boolean provideData(String pKey) {
    return fSubExceutableExp.provideData(pKey);
  }
}
