/*
 * Returns, as an XPath string, the result that an agent or service produces for a given dialog and
 * an optional argument. setArg stores the arguments by position: 0 is the agent or service, 1 is
 * the dialog and 2 is the optional argument. xExecute evaluates the dialog first and evaluates
 * nothing else if no dialog resolves. It then tries to resolve an agent and looks for a service
 * only when no agent is found. A null or empty result becomes the empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathResultat extends ZXPath {
	/** L'agent ou le service */
	Expression fArgAgentService=null;
	/** Le dialog */
	Expression fArgDialog=null;
	/** L'argument donné à l'agent ou au service (optionnel) */
	Expression fArgArgument=null;

	@Override
	public boolean canTraverseOutsideSubtree() {
		// The first two arguments are dereferenced without a null check because checkNumberArgs
		// requires at least two; only the third may be absent.
		if (fArgAgentService.canTraverseOutsideSubtree()) return true;
		if (fArgDialog.canTraverseOutsideSubtree()) return true;
		if (fArgArgument!=null && fArgArgument.canTraverseOutsideSubtree()) return true;
		return false;
	}

	@Override
	public void checkNumberArgs(int numArgs) throws WrongNumberArgsException {
		if (numArgs < 2 || numArgs > 3) throw new WrongNumberArgsException("2 or 3");
	}

	@Override
	public void fixupVariables(Vector vars, int globalsSize) {
		super.fixupVariables(vars, globalsSize);
		fArgAgentService.fixupVariables(vars, globalsSize);
		fArgDialog.fixupVariables(vars, globalsSize);
		if (fArgArgument!=null) fArgArgument.fixupVariables(vars, globalsSize);
	}

	@Override
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		// Arguments are stored by position, and a fourth argument throws.
		if (0 == argNum) fArgAgentService=arg;
		else if (1 == argNum) fArgDialog=arg;
		else if(2 == argNum) fArgArgument=arg;
		else throw new WrongNumberArgsException("2 or 3");
	}

	/**
	 * on récupère l'agent (ou le service) en argument et on exécute sa méthode hGetResultat
	 */
	@Override
	public XObject xExecute(XPathContext xctxt) throws Exception {
		String result=null;
		IHDialog dialog=wGetDialog(xctxt, fArgDialog.execute(xctxt));
		// With no dialog, the agent expression is never evaluated and the empty string is
		// returned.
		if (dialog!=null) {
			XObject ag =  fArgAgentService.execute(xctxt);
			IWAgent agWork=wGetAgent(xctxt,ag);
			if (agWork!=null){
				if (agWork instanceof IWAgentAvecResultat){
					Object argument=null;
					if (fArgArgument!=null){
						argument=fArgArgument.execute(xctxt).object();
						// An XAgent is unwrapped so the callee receives the underlying agent.
						if (argument!=null && (argument instanceof XAgent)) argument=((XAgent)argument).fAgent;
					}
					result=((IWAgentAvecResultat)agWork).hGetResultat(dialog,argument).hGetValue();
				}
			}else{
				// The service lookup runs only when wGetAgent returns null; an agent that lacks a
				// result interface yields the empty string without trying the service path.
				IWService service=wGetService(xctxt,ag);
				if (service!=null && service instanceof IWServiceAvecResultat){
					Object argument=null;
					if (fArgArgument!=null){
						argument=fArgArgument.execute(xctxt).object();
						if (argument!=null && (argument instanceof XAgent)) argument=((XAgent)argument).fAgent;
					}
					result=((IWServiceAvecResultat)service).hGetResultat(dialog,argument).hGetValue();
				}
			}
		}
		// A null result and a zero-length result both map to EMPTYSTRING.
		if (result!=null && result.length()>0) return new XString(result);
		return XString.EMPTYSTRING;
	}
	private static final long serialVersionUID = -8144051109330041834L;
}
