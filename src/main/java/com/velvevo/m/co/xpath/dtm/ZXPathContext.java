/*
 * Implements context(key?) for Xalan, working on the dialog that wGetDialogFromCtx returns. With
 * no argument, xExecute returns that dialog's whole context. With one argument, it evaluates the
 * key to a string and looks it up in that context, and a missing value becomes XOBJECT_NULL rather
 * than an empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

/**
 * context(cle?) : le contexte du dialogue courant ('vDialog'), ou la valeur rangée sous la clé
 * dans ce contexte ; null si la clé n'y est pas.
 */
public class ZXPathContext extends ZXPath {

  /**
   * Optional key expression, null when the function is called with no argument; every method
   * checks for that null before using it.
   */
  protected Expression fKeyContext = null;

  private static final long serialVersionUID = -8529330967233435013L;

  public boolean canTraverseOutsideSubtree() {
    return fKeyContext != null && fKeyContext.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts zero or one argument, so context() with no key is valid.
    if (argNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    if (fKeyContext != null) fKeyContext.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fKeyContext = arg;
    else
      throw new WrongNumberArgsException("0 or 1");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = wGetDialogFromCtx(xctxt);
    Object val = null;
    if (fKeyContext == null) {
      val = dialog.hGetContext();
    } else {
      String key = fKeyContext.execute(xctxt).str();
      // A null key leaves val null, so the result is XOBJECT_NULL.
      if (key != null) val = dialog.hGetContext().hGet(key);
    }
    // XObject.create picks the XObject kind from the value's Java type, so a String comes back as
    // an XString, while other objects such as the context itself are wrapped.
    return (val != null) ? XObject.create(val) : XOBJECT_NULL;
  }

  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
