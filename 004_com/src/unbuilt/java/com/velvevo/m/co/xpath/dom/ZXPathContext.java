package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Fonction xpath retournant le contexte du dialogue courant (IHDialog . hGetContext( ))
 * Si un argument est présenté, c'est la clé de valeur dans le contexte du dialogue.
 * Retourne NULL si aucune valeur n'est trouvée.
 */
public class ZXPathContext extends ZXPath {
  protected Expression fKeyContext = null;

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Zero arguments returns the whole dialog context; one argument is a key within it.
    if ((argNum > 1)) throw new WrongNumberArgsException("0 or 1"); //$NON-NLS-1$
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (num == 0) fKeyContext = arg;
    else
      throw new WrongNumberArgsException("0 or 1"); //$NON-NLS-1$
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog curDialog = wGetDialogFromCtx(xctxt);
    Object context = null;
    if (fKeyContext == null) {
      context = curDialog.hGetContext();
    } else {
      String keyContext = fKeyContext.execute(xctxt).str();
      // A null key leaves the context null, which returns the null object instead of the whole
      // context.
      if (keyContext != null) {
        context = curDialog.hGetContext().hGet(keyContext);
      }
    }
    // A missing value maps to the null object, never to a null Java reference.
    return context != null ? XObject.create(context) : XOBJECT_NULL;
  }
}
