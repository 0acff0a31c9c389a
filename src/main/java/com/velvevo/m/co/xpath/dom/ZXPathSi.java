/*
 * Provides a conditional XPath function. The first argument is evaluated as a boolean, and then
 * only the chosen branch expression is evaluated and returned.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import javax.xml.transform.TransformerException;

/**
 * Compute some code according to a test.
 * 
 * Usage : si(testCondition, trueCode, falseCode=null)
 *
 */
public class ZXPathSi extends ZXPath {

  private static final long serialVersionUID = 1778309518635413978L;

  /**
   * Holds the condition, the true branch and the optional false branch, filled by setArg at
   * indexes 0, 1 and 2. checkNumberArgs admits 2 or 3 arguments.
   */
  Expression fArgSi = null;
  Expression fArgTrue = null;
  Expression fArgFalse = null;
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgSi.canTraverseOutsideSubtree()
    || fArgTrue.canTraverseOutsideSubtree()
    || ((fArgFalse != null) && fArgFalse.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum < 2) || (argNum > 3)) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgSi = arg;
    } else if (1 == num) {
      fArgTrue = arg;
    } else if (2 == num) {
      fArgFalse = arg;
    } else throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws TransformerException {
    // The branch that is not chosen never runs. For si(false(), a, b) only b is evaluated. With no
    // third argument and a false test, the result is null.
    if (fArgSi.execute(xctxt).bool()) return fArgTrue.execute(xctxt);
    else if (fArgFalse != null) return fArgFalse.execute(xctxt);
    else return null;
  }

}
