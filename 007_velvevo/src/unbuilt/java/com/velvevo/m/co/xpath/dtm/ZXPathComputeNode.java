/*
 * Implements an XPath function that asks an agent or a service to build a DOM node and returns it
 * as a node-set. Arguments are used only as Java objects. The second must evaluate to a dialog
 * object, and the first to an agent or, failing that, a service. The optional third is an extra
 * argument, and a wrapped agent in it is unwrapped before the call. No default-variable flag is
 * overridden, so the inherited fixup searches no global variable and the function needs no vDialog
 * or vAgent in context.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * La fonction xpath xcompute(agent, dialogue, element) demande à l'agent/service de générer et retourner un nœud xml à intégrer dans la sortie xml de la requête xpath en cours.
 * <p>Le premier paramètre est un objet Java employé tel quel :</p>
 * <ul>
 * <li>un agent. L'agent doit implementer l'interface IWAgentComputeNode</li>
 * <li>un service. Le service doit implémenter l'interface IWAgentComputeNode</li>
 * </ul>
 *
 */
public class ZXPathComputeNode extends ZXPath {
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

	@Override
	public void checkNumberArgs( final int pCount) throws org.apache.xpath.functions.WrongNumberArgsException {
		// Two or three arguments: the agent or service, the dialog, and an optional extra
		// argument.
		if (pCount < 2 || pCount > 3) throw new org.apache.xpath.functions.WrongNumberArgsException("2 or 3"); //$NON-NLS-1$
	}

	@Override
  public void fixupVariables(final Vector pGlobalsSize, final int pcvSize) {
    super.fixupVariables(pGlobalsSize, pcvSize);
    fArgAgentService.fixupVariables(pGlobalsSize, pcvSize);
    fArgDialog.fixupVariables(pGlobalsSize, pcvSize);
    if (fArgArgument!=null) {
    	fArgArgument.fixupVariables(pGlobalsSize, pcvSize);
    }
  }	

	@Override
	public void setArg(final Expression pExpressionOwner, final int pArgNum) throws org.apache.xpath.functions.WrongNumberArgsException  {
		if (0 == pArgNum) fArgAgentService=pExpressionOwner;
		else if (1 == pArgNum) fArgDialog=pExpressionOwner;
		else if (2 == pArgNum) fArgArgument=pExpressionOwner;
		else
		  throw new org.apache.xpath.functions.WrongNumberArgsException("2 or 3"); //$NON-NLS-1$
	}

	@Override
	public XObject xExecute(final XPathContext pCtx) throws Exception {
		Node d = null;
		
		// retrouver le dialogue
		final IHDialog dialog = wGetDialog(pCtx, fArgDialog.execute(pCtx));
		
		// Only a dialog passed as an object is accepted; a string path is not resolved, so any
		// other value leads straight to XNull.
		if (dialog != null) {
			// retrouver l'agent
			final XObject refAgent = fArgAgentService.execute(pCtx);
			// The first argument is evaluated once, and the same value is reused for the service
			// lookup below.
			final IWAgent agent = wGetAgent(pCtx, refAgent);
			if (agent !=null) {
			
				// An agent that cannot compute nodes yields XNull; the service branch is tried
				// only when the value is not an agent at all.
				if (agent instanceof IWAgentComputeNode) {
					
					Object arg = null;
					if (fArgArgument != null) {
						// The extra argument is evaluated only once a capable target has been
						// found. An XAgent wrapper is replaced by its agent, so hComputeNode
						// receives the agent itself.
						arg = fArgArgument.execute(pCtx).object();
						if (arg != null && arg instanceof XAgent) {
		          arg = ((XAgent)arg).fAgent;
		        }
					}
					d = ((IWAgentComputeNode)agent).hComputeNode(dialog, arg);
				}
			
			} else {
				final IWService service = wGetService(pCtx, refAgent);
				if (service != null && service instanceof IWAgentComputeNode) {
					
					Object arg = null;
					if (fArgArgument != null) {
						arg = fArgArgument.execute(pCtx).object();
						if (arg != null && arg instanceof XAgent) {
		          arg = ((XAgent)arg).fAgent;
		        }
					}
					d = ((IWAgentComputeNode)service).hComputeNode(dialog, arg);
				}
			} 
		}
    if (d != null) {
      // A null node, from any failed lookup or from hComputeNode itself, returns the shared XNull
      // instead.
      return new XNodeSetForDOM(d, pCtx);
    } else {
			return XOBJECT_NULL;
		}
	}

	Expression fArgAgentService=null;
	Expression fArgDialog=null;
	Expression fArgArgument=null;
  
  private static final long serialVersionUID = -8144051109330041834L;

}
