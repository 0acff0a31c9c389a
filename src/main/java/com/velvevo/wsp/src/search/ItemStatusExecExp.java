/*
 * Filters search result rows by the status of their item definition, keeping rows whose status
 * lies in an inclusive min–max range. init captures both bound functions, and match evaluates them
 * once per stream against the search context. It then hands the two ints to ItemStatusFilterIt,
 * whose per-row test is inverted when matchValue() is false.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.wsp.src.search.exp.ItemStatus;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;

/**
 * Permet de filtrer les items selon leur statut, compris entre une borne min et une borne max.
 */
public class ItemStatusExecExp extends ExecutableExpBase {

  protected ISearchFunction fItemStatusMin = null;
  protected ISearchFunction fItemStatusMax = null;
  
  public ItemStatusExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(ItemStatus pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    this.fItemStatusMin = pExp.getItemStatusMin();
    this.fItemStatusMax = pExp.getItemStatusMax();
    return this;
  }
  
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    int zItemStatusMin = this.getInt(this.fItemStatusMin.evaluate(pSearchContext));
    // Null bounds become 0, so a missing max gives the range [min, 0]; if min exceeds max, no row
    // that has a definition can match.
    int zItemStatusMax = this.getInt(this.fItemStatusMax.evaluate(pSearchContext));
    return new ItemStatusFilterIt(pIt, zItemStatusMin, zItemStatusMax, matchValue()).setPredicateAsSelf();
  }

  /**
   * Null gives 0, a Number is truncated, and other values go through Integer.parseInt, which
   * throws on non-numeric text.
   */
  protected int getInt(Object pValue) {
    if(pValue == null)
      return 0;
    if(pValue instanceof Number)
      return ((Number)pValue).intValue();
    return Integer.parseInt(pValue.toString());
  }

  public class ItemStatusFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected boolean fResultAttempted;
    protected int fSrcStatusMinValue;
    protected int fSrcStatusMaxValue;
    
    public ItemStatusFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, int pSrcStatusMin, int pSrcStatusMax, boolean pResultAttempted) {
      super(pIt);
      this.fResultAttempted = pResultAttempted;
      this.fSrcStatusMinValue = pSrcStatusMin;
      this.fSrcStatusMaxValue = pSrcStatusMax;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        // Rows without an item-definition aspect never count as in range: a positive match drops
        // them and a negated one keeps them.
        IHItemDef zDef = pRow.getSrcNode().getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        if(zDef == null) {
          return !fResultAttempted;
        }
        int zStatus = zDef.hGetStatus();
        // Both bounds are inclusive; for example, min 2 and max 4 accept statuses 2, 3 and 4.
        return ((zStatus >= this.fSrcStatusMinValue) && (zStatus <= this.fSrcStatusMaxValue)) == fResultAttempted;
      } 
      catch (Exception e) {
        // Checked exceptions are wrapped because Predicate.match cannot declare them.
        throw new TunneledException(e);
      } 
    }
    
  }
}
