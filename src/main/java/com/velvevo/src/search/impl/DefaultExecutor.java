/*
 * Turns search expressions into executable expressions for six exact classes: And, Or, Not,
 * RootFolder, All and RegexpUri. makeExecutableExp first calls the expression's acceptExpVisitor
 * with this executor and returns null when that gives false. Otherwise newDefaultExecutableExp
 * picks the matching ExecExp by exact class and initialises it with the context. visitExp accepts
 * the same six classes.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.All;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.exp.RegexpUri;
import com.velvevo.src.search.exp.RootFolder;
import com.velvevo.src.search.impl.execexp.AndExecExp;
import com.velvevo.src.search.impl.execexp.NotExecExp;
import com.velvevo.src.search.impl.execexp.OrExecExp;
import com.velvevo.src.search.impl.execexp.RegexpUriExecExp;
import com.velvevo.src.search.impl.execexp.RootFolderExecExp;

/**
 * <ul>
 * <li>Par pitié, si vous ajouter une expression...</li>
 * <li>Commentez le ici</li>
 * <li>Ajoutez un ExecExp normalement par défaut</li>
 * <li>Ajoutez la dans visitExp et newDefaultExecutableExp</li>
 * </ul>
 */
public class DefaultExecutor implements ISearchExecutor, ISearchExp.IExpVisitor {

  /**
   * The executor has no fields, so one shared instance can serve every caller.
   */
  public static final DefaultExecutor DEFAULT_IMPL = new DefaultExecutor();

  @Override
  public boolean isOptimizedForBooleanExp() {
    return false;
  }

  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp exp, IMakeExecutableExpContext context) throws Exception {
    // A null result tells the caller this executor cannot handle the expression.
    if (!exp.acceptExpVisitor(this)) return null;
    return newDefaultExecutableExp(exp, context);
  }

  @Override
  public boolean isCoalescable(ISearchExecutor childExecutor, ISearchExp childExp, IMakeExecutableExpContext context) throws Exception {
    return false;
  }
  
  public ISearchExecutableExp newDefaultExecutableExp(ISearchExp exp, IMakeExecutableExpContext context) throws Exception{
    Class<? extends ISearchExp> expClass = exp.getClass();
    // The test compares exact classes rather than using instanceof, so a subclass of And is not
    // matched here and ends at the exception below.
    if (expClass == And.class) {
      return new AndExecExp(this).init((And) exp, context);
    }
    if (expClass == Or.class) {
      return new OrExecExp(this).init((Or) exp, context);
    }
    if (expClass == Not.class) {
      return new NotExecExp(this).init((Not) exp, context);
    }
    if (expClass == RootFolder.class) {
      return new RootFolderExecExp(this).init((RootFolder) exp, context);
    }
    // All has no executable class of its own; RootFolderExecExp builds it through an init overload
    // taking All.
    if (expClass == All.class) {
      return new RootFolderExecExp(this).init((All) exp, context);
    }
    if (expClass == RegexpUri.class) {
      return new RegexpUriExecExp(this).init((RegexpUri) exp, context);
    }
    // Reached for any class outside the six, so this list and visitExp must name the same classes.
    throw new Exception("Expression unknown " + exp);
  }
  
  @Override
  public boolean visitExp(ISearchExp exp) throws Exception {
    Class<? extends ISearchExp> expClass = exp.getClass();
    if (expClass == And.class) {
      return true;
    }
    if (expClass == Or.class) {
      return true;
    }
    if (expClass == Not.class) {
      return true;
    }
    if (expClass == RootFolder.class) {
      return true;
    }
    if (expClass == All.class) {
      return true;
    }
    if (expClass == RegexpUri.class) {
      return true;
    }
    // Gives false for any other class, including subclasses of the six.
    return false;
  }

}
