/*
 * Implements an XPath function that asks an agent or a service to compute a DOM node for a dialog
 * and returns that node as a node set. The arguments arrive in the order agent-or-service, dialog,
 * optional extra value. xExecute resolves the dialog first, then tries the first argument as an
 * agent, and only if none is found tries it as a service; the target must implement
 * IWAgentComputor. An unresolved dialog, a target that is not a computor, or a null computed node
 * gives XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

@SuppressWarnings("unchecked")
public class ZXPathComputeNode extends ZXPath {

	Expression fArgAgentService = null;
	Expression fArgDialog = null;
	Expression fArgArgument = null;

	private static final long serialVersionUID = -8144051109330041834L;

	public ZXPathComputeNode() {
		super();
	}

	@Override
	public boolean canTraverseOutsideSubtree() {
		// The optional third argument is checked for null because setArg may never receive
		// position 2.
		boolean businessSubtree = fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree();
		return businessSubtree || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
	}

	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		// Allows 2 or 3 arguments, matching positions 0 to 2 in setArg.
		if (argNum < 2 || argNum > 3)
			throw new WrongNumberArgsException("2 or 3");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgAgentService.fixupVariables(vars, globalsSize);
		fArgDialog.fixupVariables(vars, globalsSize);
		if (fArgArgument != null)
			fArgArgument.fixupVariables(vars, globalsSize);
	}

	@Override
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num) fArgAgentService = arg;
		else if (1 == num) fArgDialog = arg;
		else if (2 == num) fArgArgument = arg;
		else throw new WrongNumberArgsException("2 or 3");
	}

	public XObject xExecute(XPathContext xctxt) throws Exception {
		Node res = null;
		XObject arg0 = fArgDialog.execute(xctxt);
		IHDialog dialog = wGetDialog(xctxt, arg0);
		if (dialog != null) {
			// The same XObject is reused for the service lookup below, so the first argument's
			// expression is evaluated only once.
			arg0 = fArgAgentService.execute(xctxt);
			IWAgent agentCurs = wGetAgent(xctxt, arg0);
			if (agentCurs != null) {
				// An agent that is found but does not implement IWAgentComputor gives no result,
				// and the service lookup is not tried in that case.
				if (agentCurs instanceof IWAgentComputor) {
					Object arg1 = null;
					// The optional argument is evaluated only after a computor has been found, so
					// it costs nothing when there is nothing to compute.
					if (fArgArgument != null) {
						arg1 = fArgArgument.execute(xctxt).object();
						// An XAgent wrapper is unwrapped to its fAgent so that computeAsNode
						// receives the agent itself; other values are passed in the form
						// XObject.object returns.
						if (arg1 != null && arg1 instanceof XAgent) {
							arg1 = ((XAgent)arg1).fAgent;
						}
					}
					res = ((IWAgentComputor)agentCurs).computeAsNode(dialog, arg1);
				}
			} else {
				IWService serv = wGetService(xctxt, arg0);
				if (serv != null && serv instanceof IWAgentComputor) {
					Object arg1 = null;
					if (fArgArgument != null) {
						arg1 = fArgArgument.execute(xctxt).object();
						if (arg1 != null && arg1 instanceof XAgent) {
							arg1 = ((XAgent)arg1).fAgent;
						}
					}
					res = ((IWAgentComputor)serv).computeAsNode(dialog, arg1);
				}
			}
		}
		// XNodeSetForDOM wraps the DOM node for the current XPath context so that later steps can
		// navigate it as a node set.
		if (res != null)
			return new XNodeSetForDOM(res, xctxt);
		else
			return XOBJECT_NULL;
	}
}
