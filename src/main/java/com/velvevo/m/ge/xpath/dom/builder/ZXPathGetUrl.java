/*
 * XPath extension function that returns a result from the target agent itself, with no associated
 * agent in between. The code is built from the target code and an optional business code, joined
 * as <code>_A<business code>. That code finds a main agent in the calling agent's instance. The
 * result is computed in a new dialog made from the calling dialog, with an empty hierarchy and the
 * prefix act:. An empty result or a missing agent gives the empty string.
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

import java.util.Collections;

public class ZXPathGetUrl extends ZXPath {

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
    if (0 == pNum) {
      fCodeModel = pArg;
    } else if (1 == pNum) {
      fAxis = pArg;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public XObject xExecute(final XPathContext pXctxt) throws Exception {
    String idTarget = (fCodeModel != null) ? fCodeModel.execute(pXctxt).str() : null;
    String codeMetier = (fAxis != null) ? fAxis.execute(pXctxt).str() : null;
    if (idTarget != null) {
      // Example: code home with business code fr gives home_Afr.
      if (codeMetier != null && codeMetier.length() > 0) {
        StringBuffer sb = new StringBuffer(idTarget.length() + codeMetier.length() + "_A".length());
        sb.append(idTarget);
        sb.append("_A");
        sb.append(codeMetier);
        idTarget = sb.toString();
      }
      IWADialog agentDialog = (IWADialog)wGetDialogFromCtx(pXctxt);
      IWAgent agentTarget = agentDialog.hGetAgent().hGetInstance().hGetAgentPrinc(idTarget);
      if (agentTarget != null && agentTarget instanceof IWAgentAvecResultat) {
        // A fresh dialog for the target, derived from the caller's dialog, so setting its
        // hierarchy does not touch the caller's dialog object.
        IWADialog dialog = agentTarget.hNewDialog(agentDialog);
        dialog.hSetHier(Collections.EMPTY_LIST);
        // The act: prefix is passed here, while the other lookups in this package pass null.
        String txt = ((IWAgentAvecResultat)agentTarget).hGetResultat(dialog, "act:").hGetValue();
        // A null or empty result falls through to the empty string.
        if (txt != null && txt.length() > 0)
          return new XString(txt);
      }
    }
    return XString.EMPTYSTRING;
  }

}
