/*
 * An XPath function that builds an identifier from a dialog's agent hierarchy. The argument is
 * evaluated and resolved to a dialog through wGetRefDialog. For an IWADialog, it appends the
 * generator's unique id of each agent from hGetHier, each followed by '_', then the id of the
 * dialog's own agent. For example, hierarchy A, B with agent C gives "idA_idB_idC". Any other
 * dialog, or any exception while building, yields the empty string, and the exception is logged.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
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

import java.util.Iterator;
import java.util.Vector;

public class ZXPathIdExportAgentHier extends ZXPath {
  protected Expression fArgDialog = null;

  private static final long serialVersionUID = -3885291021478666234L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgDialog.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    // The argument expression gets the same variable table as the function, so variables inside
    // the argument are fixed up too.
    fArgDialog.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgDialog = pArg;
    } else
      throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vDialog = wGetRefDialog(pCtx, fArgDialog.execute(pCtx));
    // A null or non-agent dialog skips straight to the empty-string result.
    if (vDialog != null && vDialog instanceof IWADialog) {
      try {
        StringBuilder vBuf = new StringBuilder();
        IWAgent vAgent = null;
        Iterator vHierIt = ((IWADialog) vDialog).hGetHier().iterator();
        // The generator comes from the context's dialog, not from the argument's dialog. A context
        // that is not an HContextGenerator raises a ClassCastException here, which the catch below
        // turns into an empty result.
        IGenerator vGen = ((HContextGenerator) wGetDialogFromCtx(pCtx).hGetContext()).hGetGenerator();
        while (vHierIt.hasNext()) {
          vAgent = (IWAgent) vHierIt.next();
          vBuf.append(vGen.wGetIdUnique(vAgent));
          vBuf.append('_');
        }
        // The dialog's own agent closes the id, so there is no trailing '_'. With an empty
        // hierarchy, the result is just this id.
        vBuf.append(vGen.wGetIdUnique(((IWADialog) vDialog).hGetAgent()));
        return new XString(vBuf.toString());
      } catch (Exception e) {
        // The error is only logged, and control falls through to the empty string.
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

}
