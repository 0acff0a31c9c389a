/*
 * Computes a result string from an agent or a service, run against a given dialog. The arguments
 * are the agent-or-service reference, the dialog, and an optional argument object that is passed
 * through to the computation. The first argument is evaluated once and tried as an agent through
 * wGetAgent. Only when no agent is found is the same value tried as a service through wGetService.
 * On every path, a null or empty result becomes the empty XPath string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathResultat extends ZXPath {

  private static final long serialVersionUID = -8144051109330041834L;

  Expression fArgAgentService = null;
  Expression fArgDialog = null;
  Expression fArgArgument = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum < 2) || (argNum > 3)) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgAgentService = arg;
    } else if (1 == num) {
      fArgDialog = arg;
    } else if (2 == num) {
      fArgArgument = arg;
    } else throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IWAgent agent = null;
    IWService service = null;
    String resultat = null;
    // The dialog is resolved first. If it is null, neither the agent-or-service reference nor the
    // optional argument is evaluated.
    IHDialog dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (dialog != null) {
      XObject xob = fArgAgentService.execute(xctxt);
      agent = wGetAgent(xctxt, xob);
      if (agent != null) {
        // An agent that is found but is not an IWAgentComputor yields no result, and the service
        // lookup is not tried in that case.
        if (agent instanceof IWAgentComputor) {
          Object arg = null;
          // The optional argument is evaluated only on the branch that uses it, so it runs at most
          // once per call.
          if (fArgArgument != null) {
            arg = fArgArgument.execute(xctxt).object();
          }
          resultat = ((IWAgentComputor) agent).computeAsString(dialog, arg);
        }
      } else {
        service = wGetService(xctxt, xob);
        if (service != null) {
          if (service instanceof IWServiceAvecResultat) {
            Object arg = null;
            if (fArgArgument != null) {
              arg = fArgArgument.execute(xctxt).object();
            }
            resultat = (((IWServiceAvecResultat) service).hGetResultat(dialog, arg)).getString();
          }
        }
      }
    }
    if ((resultat != null) && (resultat.length() > 0)) {
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }
}
