/*
 * Returns the hGetDocSource of a component, wrapped in an XObject. With one argument, the agent is
 * resolved through wGetRefAgent and its component is used. With no argument, the component of the
 * agent in the vAgent variable is used, or else the vComp variable is taken as the component
 * itself. A null agent or component gives XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathSrcFileAgent extends ZXPath {

  private static final long serialVersionUID = -1654951916798667605L;

  protected Expression fArgAgent = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return (fArgAgent != null) && fArgAgent.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts 0 or 1 arguments. With none, fArgAgent stays null and xExecute switches to the
    // context variables.
    if (argNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgAgent = arg;
    } else throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // Le composant dont on renvoie le document source
    IWComposant c = null;
    // Si l'agent est spécifié
    if (fArgAgent != null) {
      // On cherche l'agent
      IWAgent agent = wGetRefAgent(xctxt, fArgAgent.execute(xctxt));
      if (agent != null) {
        c = agent.hGetComposant();
      }
    }
    // Si l'agent n'est pas spécifié
    else {
      // Si l'agent se trouve dans le contexte, on prend son composant, sinon le composant du contexte
      XObject agentobj = xctxt.getVariable(QNAME_VAGENT);
      // Both variables are cast without a check, so vAgent must hold an IWAgent and vComp an
      // IWComposant. When neither variable is set, an exception is raised instead of returning a
      // value.
      if (agentobj != null) {
        c = ((IWAgent) agentobj.object()).hGetComposant();
      }else{
        XObject compobj = xctxt.getVariable(QNAME_VCOMP);
        if (compobj == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vAgent' ou 'vComp'.");
        c = (IWComposant)compobj.object();
      }
    }
    if(c != null){
      return new XObject(c.hGetDocSource());
    }
    return XOBJECT_NULL;
  }
}
