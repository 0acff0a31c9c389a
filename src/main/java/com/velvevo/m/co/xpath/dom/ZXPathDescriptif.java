/*
 * Returns, as an XPath string, the descriptive text of the agent given as the single argument. The
 * argument is resolved to an agent through wGetRefAgent; the text comes from the agent component's
 * descriptif, evaluated with the reference dialog derived from the same argument and with the
 * agent itself.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Récupère le descriptif pour l'agent passé en paramètre
 */
public class ZXPathDescriptif extends ZXPath {
  protected Expression fArgAgent = null;

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum != 1)) throw new WrongNumberArgsException("1"); //$NON-NLS-1$
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (num == 0) fArgAgent = arg;
    else
      throw new WrongNumberArgsException("1"); //$NON-NLS-1$
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject xobj = fArgAgent.execute(xctxt);
    IWAgent refAgent = wGetRefAgent(xctxt, xobj);
    // An unresolved agent and an empty text both yield the shared empty XString.
    if (refAgent != null) {
      String s = refAgent.hGetComposant().hGetDescriptif().getString(wGetRefDialogDefault(xctxt, xobj), refAgent, null);
      if (s.length() > 0) return new XString(s);
    }
    return XString.EMPTYSTRING;
  }
}
