/*
 * XPath extension function that returns the xhtmlContent result of an agent found by code. The
 * first argument gives the target code; the optional second gives a business code, which is
 * appended as <code>_A<business code>. The main agent with that ID is looked up in the calling
 * agent's instance, then its associated xhtmlContent agent, and that agent's non-empty result is
 * returned as a string. Any miss gives the empty string.
 */
package com.velvevo.m.ge.xpath.dom.builder;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathGetContent extends ZXPath {

  protected Expression fCodeModel = null;
  protected Expression fAxis = null;

  private static final long serialVersionUID = -2540327168347446112L;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Only counts above two are rejected here.
    if (pArgNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression pArg, int pNum) throws WrongNumberArgsException {
    // Index 0 is the target code and index 1 the business code; any higher index is refused.
    if (0 == pNum)
      fCodeModel = pArg;
    else if (1 == pNum)
      fAxis = pArg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(final XPathContext pXctxt) throws Exception {
    String idTarget = (fCodeModel != null) ? fCodeModel.execute(pXctxt).str() : null;
    String codeMetier = (fAxis != null) ? fAxis.execute(pXctxt).str() : null;
    if (idTarget != null) {
      // Example: code sec1 with business code fr gives sec1_Afr; an empty second argument leaves
      // the code unchanged.
      if (codeMetier != null && codeMetier.length() > 0) {
        StringBuffer sb = new StringBuffer(idTarget.length() + codeMetier.length() + "_A".length());
        sb.append(idTarget);
        sb.append("_A");
        sb.append(codeMetier);
        idTarget = sb.toString();
      }
      // The context dialog supplies both the instance used for the lookup and the dialog used to
      // compute the result.
      IWADialog agentDialog = (IWADialog)wGetDialogFromCtx(pXctxt);
      IWAgent agentTarget = agentDialog.hGetAgent().hGetInstance().hGetAgentPrinc(idTarget);
      if (agentTarget != null)
        agentTarget = agentTarget.hGetAgentAssoc("xhtmlContent");
      // instanceof is false for null, so this also covers a missing association.
      if (agentTarget != null && agentTarget instanceof IWAgentAvecResultat) {
        String txt = ((IWAgentAvecResultat)agentTarget).hGetResultat(agentDialog, null).hGetValue();
        // A null or empty result falls through to the empty string, the same as a missing agent.
        if (txt != null && txt.length() > 0)
          return new XString(txt);
      }
    }
    return XString.EMPTYSTRING;
  }

}
