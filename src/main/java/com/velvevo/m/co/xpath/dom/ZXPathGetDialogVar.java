package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Fonction xpath retournant la valeur d'une variable de dialogue dont la clé est le premier argument.
 * Le dialogue est celui du contexte courant, ou celui désigné par le second argument s'il est présent.
 * <br/> La fonction retourne :
 * <ul>
 * <li>La valeur de la clé</li>
 * <li>NULL si le dialogue ou la variable n'existe pas</li>
 * </ul>
 */
public class ZXPathGetDialogVar extends ZXPath {

  protected Expression fArgKey = null;
  protected Expression fArgDialog = null;

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum < 1 || argNum > 2))
      throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
  }
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) fArgKey = arg;
    else if (1 == num) fArgDialog = arg;
    else throw new WrongNumberArgsException("1"); //$NON-NLS-1$
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    // With a second argument its value names the dialog; without one the dialog of the current
    // context is used.
    if (fArgDialog != null) {
      XObject xobj = fArgDialog.execute(xctxt);      
      dialog = wGetDialog(xctxt, xobj);
    }
    if (fArgDialog == null) {
      dialog = wGetDialogFromCtx(xctxt);
    }
    // Only IWADialog dialogs have their variables read; any other dialog gives the null object.
    if (dialog != null && dialog instanceof IWADialog) {
      String key = fArgKey.execute(xctxt).str();
      // An empty or null key returns the null object without looking up a variable.
      if (key != null && key.length() > 0) {
        Object context =  dialog.hGetVar(key);
        if (context != null) {
          return XObject.create(context);
        }
      }
    }
    return XOBJECT_NULL;
  }
}
