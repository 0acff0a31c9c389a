/*
 * Implements an XPath function that asks an agent to build a DOM node, always in the dialog held
 * by the global vDialog variable. The first argument may be an agent, an agent dialog or a string
 * reference, and it is walked up through parent agents until one can compute nodes. Both default
 * flags return true, so fixupVariables records the vDialog and vAgent slots that the context
 * lookups need.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * La fonction xpath xagentcompute(agent, element) demande à l'agent identifié en premier paramètre de
 * générer et retourner un nœud xml à intégrer dans la sortie xml de la requête xpath en cours.
 *
 */
public class ZXPathComputeNodeAgent extends ZXPath {

	@Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

	@Override
	public void checkNumberArgs( final int pCount) throws org.apache.xpath.functions.WrongNumberArgsException {
		if (pCount == 0 || pCount > 2) throw new org.apache.xpath.functions.WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
	}

	@Override
  public void fixupVariables(final Vector pGlobalsSize, final int pcvSize) {
    super.fixupVariables(pGlobalsSize, pcvSize);
    fArgAgent.fixupVariables(pGlobalsSize, pcvSize);
    if (fArgArgument!=null) {
    	fArgArgument.fixupVariables(pGlobalsSize, pcvSize);
    }
  }	

	@Override
	public void setArg(final Expression pExpressionOwner, final int pArgNum) throws org.apache.xpath.functions.WrongNumberArgsException  {
		if (0 == pArgNum) fArgAgent=pExpressionOwner;
		else if (1 == pArgNum) fArgArgument=pExpressionOwner;
		else
		  throw new org.apache.xpath.functions.WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
	}

	@Override
	public XObject xExecute(final XPathContext pCtx) throws Exception {
		Node d = null;
  	// If no ancestor can compute nodes, the dialog is never read and XNull is returned, so a
  	// missing vDialog only causes a failure once an agent has been found.
  	final IWAgentComputeNode agent = wGetRefAgentComputeNode(pCtx, fArgAgent.execute(pCtx) );
  	if (agent != null) {
			// retrouver le dialogue
			final IHDialog dialog = wGetDialogFromCtx(pCtx);				
			Object arg = null;
			if (fArgArgument != null) {
				// An XAgent wrapper is unwrapped so hComputeNode receives the underlying agent;
				// any other object is passed as it is.
				arg = fArgArgument.execute(pCtx).object();
				if (arg != null && arg instanceof XAgent) {
          arg = ((XAgent)arg).fAgent;
        }
			}
			// execute
			d = agent.hComputeNode(dialog, arg);
  	}
    if (d != null) {
      // The node built by the agent becomes a node-set in the current XPath context.
      return new XNodeSetForDOM(d, pCtx);
    } else {
			return XOBJECT_NULL;
		}
	}
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // ATTRIBUTS 
  
  Expression fArgAgent=null;
  Expression fArgArgument=null;

	@Override
	protected boolean wIsUseDefaultDialog() {
		return true;
	}
	@Override
	protected boolean wIsUseDefaultAgent() {
		return true;
	}

	private static final long serialVersionUID = -8144051109330047834L;

}
