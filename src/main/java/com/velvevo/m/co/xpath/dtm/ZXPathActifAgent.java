/*
 * Returns, as an XPath boolean, whether the agent designated by the single argument is active in a
 * dialog, and false when no agent is found. Both the vDialog and vAgent defaults are enabled, so
 * fixupVariables records both global indices for the fallbacks.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XBooleanStatic;
import org.apache.xpath.objects.XObject;

public class ZXPathActifAgent extends ZXPath {
  protected Expression fArgAgent = null;

  private static final long serialVersionUID = -5089750438749180622L;

  public boolean canTraverseOutsideSubtree(){
    return fArgAgent.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if (argNum != 1){
      throw new WrongNumberArgsException("1");
    }
  }

  public void fixupVariables(Vector vars, int globalsSize){
    // The base call records this function's own global indices; the argument then needs its own
    // fixup for any variables it uses.
    super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException{
    if (0 == num){
      fArgAgent = arg;
    } else{
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception{
    XObject va = fArgAgent.execute(xctxt);
    IWAgent agent = wGetRefAgent(xctxt, va);
    if (agent != null){
      // The same value picks the dialog: a dialog object is used as is, a string goes through
      // hGoTo, and otherwise the vDialog global applies.
      return (agent.hIsActif(wGetRefDialogDefault(xctxt, va)) ? XBooleanStatic.S_TRUE : XBooleanStatic.S_FALSE);
    }
    return XBooleanStatic.S_FALSE;
  }
  protected boolean wIsUseDefaultDialog(){
    return true;
  }
  protected boolean wIsUseDefaultAgent(){
    return true;
  }
}
