/*
 * Implements an XPath function that takes an agent expression and an optional criteria expression
 * and returns the agents linked to the resolved agent as a list. setArg fills position 0 and, when
 * given, position 1, which is why fixupVariables and canTraverseOutsideSubtree test fArgCriteres
 * for null. xExecute resolves the agent, passes the current dialog and the raw criteria value to
 * hGetAgentsLies, and wraps the returned array.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.Arrays;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

@SuppressWarnings("unchecked")
public class ZXPathAgentsLies extends ZXPath {
	
	/**
	 * The trace channel is registered under this class name, and the trace messages are only built
	 * when it is active.
	 */
	public static HTrace sTrace = HTraceMgr.hRegister(ZXPathAgentsLies.class.getName()) ;

	protected Expression fArgAgentDial = null;
	protected Expression fArgCriteres = null;

	private static final long serialVersionUID = 1043069730598997755L;
	
	public ZXPathAgentsLies() {
		super();
	}
	
	@Override
	public boolean canTraverseOutsideSubtree() {
		return fArgAgentDial.canTraverseOutsideSubtree() || (fArgCriteres != null && fArgCriteres.canTraverseOutsideSubtree());
	}
	
	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		// Accepts 1 or 2 arguments: the agent expression, then the optional criteria.
		if (argNum == 0 || argNum > 2)
			throw new WrongNumberArgsException("1 or 2");
	}
	
	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgAgentDial.fixupVariables(vars, globalsSize);
		if (fArgCriteres != null)
			fArgCriteres.fixupVariables(vars, globalsSize);
	}
	
	@Override
	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num)
			fArgAgentDial = arg;
		else if (1 == num)
			fArgCriteres = arg;
		else
			throw new WrongNumberArgsException("1 or 2");
	}
	
	@Override
	protected boolean wIsUseDefaultDialog() {
		return true;
	}
	
	@Override
	protected boolean wIsUseDefaultAgent() {
		return true;
	}
	
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject arg0 = fArgAgentDial.execute(xctxt);
		IWAgentLinker agentLie = wGetRefAgentAvecLiens(xctxt, arg0);
		// This stays null, not XOBJECT_NULL, when no agent is resolved or hGetAgentsLies returns
		// null, so the caller receives a Java null.
		XObject result = null;
		if (agentLie != null) {
			Object critere = null;
			if (fArgCriteres != null) {
				XObject arg1 = fArgCriteres.execute(xctxt);
				// Passes the value held inside the XObject; with no second argument the criteria
				// stay null.
				critere = arg1.object();
			}
			if (sTrace.hIsActive()) HLogMgr.hPublishTrace("Fonction XPath agentslies() de l'agent = " + agentLie + " - criteres : " + critere);
			try {
				IWAgent[] agentsLies = agentLie.hGetAgentsLies(wGetDialogFromCtx(xctxt), critere);
				if (agentsLies != null) {
					// Arrays.asList gives a fixed-size list backed by the returned array, not a
					// copy of it.
					result = new XObject(Arrays.asList(agentsLies));
				}
			} catch (Exception e) {
				// Any failure from hGetAgentsLies is rethrown through HLogMgr.hAddMessage with a
				// message naming the agent whose linked list could not be built.
				throw (Exception) HLogMgr.hAddMessage(e, "Impossible de cr\u00e9er la liste des fils de " + agentLie + ".");
			}
		}
		else if (sTrace.hIsActive()) HLogMgr.hPublishTrace("Aucun agent trouv\u00e9 sur lequel ex\u00e9cuter la fonction XPath agentslies().");
		return result;
	}
	
}
