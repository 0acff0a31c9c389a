package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

/**
 * Returns the title of the referenced agent's component as a string.
 */
public class ZXPathIntitule extends ZXPath {

  protected Expression fArgAgent = null;

  /**
   * Returns true if the argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    fArgAgent.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : reference to the agent
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgAgent = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  /**
   * Returns the title of the agent's component.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject refAgentXObj = fArgAgent.execute(xctxt);
    // An unresolved agent reference gives an empty string.
    IWAgent agent = wGetRefAgent(xctxt, refAgentXObj);
    // The same reference object also selects the dialog used to render the title.
    return agent != null ? new XString(agent.hGetComposant().hGetIntitule().getString(wGetRefDialogDefault(xctxt, refAgentXObj), agent, null)) : XString.EMPTYSTRING;
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

  @Override
  protected boolean wIsUseDefaultAgent() {
    return true;
  }

  private static final long serialVersionUID = -4646475049839200698L;

}
