/*
 * XPath function with one argument that finds an element by its DOM ID in the document that owns
 * the context agent's root element. vAgent must be bound, or wGetAgentFromCtx throws. The argument
 * is converted to a string. getElementById follows the DOM rules and matches only attributes the
 * document treats as IDs. A miss gives XOBJECT_NULL instead of an empty node-set.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Element;

public class ZXPathAgentById extends ZXPath {	
	private static final long serialVersionUID = -629052771966686L;
	
	Expression fId = null;

	public boolean canTraverseOutsideSubtree() {
		return fId.canTraverseOutsideSubtree();
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum!=1)
			throw new WrongNumberArgsException("1");
	}
	
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fId = arg;
		else
			throw new WrongNumberArgsException("1");
	}
	
	public XObject xExecute(XPathContext xctxt) throws Exception {
		IWAgent agent = wGetAgentFromCtx(xctxt);
		String id = fId.execute(xctxt).str();
		Element e = agent.hGetElementRoot().getOwnerDocument().getElementById(id);
		return e != null? new XNodeSet(e) : XOBJECT_NULL;
	}
}
