/*
 * Provides an XPath function that writes one entry into a named buffer of the current dialog's
 * generation context. It takes the buffer key, the entry and an optional value, and passes all
 * three to the context's setEntryBuffer. It always returns the null XPath object. With only two
 * arguments the value passed is null, and the context decides what that means.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

public class ZXPathSetEntryBuffer extends ZXPath {
  protected Expression fArgKeyBuffer = null;

  protected Expression fArgEntry = null;

  protected Expression fArgEntryValue = null;

  private static final long serialVersionUID = -8529330967233435012L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The key and the entry are required and dereferenced directly; only the optional value is
    // null-checked.
    return fArgKeyBuffer.canTraverseOutsideSubtree() || fArgEntry.canTraverseOutsideSubtree() || (fArgEntryValue != null && fArgEntryValue.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts the key, the entry and an optional value, so only counts 2 and 3 pass.
    if (!(pArgNum >= 2 && pArgNum <= 3))
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgKeyBuffer.fixupVariables(pVars, pGlobalsSize);
    fArgEntry.fixupVariables(pVars, pGlobalsSize);
    if (fArgEntryValue != null)
      fArgEntryValue.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0)
      fArgKeyBuffer = pArg;
    else if (pArgNum == 1)
      fArgEntry = pArg;
    else if (pArgNum == 2)
      fArgEntryValue = pArg;
    else
      throw new WrongNumberArgsException("2 or 3");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vDialog = wGetDialogFromCtx(pCtx);
    // The cast assumes the dialog's context is an HContextGenerator; any other context raises
    // ClassCastException.
    HContextGenerator vContext = (HContextGenerator) vDialog.hGetContext();
    // The entry and the value are evaluated before the key expression, so any side effects of the
    // arguments happen in that order.
    Object vEntry = fArgEntry.execute(pCtx).object();
    Object vValue = fArgEntryValue != null ? fArgEntryValue.execute(pCtx).object() : null;
    vContext.setEntryBuffer(fArgKeyBuffer.execute(pCtx).str(), vEntry, vValue);
    return XOBJECT_NULL;
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#wIsUseDefaultDialog()
   */
  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

}
