/*
 * Provides an XPath extension function that asks an agent or a service to compute a DOM node for a
 * dialog, with an optional extra argument. The dialog comes first from the second argument. The
 * first argument is then tried as an agent, and only if no agent is found, as a service. Whichever
 * is found must implement IWAgentComputor; computeAsNode then builds the result, which is wrapped
 * as a one-node set, or XOBJECT_NULL otherwise.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

public class ZXPathComputeNode extends ZXPath {
  
  Expression fArgAgentService = null;
  Expression fArgDialog = null; 
  Expression fArgArgument = null; 

  public boolean canTraverseOutsideSubtree() {
    // The third argument is optional, so its expression is checked only when setArg stored one.
    return fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree() || (fArgArgument == null ? false : fArgArgument.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Exactly two or three arguments are accepted.
    if (argNum < 2 || argNum > 3) {
      throw new WrongNumberArgsException("2 or 3");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgentService = arg;
    } else if (1 == argNum) {
      fArgDialog = arg;
    } else if (2 == argNum) {
      fArgArgument = arg;
    } else {
      throw new WrongNumberArgsException("2 or 3");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    Node node = null;
    IHDialog dialog = this.wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if(dialog != null){
      // Evaluated once and reused for both the agent lookup and the service lookup.
      XObject refAgentService = fArgAgentService.execute(xctxt);
      IWAgent agent = wGetAgent(xctxt, refAgentService);
      if(agent != null){
        // An agent that is found but is not a computor gives null. The service lookup is not tried
        // in that case.
        if (agent instanceof IWAgentComputor) {
          Object argument = null;
          // The optional argument is only evaluated once a computor has been found; otherwise its
          // expression never runs.
          if (fArgArgument != null) {
            argument = fArgArgument.execute(xctxt).object();
          }
          node = ((IWAgentComputor) agent).computeAsNode(dialog, argument);
        }
      } else {
        IWService service = wGetService(xctxt, refAgentService);
        if (service != null && service instanceof IWAgentComputor) {
          Object argument = null;
          if (fArgArgument != null) {
            argument = fArgArgument.execute(xctxt).object();
          }
          node = ((IWAgentComputor) service).computeAsNode(dialog, argument);
        }
      }
    }
    // A null computed node, a missing dialog or an unresolved target all end in XOBJECT_NULL.
    return (node != null) ? new XNodeSet(node) : XOBJECT_NULL;
  }

  private static final long serialVersionUID = -8144051109330041834L;
}
