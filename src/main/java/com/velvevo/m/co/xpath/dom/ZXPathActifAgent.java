/*
 * XPath function with exactly one argument that returns true when the agent it refers to is active
 * and false otherwise. The same argument value is resolved twice: first as an agent through
 * wGetRefAgent, then as the dialog passed to hIsActif. An argument that does not resolve to an
 * agent gives false without the dialog lookup.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBooleanStatic;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathActifAgent extends ZXPath {
	private static final long serialVersionUID = -5089750438749180622L;
	/**
	 * arg0 = porte d'accès vers l'agent *
	 */
	protected Expression fArgAgent = null;
	public boolean canTraverseOutsideSubtree() {
		return fArgAgent.canTraverseOutsideSubtree();
	}
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum!=1) 
			throw new WrongNumberArgsException("1");
	}
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num) {
			fArgAgent = arg;
		} else {
			throw new WrongNumberArgsException("1");
		}
	}
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject xArg1 = fArgAgent.execute(xctxt);
		IWAgent agent = wGetRefAgent(xctxt, xArg1);
		if (agent!=null) {
			// The dialog comes from the same argument. A string id is looked up with hGoTo on the
			// context dialog, and any value that is not a dialog falls back to vDialog.
			return agent.hIsActif(wGetRefDialogDefault(xctxt, xArg1))? XBooleanStatic.S_TRUE : XBooleanStatic.S_FALSE;	
		}
		return XBooleanStatic.S_FALSE;
	}
	
}
