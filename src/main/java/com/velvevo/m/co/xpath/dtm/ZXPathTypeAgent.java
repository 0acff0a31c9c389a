/*
 * Implements an XPath function that takes exactly one argument resolving to an agent. It returns
 * the code of that agent's component type as a string, or the empty string when no agent is
 * resolved.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;

/**
 * la fonction renvoi le type de l'agent. Attention pas le code !
 */
public class ZXPathTypeAgent extends ZXPath {
  
  
  protected Expression fArgAgent = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // fArgAgent is used without a null check because checkNumberArgs requires exactly one
    // argument, which setArg stores at index 0.
    return fArgAgent.canTraverseOutsideSubtree();
  }  

  /**
   * Exactement 1 argument
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgent = arg;
    } else{
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // A value that resolves to no agent gives the empty string rather than an error.
    IWAgent agent = wGetRefAgent(xctxt, fArgAgent.execute(xctxt));
    if (agent != null) {
      return new XString(agent.hGetComposant().hGetComposantType().hGetCode());
    } else {
      return XString.EMPTYSTRING;
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return false;
  }
  
  private static final long serialVersionUID = -8952958235447237827L;
}
