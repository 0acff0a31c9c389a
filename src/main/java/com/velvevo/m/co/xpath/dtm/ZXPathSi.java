/*
 * An XPath conditional function: the first argument is tested as a boolean, the second is returned
 * when the test holds, and the optional third is returned otherwise. Only the selected branch is
 * evaluated, so the other branch never runs. When there is no third argument, a false test yields
 * XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

public class ZXPathSi extends ZXPath {

  Expression fArgSi = null;
  Expression fArgTrue = null;
  Expression fArgFalse = null;
  private static final long serialVersionUID = 1778309518635413978L;


  @Override
  public boolean canTraverseOutsideSubtree() {
    // The two branch expressions are null-checked here before use.
    return fArgSi.canTraverseOutsideSubtree() || (fArgTrue != null && fArgTrue.canTraverseOutsideSubtree()) || 
      (fArgFalse != null && fArgFalse.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum < 2 || argNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgSi.fixupVariables(vars, globalsSize);
    fArgTrue.fixupVariables(vars, globalsSize);
    if (fArgFalse != null) fArgFalse.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgSi = arg;
    else if(1 == argNum) fArgTrue = arg;
    else if(2 == argNum) fArgFalse = arg;
    else throw new WrongNumberArgsException("2 or 3");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws TransformerException {
    // For example, when the test evaluates to true, only fArgTrue runs and its XObject is returned
    // as is, without conversion.
    if (fArgSi.execute(xctxt).bool()) return fArgTrue.execute(xctxt);
    else if(fArgFalse != null) return fArgFalse.execute(xctxt);
    return XOBJECT_NULL;
  }


  /**
   * Unlike the result functions, this one answers false for using a default dialog.
   */
  @Override
  protected boolean wIsUseDefaultDialog(){
    return false;
  }



}
