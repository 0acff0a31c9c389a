/*
 * An XPath extension function of one argument: it evaluates that argument and resolves the result
 * to an agent through the inherited wGetRefAgent helper. It then returns that agent's path as a
 * string. The sole argument must be stored through setArg before canTraverseOutsideSubtree,
 * fixupVariables or xExecute use fArgAgent.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathPathAgent extends ZXPath {

  protected Expression fArgAgent = null;
  private static final long serialVersionUID = -1654951916798667605L;


  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) {
      fArgAgent = arg;
    } else throw new WrongNumberArgsException("1");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The argument is evaluated on every call, so the agent it names can change with the context
    // node.
    IWAgent ref = wGetRefAgent(xctxt, fArgAgent.execute(xctxt));
    if (ref != null) {
      return new XString(ref.hGetAgentPath());
    }
    // When no agent is found, the result is the empty string rather than null, so callers always
    // receive a string.
    return XString.EMPTYSTRING;
  }



}
