/*
 * Evaluates a one-argument XPath extension function. The argument is resolved to a dialog through
 * wGetRefDialog. When that dialog is an IWADialog, its hGetUrlInInstance text is returned as an
 * XPath string. Any other outcome, including a null dialog, gives the empty string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathPathDialogAgent extends ZXPath {

  private static final long serialVersionUID = -1654951916798667605L;

  /**
   * Holds the single argument, which setArg stores at index 0. canTraverseOutsideSubtree reads it
   * without a null check, so it has to be set before that method is called.
   */
  protected Expression fArgAgent = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgAgent = arg;
    } else throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = wGetRefDialog(xctxt, fArgAgent.execute(xctxt));
    if (dialog != null) {
      if (dialog instanceof IWADialog) return new XString(((IWADialog) dialog).hGetUrlInInstance());
    }
    return XString.EMPTYSTRING;
  }
}
