/*
 * XPath function with one argument that returns the nodes of a dialog's hierarchy as a node-set.
 * The argument must be a wrapped dialog object, because wGetDialog does not resolve strings or
 * nodes. It must also be an IWADialog; otherwise the result is XOBJECT_NULL. The nodes are added
 * in the order that hGetHier's iterator yields them.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.Iterator;

import org.w3c.dom.Node;

public class ZXPathAgentsHier extends ZXPath {
	private static final long serialVersionUID = -4392582113592407168L;
	
	protected Expression fArgDialog = null;
	/*** * @see com.velvevo.xsldom.xpath.Expression#canTraverseOutsideSubtree() */
	public boolean canTraverseOutsideSubtree() {
		return fArgDialog.canTraverseOutsideSubtree();
	}
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum!=1) 
			throw new WrongNumberArgsException("1");
	}
	
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num) {
			fArgDialog = arg;
		} else {
			throw new WrongNumberArgsException("1");
		}
	}
	
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject xArg1 = fArgDialog.execute(xctxt);
		IHDialog dialog = wGetDialog(xctxt, xArg1);
		if (dialog!=null && dialog instanceof IWADialog) {
			Iterator it = ((IWADialog)dialog).hGetHier().iterator();
			NodeSet results = new NodeSet();
			while (it.hasNext()) {
				// Each item is cast to Node, so an item that is not a DOM node throws
				// ClassCastException, which execute rethrows as a TransformerException.
				results.addElement((Node)it.next());
			}
			return new XNodeSet(results);
		} else {
			return XOBJECT_NULL;
		}
	}
}
