/*
 * Implements a one-argument XPath function that evaluates its argument as a string and looks up
 * the element with that ID in the document that owns the current agent's root element. setArg
 * stores the single expression and fixupVariables passes variable fixups on to it. xExecute
 * returns the matching element wrapped in an XObject, or XOBJECT_NULL when no element has that ID.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
public class ZXPathAgentById extends ZXPath {
	Expression fId = null;
	
	private static final long serialVersionUID = -629052771965976686L;

	public ZXPathAgentById() {
		super();
	}
	
	@Override
	public boolean canTraverseOutsideSubtree() {
		return fId.canTraverseOutsideSubtree();
	}
	
	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum != 1) throw new WrongNumberArgsException("1");
	}
	
	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fId.fixupVariables(vars, globalsSize);
	}
	
	@Override
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fId = arg;
		else
			throw new WrongNumberArgsException("1");
	}
	
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		IWAgent agent = wGetAgentFromCtx(xctxt);
		String id = fId.execute(xctxt).str();
		// DOM getElementById only matches attributes typed as IDs (by DTD, schema or
		// setIdAttribute), so a plain attribute that happens to be called id is not found.
		Element elt = agent.hGetElementRoot().getOwnerDocument().getElementById(id);
		XObject result = (elt != null) ? new XObject(elt) : XOBJECT_NULL;
		return result;
	}
	
	@Override
	protected boolean wIsUseDefaultAgent() {
	    return true;
	}
}
