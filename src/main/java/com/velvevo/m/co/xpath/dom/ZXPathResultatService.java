/*
 * Computes a result string from a service resolved by wGetRefService. The evaluation context's
 * dialog and an optional second argument are passed to hGetResultat. A null service, or one that
 * is not an IWServiceAvecResultat, gives the empty XPath string, and so does a null or empty
 * result.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathResultatService extends ZXPath {

  private static final long serialVersionUID = -8144051109330041834L;

  Expression fArgService = null;
  Expression fArgArgument = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgService.canTraverseOutsideSubtree() || ((fArgArgument != null) && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum == 0) || (argNum > 2)) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgService = arg;
    } else if (1 == num) {
      fArgArgument = arg;
    } else throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IWService service = null;
    String resultat = null;
    service = wGetRefService(xctxt, fArgService.execute(xctxt));
    // The context dialog and the optional argument are evaluated only once the service is known to
    // produce a result, so both are skipped otherwise.
    if ((service != null) && (service instanceof IWServiceAvecResultat)) {
      IHDialog dialog = wGetDialogFromCtx(xctxt);
      Object arg = null;
      if (fArgArgument != null) {
        arg = fArgArgument.execute(xctxt).object();
      }
      // Only the text of the returned result is kept. What getString yields is what reaches the
      // null-or-empty test below.
      resultat = (((IWServiceAvecResultat) service).hGetResultat(dialog, arg)).getString();
    }
    if ((resultat != null) && (resultat.length() > 0)) {
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }
}
