/*
 * Provides an XPath function that sets or clears a named buffer in the generation context of the
 * current dialog. Given a key and a value object, it stores the value under the key. Given only
 * the key, or a value that evaluates to a null object, it removes the buffer. It always returns
 * the null XPath object, so it is called only for its effect on the context.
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

public class ZXPathInitBuffer extends ZXPath {
  protected Expression fArgKeyBuffer = null;

  protected Expression fArgImplBuffer = null;

  private static final long serialVersionUID = -8529330933435012L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgKeyBuffer.canTraverseOutsideSubtree() || (fArgImplBuffer != null && fArgImplBuffer.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts the buffer key plus an optional value, so only counts 1 and 2 pass.
    if (!(pArgNum >= 1 && pArgNum <= 2))
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgKeyBuffer.fixupVariables(pVars, pGlobalsSize);
    if (fArgImplBuffer != null)
      fArgImplBuffer.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0)
      fArgKeyBuffer = pArg;
    else if (pArgNum == 1)
      fArgImplBuffer = pArg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vDialog = wGetDialogFromCtx(pCtx);
    // The cast assumes the dialog's context is an HContextGenerator; any other context raises
    // ClassCastException.
    HContextGenerator vContext = (HContextGenerator) vDialog.hGetContext();
    String vKey = fArgKeyBuffer.execute(pCtx).str();
    Object vObj = fArgImplBuffer != null ? fArgImplBuffer.execute(pCtx).object() : null;
    // A null value means removal; null is never stored under the key.
    if (vObj == null)
      vContext.removeBuffer(vKey);
    else
      vContext.putBuffer(vKey, vObj);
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
