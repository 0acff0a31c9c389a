/*
 * Returns the source element of a component as a node-set, or XOBJECT_NULL when no component is
 * found. The component comes from the agent named by the single optional argument. Without that
 * argument, it comes from the context's vAgent variable, then from its vComp variable. An
 * exception is raised when neither variable is bound.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.fw.log.LogMgr;

public class ZXPathSrcElemAgent extends ZXPath {

  protected Expression fArgAgent = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum > 1) {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  /**
   * Only position 0 is valid, and any other position is refused with the same message as
   * checkNumberArgs.
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IWComposant vComp = null;
    if (fArgAgent != null) {
      // If the argument resolves to no agent, the call ends with XOBJECT_NULL instead of an
      // exception.
      IWAgent vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx));
      if (vAgent != null) {
        vComp = vAgent.hGetComposant();
      }
    } else {
      // vAgent is checked first, so vComp is consulted only when no agent is bound.
      XObject vXObjContext = pCtx.getVariable(QNAME_VAGENT);
      if (vXObjContext != null){
        IWAgent vAgent = (IWAgent)vXObjContext.object();
        vComp = vAgent.hGetComposant();
      } else {
        vXObjContext = pCtx.getVariable(QNAME_VCOMP);
        if (vXObjContext==null) {
          throw LogMgr.newException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vAgent' ou 'vComp'.");
        }
        vComp = (IWComposant)vXObjContext.object();
      }
    }
    if (vComp != null){
      // Wrapping the element as an XNodeSet lets callers apply further path steps to it.
      return new XNodeSet(vComp.hGetElemSource());
    }
    return XOBJECT_NULL;
  }

}
