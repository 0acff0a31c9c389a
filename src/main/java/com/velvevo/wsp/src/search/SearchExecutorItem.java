/*
 * Serves searches on workspace item properties. makeExecutableExp gives the regexp, number and
 * date property expressions, plus And, Or and Not, to a new ItemPropsExecExp bound to this
 * executor, and returns null for any other expression. The executor reports itself optimized for
 * boolean expressions and never coalesces with another executor.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.wsp.src.search.exp.ItemPropsDate;
import com.velvevo.wsp.src.search.exp.ItemPropsNumber;
import com.velvevo.wsp.src.search.exp.ItemPropsRegexp;

public class SearchExecutorItem implements ISearchExecutor {

  protected HWorkspaceFs fWsp = null;

  public SearchExecutorItem(HWorkspaceFs pWsp) {
    fWsp = pWsp;
  }

  public boolean isOptimizedForBooleanExp() {
    return true;
  }

  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    return false;
  }

  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    Class<? extends ISearchExp> vClass = pExp.getClass();
    // Classes are compared exactly, so subclasses of these expression types also get null.
    if (vClass == ItemPropsRegexp.class || vClass == ItemPropsNumber.class || vClass == ItemPropsDate.class
      || vClass == And.class || vClass == Or.class || vClass == Not.class) {
      return new ItemPropsExecExp(this).init(pExp, pMakeContext);
    } else {
      return null;
    }
  }

}
