/*
 * Keeps or drops incoming result rows according to whether the signature of their item fully
 * matches a regular expression. init stores the expression's regexp function, and it must be
 * called before match, which reads that field. match evaluates the function once per call and
 * compiles it if it is text. It then wraps the incoming iterator in ItemSgnFilterIt, which serves
 * as its own predicate.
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
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Filtre les items dont la signature correspond à une expression régulière.
 */
public class ItemSgnRegexpExecExp extends ExecutableExpBase {

  /**
   * Stays null until init; match dereferences it without a check.
   */
  protected ISearchFunction fRegexpSgn = null;

  public ItemSgnRegexpExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(ItemSgnRegexp pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    this.fRegexpSgn = pExp.getRegexpSgn();
    return this;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    // The expression gives a compiled pattern, or the text of one through a variable.
    Object vRegexp = this.fRegexpSgn.evaluate(pSearchContext);
    // Compiled once per match call, not once per row.
    Pattern vPattern = (vRegexp instanceof Pattern) ? (Pattern) vRegexp : Pattern.compile(String.valueOf(vRegexp));
    // matchValue() sets the outcome a row must give to be kept: true keeps rows that match, false
    // keeps the others.
    return new ItemSgnFilterIt(pIt, vPattern, matchValue()).setPredicateAsSelf();
  }

  public class ItemSgnFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected boolean fResultAttempted;
    protected Pattern fPattern;

    public ItemSgnFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, Pattern pPattern, boolean pResultAttempted) {
      super(pIt);
      this.fResultAttempted = pResultAttempted;
      this.fPattern = pPattern;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        IHItemDef zDef = pRow.getSrcNode().getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        // A node that is not an item, or an item without signature, does not match.
        String zSgn = zDef != null ? zDef.hGetSignature() : null;
        // A missing signature counts as no match, so the row is kept only when fResultAttempted is
        // false.
        if (zSgn == null) return !fResultAttempted;
        // matches() needs the whole signature to match: with pattern "ab", the signature "ab"
        // passes but "xaby" fails.
        return fPattern.matcher(zSgn).matches() == fResultAttempted;
      }
      catch (Exception e) {
        // Wrapped because this predicate method cannot throw checked exceptions such as those of
        // getAspect.
        throw new TunneledException(e);
      }
    }
  }
}
