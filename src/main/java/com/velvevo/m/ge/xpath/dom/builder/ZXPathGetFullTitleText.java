/*
 * XPath extension function that returns the fullTitleText result of an agent found by code. It
 * takes one or two arguments: the target code, then an optional business code joined as
 * <code>_A<business code>. The main agent with that ID in the calling agent's instance is looked
 * up, followed by its associated fullTitleText agent, whose non-empty result is returned as a
 * string. Every miss yields the empty string.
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

public class ZXPathGetFullTitleText extends ZXPath {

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
    // Index 0 fills the target code and index 1 the business code; any higher index is refused.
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
      // Example: code ch2 with business code en gives ch2_Aen; an empty second argument leaves ch2
      // unchanged.
      if (codeMetier != null && codeMetier.length() > 0) {
        StringBuffer sb = new StringBuffer(idTarget.length() + codeMetier.length() + "_A".length());
        sb.append(idTarget);
        sb.append("_A");
        sb.append(codeMetier);
        idTarget = sb.toString();
      }
      // The context dialog provides the instance for the lookup and the dialog that computes the
      // result.
      IWADialog agentDialog = (IWADialog)wGetDialogFromCtx(pXctxt);
      IWAgent agentTarget = agentDialog.hGetAgent().hGetInstance().hGetAgentPrinc(idTarget);
      if (agentTarget != null)
        agentTarget = agentTarget.hGetAgentAssoc("fullTitleText");
      // instanceof is false for null, so this also handles a missing association.
      if (agentTarget != null && agentTarget instanceof IWAgentAvecResultat) {
        String txt = ((IWAgentAvecResultat)agentTarget).hGetResultat(agentDialog, null).hGetValue();
        // A null or empty title is treated like a missing agent and gives the empty string.
        if (txt != null && txt.length() > 0)
          return new XString(txt);
      }
    }
    return XString.EMPTYSTRING;
  }

}
