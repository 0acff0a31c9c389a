/*
 * Provides an XPath extension function that resolves an agent able to compute results, with
 * wGetRefAgentAvecResultat, and asks it for a DOM node. It passes the dialog of the current XPath
 * context and an optional argument. The node is returned as a one-node set, or XOBJECT_NULL when
 * no agent or no node is obtained.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

public class ZXPathComputeNodeAgent extends ZXPath {
  
  Expression fArgAgent = null;
  Expression fArgArgument = null; 

  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree() || (fArgArgument == null ? false : fArgArgument.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // One or two arguments are accepted; zero, or three and more, raise the exception.
    if (argNum == 0 || argNum > 2) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgent = arg;
    } else if (1 == argNum) {
      fArgArgument = arg;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    Node node = null;
    IWAgentComputor agent = wGetRefAgentAvecResultat(xctxt, fArgAgent.execute(xctxt));
    if (agent != null) {
      // The dialog is taken from the XPath context, not from an argument.
      IHDialog dialog = this.wGetDialogFromCtx(xctxt);
      Object argument = null;
      if (fArgArgument != null) {
        // The optional argument is evaluated only after an agent has been found.
        argument = fArgArgument.execute(xctxt).object();
      }
      node = agent.computeAsNode(dialog, argument);
    }
    return (node != null) ? new XNodeSet(node) : XOBJECT_NULL;
  }

  private static final long serialVersionUID = -8144051109330041834L;
}
