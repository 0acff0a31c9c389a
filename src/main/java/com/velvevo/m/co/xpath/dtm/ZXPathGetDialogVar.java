package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

public class ZXPathGetDialogVar extends ZXPath {

  protected Expression fArgKey = null;
  protected Expression fArgDialog = null;

  /**
   * Returns true if an argument can traverse outside the subtree.
   */
  @Override
  public boolean canTraverseOutsideSubtree() {
    // The dialog argument is set only when two arguments are given. The key is always set, because
    // at least one argument is required.
    return fArgKey.canTraverseOutsideSubtree() || fArgDialog != null && fArgDialog.canTraverseOutsideSubtree();
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum < 1 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  @Override
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    fArgKey.fixupVariables(varNames, globalsSize);
    if (fArgDialog != null) fArgDialog.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : key of the variable, argument 1 : dialog
   *
   */
  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgKey = arg;
    else if (1 == argNum) fArgDialog = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  /**
   * Returns the value of a dialog variable.
   *
   */
  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    if (fArgDialog != null) {
      dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    }
    // The context dialog is used only when no dialog argument was given. A dialog argument that
    // resolves to null is not replaced, and the result is XOBJECT_NULL.
    if (fArgDialog == null) {
      dialog = wGetDialogFromCtx(xctxt);
    }
    // Variables are read only from IWADialog dialogs; any other IHDialog gives XOBJECT_NULL.
    if (dialog != null && dialog instanceof IWADialog) {
      String key = fArgKey.execute(xctxt).str();
      // An empty key skips the lookup.
      if (key != null && key.length() > 0) {
        Object value = dialog.hGetVar(key);
        // A variable with no value also gives XOBJECT_NULL, not an empty string.
        if (value != null) return XObject.create(value);
      }
    }
    return XOBJECT_NULL;
  }

  private static final long serialVersionUID = -439258213592407168L;

}
