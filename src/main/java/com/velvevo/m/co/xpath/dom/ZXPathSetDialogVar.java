/*
 * Sets one variable on a dialog from XPath, taking a key, a value and an optional dialog argument.
 * When no dialog argument is given, the dialog of the evaluation context is used. On an IWADialog
 * with a non-empty key, the object form of the value is stored and the evaluated value itself is
 * returned, so the call can sit inside a larger expression. Otherwise XOBJECT_NULL is returned.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathSetDialogVar extends ZXPath {

  private static final long serialVersionUID = -4392582113259407168L;

  protected Expression fArgKey = null;

  protected Expression fArgValue = null;

  protected Expression fArgDialog = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgKey.canTraverseOutsideSubtree()
    || fArgValue.canTraverseOutsideSubtree()
    || ((fArgDialog != null) && fArgDialog.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum < 2) || (argNum > 3)) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgKey = arg;
    } else if (1 == num) {
      fArgValue = arg;
    } else if (2 == num) {
      fArgDialog = arg;
    } else throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    // The two assignments are exclusive because both test fArgDialog. A dialog argument that
    // resolves to null does not fall back to the context.
    if (fArgDialog != null) dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (fArgDialog == null) dialog = wGetDialogFromCtx(xctxt);
    if ((dialog != null) && (dialog instanceof IWADialog)) {
      String key = fArgKey.execute(xctxt).str();
      if ((key != null) && (key.length() > 0)) {
        // The value expression runs only after the dialog and key checks pass. It is never
        // evaluated for an empty key or for a dialog of another kind.
        XObject valeur = fArgValue.execute(xctxt);
        dialog.hSetVar(key, valeur.object());
        return valeur;
      }
    }
    return XOBJECT_NULL;
  }

}
