/*
 * Provides an XPath extension function that evaluates its first argument as a node set. For each
 * node, it evaluates the second expression with that node as the current node and joins the
 * non-empty string results, with an optional separator between them. For example, nodes giving
 * "a", "" and "b" with "," produce "a,b". A first argument that is not a node set gives the empty
 * string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathConcatExpr extends ZXPath {

	protected Expression fArgList=null;
	protected Expression fArgExpr=null;
	protected Expression fArgSeparator=null;

	public boolean canTraverseOutsideSubtree() {
		return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree() || (fArgSeparator != null && fArgSeparator.canTraverseOutsideSubtree());
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum < 2 || argNum > 3)
			throw new WrongNumberArgsException("2 or 3");
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum)
			fArgList = arg;
	    else if (1 == argNum)
	    	fArgExpr = arg;
	    else if (2 == argNum)
	    	fArgSeparator = arg;
		else
			throw new WrongNumberArgsException("2 or 3");
	}

	public XObject xExecute(XPathContext xctxt) throws Exception {
		String separator=null;
		StringBuffer buf = new StringBuffer();
		XObject expr = fArgList.execute(xctxt);
		if (expr.getType() == XObject.CLASS_NODESET) {
			NodeIterator it = (/* shouldn't cast, but ...*/(XNodeSet) expr).nodeset();
			Node nn = it.nextNode();
			boolean first = true;
			// The separator is evaluated once, before the loop, against the outer context rather
			// than each node.
			if(fArgSeparator!=null) separator = fArgSeparator.execute(xctxt).str();
			while (nn != null) {
				// The push and pop make fArgExpr see nn as its current node; the pop restores the
				// outer node before the next step.
				xctxt.pushCurrentNode(nn);
				String expr2 = fArgExpr.execute(xctxt).str();
				xctxt.popCurrentNode();
				// Empty results are skipped and do not clear first, so no leading or doubled
				// separators appear.
				if(expr2==null || expr2.length()<=0){
					nn = it.nextNode();
					continue;
				}
				if(!first && separator!=null) buf.append(separator);
				buf.append(expr2);
				first = false;
				nn = it.nextNode();
			}
			// Releases the iterator once all nodes have been read.
			it.detach();
		}
		return new XString(buf.toString());
	}

	private static final long serialVersionUID = -205614445603594452L;
}
