/*
 * Clears one dialog variable from XPath by setting it to null. The key argument is evaluated to
 * text. The dialog comes from the optional second argument or, when that argument is absent, from
 * the evaluation context. Only IWADialog instances are changed, and the function always returns
 * XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathRemoveDialogVar extends ZXPath {

  private static final long serialVersionUID = -4392582113259407168L;

  protected Expression fArgKey = null;

  protected Expression fArgDialog = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgKey.canTraverseOutsideSubtree() || ((fArgDialog != null) && fArgDialog.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum < 1) || (argNum > 2)) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgKey = arg;
    } else if (1 == num) {
      fArgDialog = arg;
    } else throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    // The two assignments are exclusive because both test fArgDialog. If a dialog argument is
    // given but resolves to null, there is no fallback to the context and nothing is removed.
    if (fArgDialog != null) dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (fArgDialog == null) dialog = wGetDialogFromCtx(xctxt);
    if ((dialog != null) && (dialog instanceof IWADialog)) {
      String key = fArgKey.execute(xctxt).str();
      // An empty key is ignored. The key expression is evaluated only after the dialog check has
      // passed.
      if ((key != null) && (key.length() > 0)) {
        dialog.hSetVar(key, null);
      }
    }
    return XOBJECT_NULL;
  }

}
