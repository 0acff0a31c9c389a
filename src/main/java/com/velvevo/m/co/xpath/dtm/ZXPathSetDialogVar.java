/*
 * An XPath extension function that stores a value in a dialog variable. Its arguments are a key, a
 * value and an optional dialog; without the dialog argument, the dialog comes from the evaluation
 * context. On success it returns the value expression's result unchanged, so the call can sit
 * inside a larger expression. Otherwise it returns XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

public class ZXPathSetDialogVar extends ZXPath {

  protected Expression fArgKey = null;
  protected Expression fArgValue = null;
  protected Expression fArgDialog = null;
  private static final long serialVersionUID = -439258213592407168L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The key and value arguments are required, while the dialog argument counts only when
    // present.
    return fArgKey.canTraverseOutsideSubtree() || fArgValue.canTraverseOutsideSubtree() || (fArgDialog != null && fArgDialog.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum < 2 || argNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgKey.fixupVariables(vars, globalsSize);
    fArgValue.fixupVariables(vars, globalsSize);
    if (fArgDialog != null) fArgDialog.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) {
      fArgKey = arg;
    } else if(1 == argNum) {
        fArgValue = arg;
    } else if(2 == argNum) {
        fArgDialog = arg;
    } else throw new WrongNumberArgsException("1");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    // Exactly one lookup runs: the explicit dialog argument if given, otherwise the dialog from
    // the context.
    if (fArgDialog != null) dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (fArgDialog == null) dialog = wGetDialogFromCtx(xctxt);
    if (dialog != null && dialog instanceof IWADialog) {
      // The key is checked before the value is evaluated, so with an empty key the value
      // expression never runs.
      String key = fArgKey.execute(xctxt).str();
      if(key != null && key.length() > 0) {
        XObject value = fArgValue.execute(xctxt);
        // The raw object inside the XObject is stored as the variable, while the XObject wrapper
        // itself is what the function returns.
        dialog.hSetVar(key, value.object());
        return value;
      }
    }
    return XOBJECT_NULL;
  }

}
