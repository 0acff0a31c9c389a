/*
 * Filters item rows by their attribute values. The expression is either a leaf (regexp, number
 * range or date range on a named property) or an And/Or/Not tree of such leaves. xEval walks the
 * tree for each row, with And and Or stopping early. xMatchValue tests one attribute value against
 * a leaf. The property name, patterns and bounds are evaluated against the search context on every
 * row.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;
import com.velvevo.wsp.src.search.exp.ItemPropsDate;
import com.velvevo.wsp.src.search.exp.ItemPropsNumber;
import com.velvevo.wsp.src.search.exp.ItemPropsRegexp;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Filtre les items sur leurs propriétés (les attributs de l'item, hors liens) : une expression
 * ItemPropsRegexp, ItemPropsNumber ou ItemPropsDate, ou un arbre And / Or / Not de ces
 * expressions, évalué item par item.
 */
public class ItemPropsExecExp extends ExecutableExpBase {

  /**
   * Expression tree set by init; it must be set before match is used.
   */
  protected ISearchExp fExp = null;

  public ItemPropsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ISearchExp pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    fExp = pExp;
    return this;
  }

  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    return new ItemPropsFilterIt(pIt, pSearchContext, matchValue()).setPredicateAsSelf();
  }

  /**
   * Valeur de l'expression pour l'item ; pItem est null si la source n'est pas un item, qui n'a
   * alors aucune propriété.
   */
  protected boolean xEval(ISearchExp pExp, IHItem pItem, ISearchContext.ISearchContextInternal pContext) throws Exception {
    // And stops at the first false member and Or at the first true one; an empty And is true and
    // an empty Or false.
    if (pExp instanceof And) {
      for (ISearchExp vSub : ((And) pExp).getMembers()) {
        if (!xEval(vSub, pItem, pContext)) return false;
      }
      return true;
    }
    if (pExp instanceof Or) {
      for (ISearchExp vSub : ((Or) pExp).getMembers()) {
        if (xEval(vSub, pItem, pContext)) return true;
      }
      return false;
    }
    if (pExp instanceof Not) return !xEval(((Not) pExp).getSubExp(), pItem, pContext);
    // Any expression that is not And, Or or Not must be a property expression; other types fail
    // here with ClassCastException.
    ExpPropNameMultiValBase vExp = (ExpPropNameMultiValBase) pExp;
    // A source that is not an item fails every leaf, so a Not over such a leaf keeps it.
    if (pItem == null) return false;
    String vPropName = String.valueOf(vExp.getPropName().evaluate(pContext));
    boolean vFound = false;
    Iterator<?> vAttrs = pItem.hGetAttrs();
    while (vAttrs.hasNext()) {
      IHAttr vAttr = (IHAttr) vAttrs.next();
      String vType = vAttr.hGetTypeAttr();
      // Attributes of type Ref or Link, and those with another name, are skipped.
      if (vType == "Ref" || vType == "Link" || !vPropName.equals(vAttr.hGetName())) continue;
      vFound = true;
      boolean vOk = xMatchValue(vExp, vAttr.hGetStringValue(), pContext);
      // Une valeur qui répond suffit ("any") ; une seule qui ne répond pas suffit à écarter ("all").
      if (vOk != vExp.isAllValues()) return vOk;
    }
    // Reached without an early return: with "all" every value passed, true if at least one was
    // found; with "any" none passed. Example: values 3 then 8, range 5 to 10: "any" returns true
    // on 8, "all" returns false on 3. An absent property is false in both modes.
    return vFound && vExp.isAllValues();
  }

  protected boolean xMatchValue(ExpPropNameMultiValBase pExp, String pValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
    // An attribute without a string value never matches.
    if (pValue == null) return false;
    if (pExp instanceof ItemPropsRegexp) {
      // Un motif compilé, ou le texte d'un motif donné par une variable ou un élément fils.
      Object vRegexp = ((ItemPropsRegexp) pExp).getRegexp().evaluate(pContext);
      if (vRegexp == null) return false;
      // A non-Pattern value is compiled on every call; matches() requires the whole value to fit
      // the pattern, not just a part of it.
      Pattern vPattern = (vRegexp instanceof Pattern) ? (Pattern) vRegexp : Pattern.compile(String.valueOf(vRegexp));
      return vPattern.matcher(pValue).matches();
    }
    if (pExp instanceof ItemPropsNumber) {
      double vValue;
      try {
        // A value that is not a number never matches a numeric range.
        vValue = Double.parseDouble(pValue);
      } catch (NumberFormatException e) {
        return false;
      }
      Object vMin = ((ItemPropsNumber) pExp).getMin().evaluate(pContext);
      // Both bounds are inclusive. Example: min 5, max 10 keeps "10" and drops "10.5". A bound
      // that does not parse as a number throws, failing the row.
      if (vMin != null && vValue < Double.parseDouble(vMin.toString())) return false;
      Object vMax = ((ItemPropsNumber) pExp).getMax().evaluate(pContext);
      return vMax == null || vValue <= Double.parseDouble(vMax.toString());
    }
    if (pExp instanceof ItemPropsDate) {
      // Le format yyyy-MM-dd'T'HH:mm:ss se compare comme du texte ; une borne max incomplète
      // ("2024-05") inclut toute la période qu'elle désigne.
      Object vMin = ((ItemPropsDate) pExp).getMin().evaluate(pContext);
      // The lower bound is inclusive and compared as plain text.
      if (vMin != null && pValue.compareTo(vMin.toString()) < 0) return false;
      Object vMax = ((ItemPropsDate) pExp).getMax().evaluate(pContext);
      if (vMax == null) return true;
      String vMaxStr = vMax.toString();
      // The value is cut to the length of the bound before comparing. Example: max "2024-05" keeps
      // "2024-05-31T23:00:00", since its first 7 characters equal the bound, and drops
      // "2024-06-01T00:00:00".
      return pValue.substring(0, Math.min(pValue.length(), vMaxStr.length())).compareTo(vMaxStr) <= 0;
    }
    // Any other leaf type makes the row's evaluation fail with this exception.
    throw new Exception("Expression not handled by " + getClass().getName() + " : " + pExp);
  }

  public class ItemPropsFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected ISearchContext.ISearchContextInternal fContext;
    protected boolean fResultAttempted;

    public ItemPropsFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pContext, boolean pResultAttempted) {
      super(pIt);
      fContext = pContext;
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        IHItem vItem = pRow.getSrcNode().getAspect(IWspSrc.ITEM_ASPECT_TYPE);
        // The row is kept when the tree's value equals the expected match value; failures are
        // tunneled as in the other filters.
        return xEval(fExp, vItem, fContext) == fResultAttempted;
      } catch (Exception e) {
        throw new TunneledException(e);
      }
    }
  }
}
