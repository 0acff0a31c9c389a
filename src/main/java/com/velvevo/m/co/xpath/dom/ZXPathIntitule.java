/*
 * Returns the label of the agent that the single argument refers to. The result is the empty
 * string when no agent is resolved or the label is empty. The label is read from the agent's
 * composant and evaluated with the default dialog derived from the same argument result.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathIntitule extends ZXPath {

  protected Expression fArgAgent = null;

  private static final long serialVersionUID = -4646475049839200698L;
  
  /**
   * @see com.velvevo.xsldom.xpath.Expression#canTraverseOutsideSubtree()
   */
  @Override
  public boolean canTraverseOutsideSubtree() {
      return fArgAgent.canTraverseOutsideSubtree();
  }
  
  
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgent = arg;
    }
    else
      throw new WrongNumberArgsException("1");
  }

  /**
   * Returns the title of the referenced agent, or an empty string.
   * 
   * @param xctxt
   * @return
   * @throws Exception
   */
  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject oRef = fArgAgent.execute(xctxt);
    IWAgent refAgent = wGetRefAgent(xctxt, oRef);
    if (refAgent != null) {
      // The argument is evaluated only once; the agent and the default dialog are both derived
      // from that single result, oRef.
      String intitule = refAgent.hGetComposant().hGetIntitule().hGetValue(wGetRefDialogDefault(xctxt, oRef), refAgent, null);
      if (intitule.length() > 0) {
        return new XString(intitule);
      } else
        return XString.EMPTYSTRING;
    }
    return XString.EMPTYSTRING;
  }
}
