/*
 * Provides a one-argument XPath extension function that resolves an agent reference with
 * wGetRefAgent and returns that agent's code as a string. It returns the empty string when nothing
 * resolves.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathCodeAgent extends ZXPath {
  
  protected Expression fArgAgent = null;

  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgent = arg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The argument is evaluated once and handed to wGetRefAgent, which turns it into an agent or
    // null.
    IWAgent agent = wGetRefAgent(xctxt, fArgAgent.execute(xctxt));
    if (agent != null) {
      return new XString(agent.hGetCode());
    }
    // An unresolved reference gives an empty string rather than null, so callers always receive a
    // string object.
    return XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -1654951916798667605L;
}
