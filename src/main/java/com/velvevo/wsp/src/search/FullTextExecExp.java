/*
 * Filters search result rows by running full-text matching on the item behind each row. init
 * stores the raw search function taken from a FullText expression. match evaluates that function
 * against the search context into a string and wraps the incoming rows in FullTextFilterIt, which
 * asks the item type's full-text module to match each row's item. provideData must be called
 * before match for results or scores to be attached, because the inner iterator reads those flags
 * as it evaluates rows. The value of matchValue() decides whether matching or non-matching rows
 * are kept.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.fulltext.IModuleFullText;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;

public class FullTextExecExp extends ExecutableExpBase {
  
  /**
   * The iterator also serves as its own predicate: match installs it through setPredicateAsSelf,
   * so each incoming row is tested by the match method below.
   */
  public class FullTextFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal>{
    protected boolean fResultAttempted;
    protected String[] fTextSearch = null;
    public FullTextFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pFrom, String pRawTextSearch, boolean pResultAttempted) {
      super(pFrom);
      this.fResultAttempted = pResultAttempted;
      // The whole search string is passed to the module as a single-element term array.
      this.fTextSearch = new String[] {pRawTextSearch};
    }
    /**
     * A row counts as a hit only when it has an item definition, its item type has a full-text
     * module, and the module returns non-null results. With fResultAttempted true, hits pass and
     * every other row is dropped; with false the outcome is inverted. For example, a row whose
     * item type lacks a full-text module is kept only when fResultAttempted is false.
     */
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      {
        try {
          final ISrcNode vNode = pEntry.getSrcNode();
          IHItemDef vItemDef = (IHItemDef)vNode.getAspect(WspSrcNodeItem.ITEMDEF_ASPECT_TYPE);
          if (vItemDef != null) {
            IHItemType vItemType = vItemDef.hGetWorkspace().hGetItemType(vItemDef.getUriSs());
            if (vItemType != null) {
              IModuleFullText vFullTextModule = (IModuleFullText)vItemType.hGetModuleByClass(IModuleFullText.class);
              if (vFullTextModule != null) {
                final FullText.FullTextResults vResults = vFullTextModule.match(vItemDef, this.fTextSearch, fAddResults);
                if (vResults != null) {
                  // Data is attached only when hits are being kept, since rejected rows never
                  // reach the caller.
                  if (this.fResultAttempted) {
                    if (fAddResults) pEntry.setData(DATA_RESULTS, vResults);
                    if (fAddScore) pEntry.setData(DATA_SCORE, Integer.valueOf(vResults.getScore()));
                  }
                  return this.fResultAttempted;
                }
              }
            }
          }          
          return !this.fResultAttempted;
        }catch (Exception e) {
          // Checked exceptions are wrapped because the predicate's match method cannot throw them.
          throw new TunneledException(e);
        }
      }
    }
  }

  protected static final String DATA_RESULTS = "fullText_results";
  protected static final String DATA_SCORE = "fullText_score";

  /**
   * The two flags are set by provideData and read through the enclosing instance by each
   * FullTextFilterIt during iteration.
   */
  protected  ISearchFunction fRawTextSearch = null;
  protected  boolean fAddResults  = false;
  protected  boolean fAddScore  = false;

  public FullTextExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
 
  public boolean isMatchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(FullText pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    this.fRawTextSearch = pExp.getRawTextSearch();
    return this;
  }
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pUris, ISearchContext.ISearchContextInternal pContext) throws Exception {
    // The function is evaluated on every match call; its result is converted with toString, so a
    // null result throws.
    String vText = this.fRawTextSearch.evaluate(pContext).toString();
    return new FullTextFilterIt(pUris, vText, matchValue()).setPredicateAsSelf();
  }

  public boolean provideData(String pKey) {
    // Only this expression's two keys switch on its flags; any other key is handed to the base
    // class.
    if (pKey.equals(DATA_RESULTS)) {
      this.fAddResults  = true;
      return true;
    } else if (pKey.equals(DATA_SCORE)) {
      this.fAddScore  = true;
      return true;
    } else {
      return super.provideData(pKey);
    }
  }


}
