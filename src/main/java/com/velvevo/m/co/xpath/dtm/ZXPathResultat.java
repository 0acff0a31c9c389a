/*
 * An XPath extension function that computes a result string for a dialog, using either an agent or
 * a service. The second argument is resolved to a dialog first. Only then is the first argument
 * evaluated, once, and tried as an agent, and as a service only when no agent is found. An
 * optional third argument is passed to the computation, unwrapped from XAgent to its fAgent. A
 * missing dialog or producer, or an empty result, yields the empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathResultat extends ZXPath {

  Expression fArgAgentService = null;
  Expression fArgDialog = null;
  Expression fArgArgument = null;
  private static final long serialVersionUID = -8144051109330041834L;


  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum < 2 || argNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgentService.fixupVariables(vars, globalsSize);
    fArgDialog.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // Indexes 0, 1 and 2 map to the agent-or-service expression, the dialog and the optional
    // argument, in the order the function is called.
    if(0 == argNum) fArgAgentService = arg;
    else if(1 == argNum) fArgDialog = arg;
    else if(2 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("2 or 3");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog;
    IWAgent agent;
    IWService service;
    String resultat = null;
    
    // The dialog is resolved first; without a dialog, neither the agent-or-service expression nor
    // the optional argument is ever evaluated.
    dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (dialog != null){
      // The result is evaluated once and reused for both the agent and the service lookup, so the
      // expression does not run a second time when it names a service.
      XObject objet = fArgAgentService.execute(xctxt);
      agent = wGetAgent(xctxt, objet);
      if (agent != null){
        // An agent that is not an IWAgentComputor produces no result, and the service lookup is
        // not tried either, because the else branch is taken only when no agent was found.
        if (agent instanceof IWAgentComputor){
          Object argument = null;
          if (fArgArgument != null) {
            argument = fArgArgument.execute(xctxt).object();
            // An XAgent wrapper is replaced by the agent it holds, so the computation receives the
            // agent object itself.
            if(argument != null && argument instanceof XAgent) argument = ((XAgent)argument).fAgent; 
          }
          resultat = ((IWAgentComputor)agent).computeAsString(dialog, argument);
        }
      }else{
        service = wGetService(xctxt, objet);
        // Services without results are skipped; for the others, the getString value of
        // hGetResultat becomes the output.
        if (service != null && service instanceof IWServiceAvecResultat){
          Object argument = null;
          if (fArgArgument != null) {
            argument = fArgArgument.execute(xctxt).object();
            if(argument != null && argument instanceof XAgent) argument = ((XAgent)argument).fAgent; 
          }
          resultat = ((IWServiceAvecResultat)service).hGetResultat(dialog, argument).getString();
        }
      }      
    }
   
    // Null and empty results both map to XString.EMPTYSTRING.
    if (resultat != null && resultat.length() > 0){
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }
}
