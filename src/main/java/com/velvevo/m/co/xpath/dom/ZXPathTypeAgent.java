/*
 * Returns, as an XPath string, the component-type code of the agent designated by the single
 * argument, or the empty string when wGetRefAgent yields no agent.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathTypeAgent extends ZXPath{
  protected Expression fArgAgent = null;
  private static final long serialVersionUID = -8952958235447237827L;
  
  public boolean canTraverseOutsideSubtree(){ 
    return fArgAgent.canTraverseOutsideSubtree(); 
  };
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if (argNum!=1) throw new WrongNumberArgsException("1");
  }
  public void setArg(Expression arg, int num) throws WrongNumberArgsException{
    if (0 == num) fArgAgent = arg;
    else throw new WrongNumberArgsException("1");
  }
  public XObject xExecute(XPathContext xctxt) throws Exception{
    XObject va = fArgAgent.execute(xctxt);
    IWAgent agent = wGetRefAgent(xctxt, va);
    // The code comes from the agent's component and then that component's type, so an agent is
    // reported by the type of its component rather than by its own code.
    if (agent != null) return new XString(agent.hGetComposant().hGetComposantType().hGetCode());
    return XString.EMPTYSTRING;
  }
}
