/*
 * Returns, as a string, the result an agent or service produces for a given dialog. The second
 * argument is evaluated first to obtain the dialog; without one, the call yields the empty string.
 * The first argument is evaluated once, then resolved as an agent and, only when that fails, as a
 * service. The optional third argument is evaluated only after a result-bearing target is found,
 * and its object is passed to hGetResultat.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathResultat extends ZXPath {

  Expression fArgAgentService = null;

  Expression fArgDialog = null;

  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The third argument is optional and may be null; the first two are assumed to be set, because
    // checkNumberArgs requires at least two.
    return fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree()
        || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum < 2 || argNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgentService = arg;
    } else if (1 == argNum) {
      fArgDialog = arg;
    } else if (2 == argNum) {
      fArgArgument = arg;
    } else
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String res = null;
    IHDialog dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (dialog != null) {
      XObject oValue = fArgAgentService.execute(xctxt);
      // An agent that does not carry results stops here and does not fall back to the service
      // lookup.
      IWAgent refAgent = wGetAgent(xctxt, oValue);
      if (refAgent != null) {
        if (refAgent instanceof IWAgentAvecResultat) {
          Object arg = null;
          if (fArgArgument != null) arg = fArgArgument.execute(xctxt).object();
          res = ((IWAgentAvecResultat) refAgent).hGetResultat(dialog, arg).hGetValue();
        }
      } else {
        // Ca ne peut être qu'un service
        IWService refService = wGetService(xctxt, oValue);
        if (refService != null) {
          if (refService instanceof IWServiceAvecResultat) {
            Object arg = null;
            if (fArgArgument != null) arg = fArgArgument.execute(xctxt).object();
            res = ((IWServiceAvecResultat) refService).hGetResultat(dialog, arg).hGetValue();
          }
        }
      }
    }
    // A null result and an empty result both map to XString.EMPTYSTRING.
    if (res != null && res.length() > 0)
      return new XString(res);
    else
      return XString.EMPTYSTRING;
  }
}
