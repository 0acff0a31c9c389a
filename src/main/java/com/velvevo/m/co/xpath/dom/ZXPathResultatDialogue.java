/*
 * Computes a result string for the dialog named by the first argument, choosing the computation by
 * the dialog's kind. An IWADialog uses the nearest IWAgentComputor among its agent and that
 * agent's ancestors. An IWSDialog uses its service when that service is an IWServiceAvecResultat.
 * The optional second argument is evaluated to an object and passed to whichever computation runs.
 * A dialog of another kind, a missing computor or an empty result gives the empty XPath string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathResultatDialogue extends ZXPath {

  private static final long serialVersionUID = -8144051109330041834L;

  Expression fArgDialog = null;
  Expression fArgArgument = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum == 0) || (argNum > 2)) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgDialog = arg;
    } else if (1 == num) {
      fArgArgument = arg;
    } else throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String resultat = null;
    IHDialog dialog = wGetRefDialog(xctxt, fArgDialog.execute(xctxt));
    if (dialog != null) {
      // The argument is evaluated before the dialog kind is checked, so its expression runs even
      // when neither branch below applies.
      Object arg = null;
      if (fArgArgument != null) {
        arg = fArgArgument.execute(xctxt).object();
      }
      if (dialog instanceof IWADialog) {
        IWAgent agent = ((IWADialog) dialog).hGetAgent();
        // Climbs the hGetAgentPere links. For a chain A to B to C in which only C is a computor,
        // the loop stops at C. If no agent in the chain is a computor, the loop ends with null and
        // there is no result.
        while ((agent != null) && !(agent instanceof IWAgentComputor)) {
          agent = agent.hGetAgentPere();
        }
        if (agent != null) resultat = ((IWAgentComputor) agent).computeAsString(dialog, arg);
      } else if (dialog instanceof IWSDialog) {
        IWService service = ((IWSDialog) dialog).hGetService();
        if (service instanceof IWServiceAvecResultat) resultat = ((IWServiceAvecResultat) service).hGetResultat(dialog, arg).getString();
      }
    }
    if ((resultat != null) && (resultat.length() > 0)) {
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }
}
