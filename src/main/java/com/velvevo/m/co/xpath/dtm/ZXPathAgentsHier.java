/*
 * Implements a one-argument XPath function that resolves its argument to a dialog and returns that
 * dialog's agent hierarchy as a list inside an XObject. setArg stores the argument expression at
 * position 0, and xExecute evaluates it again on each call. A null dialog, or one that is not an
 * IWADialog, yields XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

@SuppressWarnings("unchecked")
public class ZXPathAgentsHier extends ZXPath {
	
	protected Expression fArgDialog = null;
	
	private static final long serialVersionUID = -4392582113592407168L;
	
	public ZXPathAgentsHier() {
		super();
	}
	
	@Override
	public boolean canTraverseOutsideSubtree() {
		return fArgDialog.canTraverseOutsideSubtree();
	}
	
	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum != 1)
			throw new WrongNumberArgsException("1");
	}
	
	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgDialog.fixupVariables(vars, globalsSize);
	}
	
	@Override
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fArgDialog = arg;
		else
			throw new WrongNumberArgsException("1");
	}
	
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject arg0 = fArgDialog.execute(xctxt);
		IHDialog dialog = wGetDialog(xctxt, arg0);
		if (dialog != null && dialog instanceof IWADialog) {
			// Copies the hierarchy into a new list so that code using the result cannot add to or
			// remove from the dialog's own list; the agent objects themselves are shared.
			ArrayList result = new ArrayList(((IWADialog)dialog).hGetHier());
			XObject res = new XObject(result);
			return res;
		}
		return XOBJECT_NULL;
	}
}
