/*
 * Resolves its single argument to an agent through wGetRefAgent, then asks that agent's component
 * for its label value. The value is computed with a dialog from wGetRefDialogDefault, which
 * receives the same evaluated argument. When no agent resolves, the function returns the empty
 * string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Renvoie l'intitulé du composant de l'agent passé en argument.
 * <br>Signature : <code>m:intitule(agent)</code>
 */
public class ZXPathIntitule extends ZXPath {
	protected Expression fArgAgent=null;

	@Override
	public boolean canTraverseOutsideSubtree() {
		if (fArgAgent.canTraverseOutsideSubtree()) return true;
		return false;
	}

	@Override
	public void checkNumberArgs(int numArgs) throws WrongNumberArgsException {
		// Exactly one argument is accepted; setArg also rejects any position other than 0.
		if (1 != numArgs) throw new WrongNumberArgsException("1");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgAgent.fixupVariables(vars, globalsSize);
	}

	@Override
	public void setArg(Expression arg, int argNum)
		throws WrongNumberArgsException {
		if (0 == argNum) fArgAgent=arg;
		else throw new WrongNumberArgsException("1");
	}

	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject xobj = fArgAgent.execute(xctxt);
		IWAgent ag =  wGetRefAgent(xctxt, xobj);
		// The argument expression is evaluated once, and that same xobj is used to resolve both
		// the agent and the dialog; the value lookup receives the agent itself and a null third
		// argument.
		if (ag!=null) return new XString(ag.hGetComposant().hGetIntitule().hGetValue(wGetRefDialogDefault(xctxt, xobj), ag, null));
		return XString.EMPTYSTRING;
	}

	@Override
	protected boolean wIsUseDefaultDialog(){
		return true;
	}
	@Override
	protected boolean wIsUseDefaultAgent(){
		return true;
	}
	private static final long serialVersionUID = -4646475049839200698L;
}
