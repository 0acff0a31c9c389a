/*
 * Implements an XPath function that takes a dialog and an optional argument and returns the
 * dialog's computed result as a string. setArg stores the expressions by position, and
 * fixupVariables and canTraverseOutsideSubtree pass through to them. A dialog tied to an agent is
 * computed by the nearest IWAgentComputor among that agent and its parents. A dialog tied to a
 * service is computed only when that service is an IWServiceAvecResultat.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResultatDialogue extends ZXPath {

  Expression fArgDialog = null;
  Expression fArgArgument = null;
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    // Reads fArgDialog without a null check, so it relies on the first argument having been set;
    // checkNumberArgs rejects a call with no arguments.
    return fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  /**
   * Minimum de 1 argument
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts only one or two arguments, which matches the two slots that setArg can fill.
    if (argNum == 0 || argNum > 2) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgDialog.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) {
      fArgArgument.fixupVariables(vars, globalsSize);
    }
    
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgDialog = arg;
    } else if (1 == argNum) {
      fArgArgument = arg;
    } else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String result = null;
    IHDialog dialog = wGetRefDialog(xctxt, fArgDialog.execute(xctxt));
    if (dialog != null) {
      Object argument = null;
      if (fArgArgument != null) {
        // An XAgent value is unwrapped to its fAgent, so the computor or service gets the agent
        // itself and not the XPath wrapper.
        argument = fArgArgument.execute(xctxt).object();
        if (argument != null) {
          if (argument instanceof XAgent) {
            argument = ((XAgent) argument).fAgent;
          }
        }
      }
      if (dialog instanceof IWADialog) {
        IWAgent agent = ((IWADialog)dialog).hGetAgent();
        // Climbs through hGetAgentPere until an IWAgentComputor is found; if no ancestor is one,
        // agent ends as null and result stays null.
        while (agent != null && ! (agent instanceof IWAgentComputor)) {
          agent = agent.hGetAgentPere();
        }
        if (agent != null) {
          result = ((IWAgentComputor)agent).computeAsString(dialog, argument);
        }
      } else if (dialog instanceof IWSDialog) {
        IWService service = ((IWSDialog)dialog).hGetService();
        if (service instanceof IWServiceAvecResultat) {
          result = ((IWServiceAvecResultat)service).hGetResultat(dialog, argument).getString();
        }
      }
    }
    // A null result and an empty result both give XString.EMPTYSTRING, so this method returns a
    // string object on every path.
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
