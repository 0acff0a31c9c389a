/*
 * XPath function with one or two arguments that returns the root element of an agent as a
 * node-set, or XOBJECT_NULL when no agent is found. With one argument, the value goes through
 * wGetRefAgent (id string, node or wrapped object). With two, the first argument's string value is
 * a reference, and the second sets its scope: a wrapped dialog searched with hGoToAgent, or
 * otherwise an agent searched with hGetAgentParRef.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathAgent extends ZXPath {	
	private static final long serialVersionUID = -629052771965976686L;
	Expression fArg1 = null;
	Expression fArg2 = null;

	public boolean canTraverseOutsideSubtree() {
		// fArg2 stays null when only one argument was given, so it is tested before use.
		return fArg1.canTraverseOutsideSubtree() || (fArg2!=null? fArg2.canTraverseOutsideSubtree() : false);
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum == 0 || argNum > 2)
			throw new WrongNumberArgsException("1 or 2");
	}
	
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fArg1 = arg;
		else if (1 == num)
			fArg2 = arg;
		else
			throw new WrongNumberArgsException("1 or 2");
	}
	
	public XObject xExecute(XPathContext xctxt) throws Exception {
		IWAgent agent = null;
		XObject xArg1 = fArg1.execute(xctxt);
		if (fArg2==null) {
			agent = wGetRefAgent(xctxt, xArg1);
		} else {
			XObject xArg2 = fArg2.execute(xctxt);
			IHDialog dialog  = wGetDialog(xctxt, xArg2);
			if (dialog!=null) {
				// A dialog that is not an IWADialog gives no agent, and the agent-scope branch is
				// not tried for it.
				if (dialog instanceof IWADialog) {
					agent = ((IWADialog)dialog).hGoToAgent(xArg1.str());
				}
			} else {
				agent = wGetAgent(xctxt, xArg2);
				if (agent!=null) {
					agent= agent.hGetAgentParRef(xArg1.str());
				}
			}
		}
		if (agent!=null) {
			return new XNodeSet(agent.hGetElementRoot());
		} else {
			return XOBJECT_NULL;
		}
	}
}
