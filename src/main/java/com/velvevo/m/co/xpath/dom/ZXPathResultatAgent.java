/*
 * Computes a string through an agent resolved by wGetRefAgentAvecResultat. It uses the evaluation
 * context's dialog and passes on the object value of an optional second argument. A null agent, or
 * a null or empty result, gives the empty XPath string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathResultatAgent extends ZXPath {

  private static final long serialVersionUID = -8144051109330041834L;

  Expression fArgAgent = null;
  Expression fArgArgument = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts 1 or 2 arguments. setArg stores index 0 as the agent reference and index 1 as the
    // argument passed on.
    if ((argNum == 0) || (argNum > 2)) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgAgent = arg;
    } else if (1 == num) {
      fArgArgument = arg;
    } else throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IWAgentComputor agent = null;
    IHDialog dialog = null;
    String resultat = null;
    agent = wGetRefAgentAvecResultat(xctxt, fArgAgent.execute(xctxt));
    if (agent != null) {
      // The context dialog is fetched only after an agent has been found. It is handed to
      // computeAsString as is, even when it is null.
      dialog = wGetDialogFromCtx(xctxt);
      Object arg = null;
      if (fArgArgument != null) {
        arg = fArgArgument.execute(xctxt).object();
      }
      resultat = agent.computeAsString(dialog, arg);
    }
    if ((resultat != null) && (resultat.length() > 0)) {
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }
}
