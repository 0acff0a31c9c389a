/*
 * Implements a one-argument XPath function that returns, as an XString, the code of the agent its
 * argument resolves to. The argument is resolved through wGetRefAgent on every call. When no agent
 * is found, the result is the empty string instead of a null object.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

@SuppressWarnings("unchecked")
public class ZXPathCodeAgent extends ZXPath {
	
	protected Expression fArgAgent = null;

	private static final long serialVersionUID = -1654951916798667605L;
	
	public ZXPathCodeAgent() {
		super();
	}
	
	@Override
	public boolean canTraverseOutsideSubtree() {
		return fArgAgent.canTraverseOutsideSubtree();
	}
	
	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum != 1)
			throw new WrongNumberArgsException("1");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgAgent.fixupVariables(vars, globalsSize);
	}
	
	@Override
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fArgAgent = arg;
		else
			throw new WrongNumberArgsException("1");
	}
	
	/**
	 * Gives a fixed answer to the base-class hook of this name; nothing in this class changes it.
	 */
	@Override
	protected boolean wIsUseDefaultAgent() {
		return true;
	}
	
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject arg0 = fArgAgent.execute(xctxt);
		IWAgent agentCurs = wGetRefAgent(xctxt, arg0);
		if (agentCurs != null) {
			String code = agentCurs.hGetCode();
			return new XString(code);
		} else {
			// XString.EMPTYSTRING is a shared constant, so no new object is built when the agent
			// is missing.
			return XString.EMPTYSTRING;
		}
	}
}
