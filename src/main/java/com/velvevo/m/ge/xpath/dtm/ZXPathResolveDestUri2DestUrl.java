/*
 * Provides a one-argument XPath function that turns a destination URI into a destination URL. It
 * does this by delegating to the generator of the current generation context. Unlike the buffer
 * functions, it checks the context type first and raises an explanatory exception when the context
 * is not a generation context. A null resolution comes back as the empty string.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResolveDestUri2DestUrl extends ZXPath {
  protected Expression fArgDestUri = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgDestUri.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgDestUri.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0)
      fArgDestUri = pArg;
    else
      throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {

    IHDialog vDialog = wGetDialogFromCtx(pCtx);
    IHContext vCtxDial = vDialog.hGetContext();
    // Guards the cast below, so that outside a generation context the call fails with the
    // exception built by HLogMgr instead of a ClassCastException.
    if (!(vCtxDial instanceof HContextGenerator)) {
      throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de génération (objet de type HContextGenerator).");
    }
    HContextGenerator vContext = (HContextGenerator) vDialog.hGetContext();
    IGenerator vGen = vContext.hGetGenerator();
    // The argument is evaluated only after the context check, so it is never evaluated outside a
    // generation context.
    String vDestUri = fArgDestUri.execute(pCtx).str();
    String vDestUrl = vGen.resolveDestUri2DestUrl(vDestUri);
    // A null URL from the generator is returned as the empty string, so callers can test the
    // result with string comparisons.
    return vDestUrl != null ? new XString(vDestUrl) : XString.EMPTYSTRING;
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#wIsUseDefaultDialog()
   */
  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

}
