/*
 * Implements a conditional XPath function. The first argument is tested as a boolean, and then the
 * second argument, or the third when one is given, is evaluated and returned. Only the chosen
 * branch is evaluated, so the other branch costs nothing and has no effect.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.Vector;

import javax.xml.transform.TransformerException;

public class ZXPathSi extends ZXPath {

  Expression fArgSi = null;
  Expression fArgTrue = null;
  Expression fArgFalse = null;
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgSi.canTraverseOutsideSubtree()
      || (fArgTrue != null && fArgTrue.canTraverseOutsideSubtree())
      || (fArgFalse != null && fArgFalse.canTraverseOutsideSubtree());
  }

  /**
   * 2 ou 3 arguments
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // The 'then' branch is required, so fewer than two arguments is rejected; fixupVariables
    // relies on this when it uses fArgTrue without a null check.
    if (argNum < 2 || argNum > 3)
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgSi.fixupVariables(vars, globalsSize);
    fArgTrue.fixupVariables(vars, globalsSize);
    if (fArgFalse != null) {
      fArgFalse.fixupVariables(vars, globalsSize);
    }
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgSi = arg;
    } else if (1 == argNum) {
      fArgTrue = arg;
    } else if (2 == argNum) {
      fArgFalse = arg;
    } else {
      throw new WrongNumberArgsException("2 or 3");
    }
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws TransformerException {
    XObject result = XOBJECT_NULL;
    XObject cond = fArgSi.execute(xctxt);
    // Example: with only the arguments 1 > 2 and 'a', cond.bool() is false and there is no third
    // argument, so XOBJECT_NULL is returned.
    if (cond.bool()) {
      result = fArgTrue.execute(xctxt);
    } else if (fArgFalse != null) {
      result = fArgFalse.execute(xctxt);
    }
    return result;
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return false;
  }

  private static final long serialVersionUID = 1778309518635413978L;

}
