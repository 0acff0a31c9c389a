/*
 * XPath extension function collecting, as a node set, agents and their ancestors whose component
 * type code matches any of the given codes. The first argument names a dialog, and each further
 * argument is a type code, evaluated to a string at every call. Start points are taken in a fixed
 * order: execution-stack entries from the last index down to zero, then the dialog's own agent,
 * then the hierarchy from its last element back to its first. From each start point xAddAgent
 * climbs the parent chain.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ZXPathLookForAncestorAgentByTypes extends ZXPath {

	protected Expression fArgDialog = null;
	/**
	 * Holds the type-code expressions from argument 1 onward. setArg appends to it, so their order
	 * follows argument positions.
	 */
	protected List fArgCodeTypes = new ArrayList(3);
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// There is no upper bound: any count of type codes from one upward is accepted.
		if(pArgNum < 2) throw new WrongNumberArgsException(" >= 2");
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(0 == pArgNum) fArgDialog = pArg;
		else fArgCodeTypes.add(pArg);
	}
	
	private void xAddAgent(NodeSet pList, IWAgent pAgent, String[] pCodes){
		IWAgent vAgent = pAgent;
		String vCode;
		String vCodeSearch;
		// The do-while reads the start agent before any check, so pAgent must not be null.
		do{
			for(int i=0; i<pCodes.length; i++){
				vCode = vAgent.hGetComposant().hGetComposantType().hGetCode();
				vCodeSearch = pCodes[i];
				// A code matches when it equals the searched code or extends it with an
				// underscore: ABC matches ABC and ABC_X but not ABCD. An agent is added once for
				// each matching code and again from each start point that reaches it, so
				// duplicates can occur.
				if(vCode.startsWith(vCodeSearch) && (vCode.length() == vCodeSearch.length() || vCode.charAt(vCodeSearch.length())=='_')){
					pList.addElement((Node)vAgent);
				}
			}
			vAgent = vAgent.hGetAgentPere();
		}while(vAgent != null);
	}

  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	IHDialog vDialog = wGetDialog(pCtx, fArgDialog.execute(pCtx));
  	// An unresolved dialog, or one that is not an IWADialog, gives XOBJECT_NULL.
  	if(vDialog != null && vDialog instanceof IWADialog){
  		String[] vCodes = new String[fArgCodeTypes.size()];
  		for(int i=0; i<fArgCodeTypes.size(); i++){
  			vCodes[i] = ((Expression)fArgCodeTypes.get(i)).execute(pCtx).str();
  		}
  		NodeSet vList = new NodeSet();
  		// On cherche a partir du fond de la pile d'exec
  		for(int i=vDialog.hExecStackSize()-1; i>=0; i--){
  			Object vObj = vDialog.hExecStackGet(i);
  			// Stack entries that are null or not agents are skipped.
  			if(vObj != null && vObj instanceof IWAgent) xAddAgent(vList, (IWAgent)vObj, vCodes);
  		}
  		xAddAgent(vList, ((IWADialog)vDialog).hGetAgent(), vCodes);
  		// Cette hiérarchie est en ordre d'éxécution, on commence par le fond et non la fin
  		List vHier = ((IWADialog)vDialog).hGetHier();
  		for(int i=vHier.size()-1; i>=0; i--){
  			xAddAgent(vList, (IWAgent)vHier.get(i), vCodes);
  		}
  		
	  	return new XNodeSet(vList);
  	}
  	return XOBJECT_NULL;
	}

}
