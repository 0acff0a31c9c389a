/*
 * Implements an XPath function that returns the document source of an agent's component, wrapped
 * in an XObject. With one argument, the agent is resolved from that argument's value; with none,
 * it is taken from the evaluation context.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

/**
 * Ex: $srcFileAgent(webapp$agent=xpoint/plat/f1/agent.xml) 
 *   - retourne le resource de la page webapp$agent=/xpoint/plat/f1/agent.xml
 * Ex: $srcFileAgent() 
 *   - retourne le resource de la page courante
 */
public class ZXPathSrcFileAgent extends ZXPath {
      
  protected Expression fArgAgent = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // fArgAgent is null when the function is called without an argument.
    return fArgAgent != null && fArgAgent.canTraverseOutsideSubtree();
  }  

  /**
   * 0 ou 1 argument
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum > 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    if (fArgAgent != null)
      fArgAgent.fixupVariables(vars, globalsSize);
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // Only index 0 exists, so any other position throws, in line with the single optional
    // argument.
    if (0 == argNum) {
      fArgAgent = arg;
    } else{
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The presence of fArgAgent decides the source: a resolved reference when an argument was
    // given, otherwise the agent from the context.
    IWAgent agent = fArgAgent != null ? wGetRefAgent(xctxt, fArgAgent.execute(xctxt)) : wGetAgentFromCtx(xctxt);
    // If no agent is found from either source, XOBJECT_NULL is returned in place of a wrapped
    // document source.
    if (agent != null) {
      return new XObject(agent.hGetComposant().hGetDocSource());
    } else {
      return XOBJECT_NULL;
    }
  }

  @Override
  protected boolean wIsUseDefaultAgent() {
    return true;
  }
  
  private static final long serialVersionUID = -1654951916798667605L;
}
