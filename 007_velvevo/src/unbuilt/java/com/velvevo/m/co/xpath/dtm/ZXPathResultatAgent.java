/*
 * Returns, as an XPath string, the result of an agent resolved from the first argument, with an
 * optional second argument passed through to it. The agent is resolved through
 * wGetRefAgentAvecResultat, and the dialog comes from the context rather than from an argument.
 * The dialog and the optional argument are only evaluated when an agent is found.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathResultatAgent extends ZXPath {
	/** L'agent */
	Expression fArgAgent=null;
	/** L'argument donné à l'agent (optionnel) */
	Expression fArgArgument=null;

	@Override
	public boolean canTraverseOutsideSubtree() {
		if (fArgAgent.canTraverseOutsideSubtree()) return true;
		if (fArgArgument!=null && fArgArgument.canTraverseOutsideSubtree()) return true;
		return false;
	}

	@Override
	public void checkNumberArgs(int numArgs) throws WrongNumberArgsException {
		// Accepts exactly one or two arguments, matching the two slots in setArg.
		if (numArgs==0 || numArgs > 2) throw new WrongNumberArgsException("1 or 2");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgAgent.fixupVariables(vars, globalsSize);
		if (fArgArgument!=null) fArgArgument.fixupVariables(vars, globalsSize);
	}

	@Override
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) fArgAgent=arg;
		else if(1 == argNum) fArgArgument=arg;
		else throw new WrongNumberArgsException("1 or 2");
	}

	/**
	 * on récupère l'agent en argument et on exécute sa méthode hGetResultat
	 */
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		XObject xobj =  fArgAgent.execute(xctxt);
		String result=null;
		IWAgentAvecResultat agent=wGetRefAgentAvecResultat(xctxt,xobj);
		if (agent != null){
			// Only reached when an agent resolved, so no dialog lookup happens otherwise.
			IHDialog dialog=wGetDialogFromCtx(xctxt);
			Object argument=null;
			if (fArgArgument!=null){
				argument=fArgArgument.execute(xctxt).object();
				// An XAgent argument is unwrapped to its agent before it is handed to
				// hGetResultat.
				if (argument!=null && (argument instanceof XAgent)) argument=((XAgent)argument).fAgent;
			}
			result=agent.hGetResultat(dialog,argument).hGetValue();
		}
		// A null or empty result gives EMPTYSTRING.
		if (result!=null && result.length()>0) return new XString(result);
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
	private static final long serialVersionUID = -8144051109330041834L;
}
