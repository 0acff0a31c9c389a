/*
 * An XPath extension function that clears a variable on a dialog. The first argument gives the
 * key; the optional second names the dialog, and without it the dialog is taken from the
 * evaluation context. The variable is cleared by writing null under its key, and the function
 * returns the inherited XOBJECT_NULL on every path.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

public class ZXPathRemoveDialogVar extends ZXPath {

  protected Expression fArgKey = null;
  protected Expression fArgDialog = null;
  private static final long serialVersionUID = -439258213592407168L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The dialog argument is optional, so it is consulted only when present.
    return fArgKey.canTraverseOutsideSubtree() || (fArgDialog != null && fArgDialog.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum < 1 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgKey.fixupVariables(vars, globalsSize);
    if (fArgDialog != null) fArgDialog.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) {
      fArgKey = arg;
    } else if(1 == argNum) {
      fArgDialog = arg;
    } else throw new WrongNumberArgsException("1");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    // Exactly one of these two lookups runs: an explicit dialog argument is used when given,
    // otherwise wGetDialogFromCtx supplies the dialog.
    if (fArgDialog != null) dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (fArgDialog == null) dialog = wGetDialogFromCtx(xctxt);
    if (dialog != null && dialog instanceof IWADialog) {
      // The key is evaluated only once a qualifying dialog is found, so for other dialogs the key
      // expression never runs.
      String key = fArgKey.execute(xctxt).str();
      // A null or empty key is ignored; for example, a key argument that evaluates to an empty
      // string removes nothing.
      if(key != null && key.length() > 0) dialog.hSetVar(key, null);
    }
    return XOBJECT_NULL;
  }

}
