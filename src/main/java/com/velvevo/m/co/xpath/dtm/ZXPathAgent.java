/*
 * Returns an agent wrapped in an XAgent, or XOBJECT_NULL when none is found. With one argument,
 * the reference is resolved by wGetRefAgent, with strings taken relative to vAgent. With two, the
 * second argument gives the scope, and the first one's string value is looked up in it: through
 * hGoToAgent in an IWADialog, or through hGetAgentParRef in a parent agent.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

public class ZXPathAgent extends ZXPath{
  Expression fArg1 = null;
  Expression fArg2 = null;
  private static final long serialVersionUID = -629052771965976686L;

  public boolean canTraverseOutsideSubtree(){
    // The second argument is optional, so it is consulted only when present.
    return fArg1.canTraverseOutsideSubtree() ? true : fArg2 == null ? false : fArg2.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if (argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  public void fixupVariables(Vector vars, int globalsSize){
    super.fixupVariables(vars, globalsSize);
    fArg1.fixupVariables(vars, globalsSize);
    if (fArg2 != null) fArg2.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException{
    if (0 == num) fArg1 = arg;
    else if (1 == num) fArg2 = arg;
    else throw new WrongNumberArgsException("1 or 2");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception{
    IWAgent agent = null;
    XObject v1 = fArg1.execute(xctxt);
    if (fArg2 == null){
      // reference d'agent (code, id) ou agent
      agent = wGetRefAgent(xctxt, v1);
    } else {
      XObject v2 = fArg2.execute(xctxt);
      IHDialog dialog = wGetDialog(xctxt, v2);
      // A dialog is tried first; a dialog that is not an IWADialog leaves agent null, and the
      // parent-agent lookup is not tried.
      if (dialog != null){
        if (dialog instanceof IWADialog){
          agent = (((IWADialog)dialog).hGoToAgent(v1.str()));
        }
      } else {
        IWAgent agentPere = wGetAgent(xctxt, v2);
        if (agentPere != null){
          agent = agentPere.hGetAgentParRef(v1.str());
        }
      }
    }
    // A plain XObject around an XAgent has the unknown type that wGetAgent and wGetRefAgent
    // unwrap.
    if (agent != null) return new XObject(new XAgent(agent));
    return XOBJECT_NULL;
  }
  protected boolean wIsUseDefaultAgent(){
    return true;
  }
}
