/*
 * Implements an XPath function that evaluates its arguments in order and returns the first value
 * whose boolean conversion is true. It stops at that value, so later arguments are not evaluated.
 */
package com.velvevo.m.co.xpath.dtm;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ZXPathReturnFisrt extends ZXPath {

  /** les expressions évaluées dans l'ordre, la première vraie est retournée */
  protected List fListParam = new ArrayList(3);
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Minimum de 1 argument
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0)
      throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    for (int i = 0; i < fListParam.size(); i++) {
      ((Expression)fListParam.get(i)).fixupVariables(vars, globalsSize);
    }
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // argNum is ignored and each argument is appended in the order setArg is called, which sets
    // the evaluation order in xExecute.
    fListParam.add(arg);
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        XObject arg = ((Expression)fListParam.get(i)).execute(xctxt);
        // Example: for the arguments '', 0 and 'x', the empty string and zero convert to false, so
        // 'x' is returned. If none is true, the method returns null rather than an XObject.
        if (arg != null && arg.bool()) {
          return arg;
        }
      }
    }
    return null;
  }
  
}
