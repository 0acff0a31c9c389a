/*
 * Implements an XPath function that asks a service for its result, with an optional argument, and
 * returns that result as a string. The first argument only selects the service; the dialog handed
 * to the service comes from the evaluation context. setArg fills the two slots by position, and
 * fixupVariables and xExecute then use them.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResultatService extends ZXPath {

  Expression fArgService = null;
  Expression fArgArgument = null;
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgService.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  /**
   * Minimum de 1 argument
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Only one or two arguments pass; zero, or three and more, raise WrongNumberArgsException.
    if (argNum == 0 || argNum > 2) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgService.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) {
      fArgArgument.fixupVariables(vars, globalsSize);
    }
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgService = arg;
    } else if (1 == argNum) {
      fArgArgument = arg;
    } else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String result = null;
    // A service that is not an IWServiceAvecResultat is skipped and result stays null, which ends
    // up as the empty string.
    IWService service = wGetRefService(xctxt, fArgService.execute(xctxt));
    if (service != null && service instanceof IWServiceAvecResultat) {
      IHDialog dialog = wGetDialogFromCtx(xctxt);
      Object argument = null;
      if (fArgArgument != null) {
        // An XAgent value is replaced by its fAgent before it is passed to hGetResultat.
        argument = fArgArgument.execute(xctxt).object();
        if (argument != null) {
          if (argument instanceof XAgent) {
            argument = ((XAgent) argument).fAgent;
          }
        }
      }
      result = ((IWServiceAvecResultat)service).hGetResultat(dialog, argument).getString();
    }
    if (result != null && result.length() > 0) {
      return new XString(result);
    } else {
      return XString.EMPTYSTRING;
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

  private static final long serialVersionUID = -8144051109330041834L;
}
