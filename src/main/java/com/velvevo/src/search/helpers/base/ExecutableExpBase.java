/*
 * Base for executable search expressions. It keeps the executor given at construction and the
 * execution mode that compile sets once. Every capability query answers false by default, and
 * search and match both throw, so a subclass overrides the queries and the mode it supports.
 * Subclasses call matchValue to learn whether compile chose match mode.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;

import java.util.Comparator;
import java.util.Iterator;

public abstract class ExecutableExpBase implements ISearchExecutableExp {

  protected ISearchExecutor fExecutor = null;

  /**
   * Null until compile runs; compile asserts it is still null, so a second compile fails when
   * assertions are enabled.
   */
  protected ExecMode fMode = null;

  public ExecutableExpBase(ISearchExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  @Override
  public ISearchExecutor getExecutor() {
    return fExecutor;
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    return false;
  }

  @Override
  public boolean isMatchable() throws Exception {
    return false;
  }

  /**
   * Gives the same answer as isMatchable unless a subclass overrides it.
   */
  @Override
  public boolean isMatchableFalse() throws Exception {
    return isMatchable();
  }

  @Override
  public boolean isSearchable() throws Exception {
    return false;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pResult, ISearchContext.ISearchContextInternal pContext) throws Exception {
    throw new Exception("Match mode is not implemented in this executable expression.");
  }

  /**
   * True only after compile(ExecMode.match); before compile fMode is null, so this returns false.
   */
  protected final boolean matchValue() {
    return fMode == ExecMode.match;
  }

  /**
   * Order in which the rows of this expression flow: the uri order shared by every executable
   * expression, so that And, Or and Not can merge them.
   */
  protected Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder(ISearchContext.ISearchContextInternal pContext) {
    return ISearchResultRow.COMPARATOR_RESULTROW;
  }

  @Override
  public boolean provideData(String pDataKey) {
    return false;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    throw new Exception("Search mode is not implemented in this executable expression.");
  }

  @Override
  public void compile(ExecMode pMode) throws Exception {
    assert fMode == null;
    fMode = pMode;
  }

  @Override
  public ExecMode getMode() {
    return fMode;
  }

}
