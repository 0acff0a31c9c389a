/*
 * Returns the source document of a component wrapped as an XObject, or XOBJECT_NULL when no
 * component is found. With one argument, the component comes from the agent that the argument
 * refers to. With no argument, it comes from the context's vAgent variable or, failing that, from
 * its vComp variable, and an exception is raised if neither is bound.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.fw.log.LogMgr;

public class ZXPathSrcFileAgent extends ZXPath {

  protected Expression fArgAgent = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum > 1) {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  /**
   * Only position 0 is accepted, since checkNumberArgs already refuses two or more arguments.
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
      // wGetRefAgent resolves the evaluated argument to an agent, and a null agent leads to
      // XOBJECT_NULL rather than an error.
      IWAgent vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx));
      if (vAgent != null) {
        vComp = vAgent.hGetComposant();
      }
    } else {
      // When both variables are bound, vAgent takes priority over vComp.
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
      return new XObject(vComp.hGetDocSource());
    }
    return XOBJECT_NULL;
  }

}
