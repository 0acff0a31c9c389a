/*
 * Filters a stream of search result rows by the kind of node each row's URI denotes, using a bit
 * mask: 1 for the root, 2 for spaces, 4/8 for items and 16/32 for resources, with the content
 * status choosing between each pair. init captures the mask function, match evaluates it once per
 * stream, and SrcTypesFilterIt tests every row against that value. When matchValue() is false,
 * each test is inverted.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.wsp.src.search.exp.ItemSrcType;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;

/**
 * Permet de filtrer les noeuds selon leur type de source (racine, espace, item ou ressource, selon le statut de leur contenu).
 */
public class ItemSrcTypeExecExp extends ExecutableExpBase {

  protected ISearchFunction fSrcTypes = null;
  
  public ItemSrcTypeExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(ItemSrcType pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    this.fSrcTypes = pExp.getSrcTypes();
    return this;
  }
  
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    int zSrcTypes = this.getInt(this.fSrcTypes.evaluate(pSearchContext));
    return new SrcTypesFilterIt(pIt, zSrcTypes, matchValue()).setPredicateAsSelf();
  }

  /**
   * Null gives 0, so no bit is set and rows pass only for a negated match; a Number is truncated;
   * other values go through Integer.parseInt, which throws on non-numeric text.
   */
  protected int getInt(Object pValue) {
    if(pValue == null)
      return 0;
    if(pValue instanceof Number)
      return ((Number)pValue).intValue();
    return Integer.parseInt(pValue.toString());
  }

  public class SrcTypesFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected boolean fResultAttempted;
    protected int fSrcTypesValue;
    
    public SrcTypesFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, int pSrcTypes, boolean pResultAttempted) {
      super(pIt);
      this.fResultAttempted = pResultAttempted;
      this.fSrcTypesValue = pSrcTypes;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        // The node kind comes only from the URI's shape: empty is the root, no dot is a space, a
        // dot with no later slash is an item, and a slash after the first dot is a resource. For
        // example, "a/b.x" is an item and "a/b.x/c" is a resource.
        String zUri = ((ISearchResultRow)pRow).getRowUri();
        if(zUri.length() == 0) { // racine
          return ((this.fSrcTypesValue & 1) != 0) == fResultAttempted;
        }
        int  zPosDot = zUri.indexOf('.');
        if(zPosDot < 0) { // espaces
          return ((this.fSrcTypesValue & 2) != 0) == fResultAttempted;
        }
        if(zUri.indexOf('/', zPosDot + 1) < 0) { // items : bits 4 et 8 selon le statut du contenu
          // When both status bits or neither are set, the content status cannot change the answer,
          // so it is never read; mask 12 accepts every item and mask 0 none.
          if((this.fSrcTypesValue & 12) == 0 || (this.fSrcTypesValue & 12) == 12)
            return ((this.fSrcTypesValue & 12) != 0) == fResultAttempted;
          // With mask 6 and a positive match, an item whose content status is 1 maps to bit 8, and
          // 6 & 8 is 0, so it is rejected; any other status maps to bit 4 and the row passes.
          int  zCASrc = pRow.getSrcContent().getContentStatus() == 1 ? 8 : 4;
          return ((this.fSrcTypesValue & zCASrc) != 0) == fResultAttempted;
        }
        else { //resources : bits 16 et 32 selon le statut du contenu
          if((this.fSrcTypesValue & 48) == 0 || (this.fSrcTypesValue & 48) == 48)
            return ((this.fSrcTypesValue & 48) != 0) == fResultAttempted;
          int  zCASrc = pRow.getSrcContent().getContentStatus() == 1 ? 32 : 16;
          return ((this.fSrcTypesValue & zCASrc) != 0) == fResultAttempted;
        }
      } 
      catch (Exception e) {
        // Predicate.match cannot declare checked exceptions, so failures such as a content lookup
        // error are wrapped and rethrown unchecked.
        throw new TunneledException(e);
      } 
    }
    
  }
}
