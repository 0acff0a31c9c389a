/*
 * Provides a one-argument XPath function that resolves its argument to an agent. It returns that
 * agent's unique identifier as issued by the generator of the current generation context. If no
 * agent is resolved, or the identifier lookup fails, it returns the empty string. A lookup failure
 * is published to the log rather than thrown.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;

public class ZXPathIdExportAgent extends ZXPath {
  protected Expression fArgAgent = null;

  private static final long serialVersionUID = -375618813502791331L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgent.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else
      throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    // wGetRefAgent turns the evaluated argument into an agent; a null agent skips the lookup
    // entirely.
    IWAgent vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx));
    if (vAgent != null) {
      try {
        // The cast to HContextGenerator happens inside the try, so a dialog context of another
        // type is also logged and answered with the empty string.
        return new XString(((HContextGenerator) wGetDialogFromCtx(pCtx).hGetContext()).hGetGenerator().wGetIdUnique(vAgent));
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
    return XString.EMPTYSTRING;
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#wIsUseDefaultDialog()
   */
  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#wIsUseDefaultAgent()
   */
  @Override
  protected boolean wIsUseDefaultAgent() {
    return true;
  }

}
