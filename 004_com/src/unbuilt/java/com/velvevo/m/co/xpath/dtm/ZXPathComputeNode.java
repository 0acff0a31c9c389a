package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XNodeSetForDOM;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * XPath function computing a DOM node through an agent or service that implements IWAgentComputor.
 * Arguments: agent or service, dialog, optional argument.
 */
public class ZXPathComputeNode extends ZXPath {
  Expression fArgAgentService = null;   
  Expression fArgDialog = null;
  Expression fArgArgument = null;   
  private static final long serialVersionUID = -8144051109330041834L;
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return(fArgAgentService.canTraverseOutsideSubtree() 
        ? true : (fArgDialog.canTraverseOutsideSubtree() 
            ? true : (fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false)));
  }
  
  /**
   * Check that the number of arguments passed to this function is correct.
   *
   * @param argNum The number of arguments that is being passed to the function.
   *
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Arguments 0 and 1 are always set; fArgArgument stays null with two arguments.
    if ((argNum < 2) || (argNum > 3))
      throw new WrongNumberArgsException("2 or 3");
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgentService.fixupVariables(vars, globalsSize);
    fArgDialog.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) fArgArgument.fixupVariables(vars, globalsSize);
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.functions.Function#setArg(com.velvevo.xsldtm.xpath.Expression, int)
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgAgentService = arg;
    else if(1 == argNum) fArgDialog = arg;
    else if(2 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("2 or 3");
  }
  
  /**
   * Execute the function. The function must return a valid object.
   *
   * @param xctxt The current execution context.
   *
   * @return A valid XObject.
   *
   * @throws javax.xml.transform.TransformerException
   */
  public XObject xExecute(XPathContext xctxt) throws Exception  {
    Node resu = null;
    // Récupere le dialog fourni.
    IHDialog dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    // The dialog is resolved first; without one, nothing else is evaluated and XOBJECT_NULL is
    // returned.
    if(dialog != null) {
      // Récupere l'Agent ou le service fourni.
      XObject docXObj = fArgAgentService.execute(xctxt);
      // On recupere un agent ou un service
      IWAgent agent = wGetAgent(xctxt, docXObj);
      // Agent lookup takes precedence. Services are only tried when no agent is found. A found
      // agent that is not an IWAgentComputor gives XOBJECT_NULL without trying services.
      if(agent != null) {
        // Composant trouvé
	      if(agent instanceof IWAgentComputor) {
	        // Récupere l'agument si fourni.
	        Object arg = null;
	        if (fArgArgument != null) {
	          // The optional argument is only evaluated once a computor has been found.
	          arg = fArgArgument.execute(xctxt).object();
	          // XAgent wrappers are unwrapped, so the computor receives fAgent rather than the
	          // XPath wrapper.
	          if (arg != null && arg instanceof XAgent) arg = ((XAgent)arg).fAgent;
	        }
	        // Appelle la méthode computeAsNode
	        resu = ((IWAgentComputor)agent).computeAsNode(dialog, arg);
	      }
      } else {
        IWService service = wGetService(xctxt, docXObj);
        if(service != null) {
		      // Composant trouvé
		      if(service instanceof IWAgentComputor) {
		        // Récupere l'agument si fourni.
		        Object arg = null;
		        if (fArgArgument != null) {
		          arg = fArgArgument.execute(xctxt).object();
		          // Same unwrapping as in the agent branch.
		          if (arg != null && arg instanceof XAgent) arg = ((XAgent)arg).fAgent;
		        }
		        // Appelle la méthode computeAsNode
		        resu = ((IWAgentComputor)service).computeAsNode(dialog, arg);
		      }
        }
      }
    }
    // A null node from any path gives XOBJECT_NULL. A node is returned as a one-node node-set
    // bound to this context.
    return ((resu != null) ? new XNodeSetForDOM(resu, xctxt) : XOBJECT_NULL);  
  }
}
