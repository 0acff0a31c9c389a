/*
 * An XPath extension function of one argument: it resolves that argument to a dialog through the
 * inherited wGetRefDialog helper and returns that dialog's URL within its instance. Only dialogs
 * that are IWADialog supply such a URL. The sole argument must be stored through setArg before
 * canTraverseOutsideSubtree, fixupVariables or xExecute use fArgAgent.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathPathDialogAgent extends ZXPath {

  protected Expression fArgAgent = null;
  private static final long serialVersionUID = -1654951916798667605L;


  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) {
      fArgAgent = arg;
    } else throw new WrongNumberArgsException("1");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = wGetRefDialog(xctxt, fArgAgent.execute(xctxt));
    // A null dialog, or a dialog of any other kind, falls through to the empty string instead of
    // raising an error.
    if (dialog != null && dialog instanceof IWADialog) {
      return new XString(((IWADialog)dialog).hGetUrlInInstance());
    }
    return XString.EMPTYSTRING;
  }
}
