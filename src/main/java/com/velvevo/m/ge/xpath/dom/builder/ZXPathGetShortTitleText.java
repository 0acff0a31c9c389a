/*
 * XPath extension function that returns the shortTitleText result of an agent found by code. It
 * takes one or two arguments: the target code, then an optional business code joined as
 * <code>_A<business code>. The main agent with that ID in the calling agent's instance is found,
 * then its associated shortTitleText agent, and that agent's non-empty result is returned as a
 * string. Any miss returns the empty string.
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

public class ZXPathGetShortTitleText extends ZXPath {

  protected Expression fCodeModel = null;
  protected Expression fAxis = null;

  private static final long serialVersionUID = -2540327168347446112L;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Exactly one or two arguments are accepted.
    if (pArgNum > 2 || pArgNum < 1)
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
      // Example: code s4 with business code de gives s4_Ade; an empty business code leaves s4
      // unchanged.
      if (codeMetier != null && codeMetier.length() > 0) {
        StringBuffer sb = new StringBuffer(idTarget.length() + codeMetier.length() + "_A".length());
        sb.append(idTarget);
        sb.append("_A");
        sb.append(codeMetier);
        idTarget = sb.toString();
      }
      // The context dialog gives both the instance used to find the agent and the dialog that
      // computes its result.
      IWADialog agentDialog = (IWADialog)wGetDialogFromCtx(pXctxt);
      IWAgent agentTarget = agentDialog.hGetAgent().hGetInstance().hGetAgentPrinc(idTarget);
      if (agentTarget != null)
        agentTarget = agentTarget.hGetAgentAssoc("shortTitleText");
      // instanceof is false for null, which also covers an absent association.
      if (agentTarget != null && agentTarget instanceof IWAgentAvecResultat) {
        String txt = ((IWAgentAvecResultat)agentTarget).hGetResultat(agentDialog, null).hGetValue();
        // A null or empty result returns the empty string, the same as when no agent is found.
        if (txt != null && txt.length() > 0)
          return new XString(txt);
      }
    }
    return XString.EMPTYSTRING;
  }

}
