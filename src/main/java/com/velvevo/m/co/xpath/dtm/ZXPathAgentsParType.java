/*
 * Implements a two-argument XPath function that takes a dialog and a component type code. It
 * collects each agent whose component type has that code along the ancestor chain of the dialog's
 * agent and along the chain of each agent in the dialog's hierarchy. Matches are wrapped as XAgent
 * objects in a list inside an XObject. A null dialog, or one that is not an IWADialog, yields
 * XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

@SuppressWarnings("unchecked")
public class ZXPathAgentsParType extends ZXPath {
	
	protected Expression fArgDialog = null;
	protected Expression fArgCodeType = null;

	private static final long serialVersionUID = 6690260729182035988L;
	
	public ZXPathAgentsParType() {
		super();
	}
	
	@Override
	public boolean canTraverseOutsideSubtree() {
		return fArgDialog.canTraverseOutsideSubtree() || fArgCodeType.canTraverseOutsideSubtree();
	}

	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum != 2)
			throw new WrongNumberArgsException("2");
	}
	
	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgDialog.fixupVariables(vars, globalsSize);
		fArgCodeType.fixupVariables(vars, globalsSize);
	}
	
	@Override
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fArgDialog = arg;
		else if (1 == num)
			fArgCodeType = arg;
		else
			throw new WrongNumberArgsException("2");
	}
	
	/**
	 * Walks from agent up through hGetAgentPere until it reaches null, adding each agent whose
	 * type code equals codeType. The do-while reads the starting agent before any test, so that
	 * agent must not be null. An ancestor shared by several chains is added once for each chain.
	 */
	private void xAddAgent(ArrayList result, IWAgent agent, String codeType) {
		IWAgent ag = agent;
		do{
			if (ag.hGetComposant().hGetComposantType().hGetCode().equals(codeType)) {
				result.add(new XAgent(ag));
			}
			ag = ag.hGetAgentPere();
		} while (ag != null);
	}

	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject arg0 = fArgDialog.execute(xctxt);
		IHDialog dialog = wGetDialog(xctxt, arg0);
		if (dialog != null && dialog instanceof IWADialog) {
			String codeType = fArgCodeType.execute(xctxt).str();
			ArrayList result = new ArrayList();
			
			IWAgent agent = ((IWADialog)dialog).hGetAgent();
			// The dialog's own agent chain comes first, then the hierarchy is scanned from its
			// last entry to its first; for a hierarchy [H0, H1] the order is the agent's chain,
			// then H1's chain, then H0's chain.
			xAddAgent(result, agent, codeType);
			List<IWAgent> agents = ((IWADialog)dialog).hGetHier();
			for (int i=agents.size()-1; i >= 0 ; --i) {
				agent = agents.get(i);
				xAddAgent(result, agent, codeType);				
			}
			return new XObject(result);
		}
		return XOBJECT_NULL;
	}
}
