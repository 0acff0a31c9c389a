package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

/**
 * XPath function returning the code of an agent.
 */
public class ZXPathCodeAgent extends ZXPath {
  protected Expression fArgAgent = null;   
  private static final long serialVersionUID = -1654951916798667605L;
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  /**
   * Check that the number of arguments passed to this function is correct.
   *
   * @param argNum The number of arguments that is being passed to the function.
   *
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Exactly one argument, so fArgAgent is non-null in the other methods.
    if (argNum!=1)
      throw new WrongNumberArgsException("1");
  }

  /**
   * @see com.velvevo.xsldtm.xpath.Expression#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector vars, int globalsSize) {
	super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.functions.Function#setArg(com.velvevo.xsldtm.xpath.Expression, int)
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgAgent = arg;
    else throw new WrongNumberArgsException("1");
  }

  /**
   * Execute the function. The function must return a valid object.
   *
   * @param xctxt The current execution context.
   *
   * @return A valid XObject.
   *
   * @throws javax.xml.transform.TransformerException
   */
  public XObject xExecute(XPathContext xctxt) throws Exception  {
    // The argument is resolved to an agent reference; wIsUseDefaultAgent allows the current
    // execution agent as fallback.
    IWAgent agent = wGetRefAgent(xctxt, fArgAgent.execute(xctxt));
    // An unresolved agent gives the empty string rather than null, so string tests in expressions
    // still work.
    return ((agent != null)?new XString(agent.hGetCode()):XString.EMPTYSTRING);
  }
  
  /**
   * Indique si la fonction permet de prendre l'agent d'exécution en cours.
   * Si la fonction renvoi true, alors si la fonction n'est pas appelé avec un premier paramètre permettant
   * d'identifier un agent, alors l'agent d'execution en cours sera testé.
   */
  protected boolean wIsUseDefaultAgent() {
  	return true;
  }
}
