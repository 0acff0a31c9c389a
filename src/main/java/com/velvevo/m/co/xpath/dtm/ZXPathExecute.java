/*
 * Implements execute(expr, ...) for Xalan. setArg appends each argument in call order, and
 * checkNumberArgs requires at least one. xExecute then evaluates the arguments in that same order
 * and drops their results. canTraverseOutsideSubtree is true as soon as any one argument's is.
 */
package com.velvevo.m.co.xpath.dtm;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

/**
 * execute(expr1, expr2, ...) : évalue chaque expression dans l'ordre, pour ses effets (ex :
 * setDialogVar), et ne retourne rien.
 */
public class ZXPathExecute extends ZXPath {

  /**
   * Holds the arguments in the order setArg received them. The index passed to setArg is ignored,
   * so their positions come only from the order of the calls.
   */
  protected List<Expression> fListParam = new ArrayList<Expression>(3);

  private static final long serialVersionUID = -3406650442455012839L;

  public boolean canTraverseOutsideSubtree() {
    for (Expression vExpr : fListParam) {
      if (vExpr.canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    for (Expression vExpr : fListParam) {
      vExpr.fixupVariables(vars, globalsSize);
    }
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    fListParam.add(arg);
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    for (Expression vExpr : fListParam) {
      vExpr.execute(xctxt);
    }
    // The arguments' results are discarded, and the call itself yields Java null rather than an
    // XObject.
    return null;
  }
}
