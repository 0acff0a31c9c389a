/*
 * Provides an XPath extension function reading the context of the current dialog. With no argument
 * it returns the whole context object. With a key, it returns the value stored under that key,
 * wrapped by XObject.create. A null value gives XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathContext extends ZXPath {
  
  protected Expression fKeyContext = null;

  public boolean canTraverseOutsideSubtree() {
    // With no key argument, nothing is evaluated, so the answer is false.
    return fKeyContext != null && fKeyContext.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Zero or one argument is accepted; only more than one is rejected.
    if (argNum > 1) {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fKeyContext = arg;
    } else {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = this.wGetDialogFromCtx(xctxt);
    Object val = null;
    if (fKeyContext == null) {
      val = dialog.hGetContext();
    } else {
      String key = fKeyContext.execute(xctxt).str();
      // The key is compared with null only; an empty key is still looked up.
      if (key != null) {
        val = dialog.hGetContext().hGet(key);
      }
    }
    return (val != null) ? XObject.create(val) : XOBJECT_NULL;
  }

  private static final long serialVersionUID = -8529330967233435012L;
}
