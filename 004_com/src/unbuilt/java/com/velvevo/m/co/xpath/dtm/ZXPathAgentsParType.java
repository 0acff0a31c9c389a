/*
 * Implements a two-argument XPath function that lists agents by component type. The first argument
 * is resolved to a dialog with wGetDialog, and the second is read as a type code string. When the
 * dialog is an IWADialog, xExecute starts at its current agent and then at every agent of
 * hGetHier, climbing the parent chain from each one. It collects an XAgent for each agent whose
 * component type code equals the requested code. Any other dialog yields XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ZXPathAgentsParType extends ZXPath {
  protected Expression fArgDialog = null;   
  protected Expression fArgCodeType = null;   
  private static final long serialVersionUID = 6690260729182035988L;
	
  public boolean canTraverseOutsideSubtree() {
    return fArgDialog.canTraverseOutsideSubtree() || fArgCodeType.canTraverseOutsideSubtree();
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum != 2)
      throw new WrongNumberArgsException("2");
  }
  
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgDialog.fixupVariables(vars, globalsSize);
    fArgCodeType.fixupVariables(vars, globalsSize);
  }
  
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum)
      fArgDialog = arg;
    else if(1 == argNum)
      fArgCodeType = arg;
    else
      throw new WrongNumberArgsException("2");
  }
  
  /**
   * Adds an XAgent for the agent and for each of its ancestors whose component type code is codeType.
   */
  private void xAddAgent(ArrayList<Object> vec, IWAgent agent, String codeType) {
  	do {
  		// String.equals makes the match exact and case-sensitive; the starting agent is tested
  		// before its parents, so it must not be null.
  		if (agent.hGetComposant().hGetComposantType().hGetCode().equals(codeType)) vec.add(new XAgent(agent));
  		agent = agent.hGetAgentPere();
  	} while (agent != null);
  }

  /**
   * Execute the function xPath agentsParType function. The function must return a valid object.
   *
   * @param xctxt The current execution context.
   *
   * @return A valid XObject.
   *
   * @throws javax.xml.transform.TransformerException
   */
  public XObject xExecute(XPathContext xctxt) throws Exception  {
  	IHDialog hd = wGetDialog(xctxt, fArgDialog.execute(xctxt));
  	if (hd != null && hd instanceof IWADialog) {
	    String codeType = fArgCodeType.execute(xctxt).str();
	    ArrayList<Object> vec = new ArrayList<Object>();
	    xAddAgent(vec , ((IWADialog)hd).hGetAgent(), codeType);
	    List vcons = ((IWADialog)hd).hGetHier();
	    // Walks hGetHier from its last entry to its first; duplicates are not removed, so an agent
	    // reached by several walks is added once per walk.
	    for (int i = vcons.size() - 1; i >= 0; i--) xAddAgent(vec , (IWAgent)vcons.get(i), codeType);
   		// When nothing matches, the result wraps an empty list, not XOBJECT_NULL.
   		return new XObject(vec);
  	} else return XOBJECT_NULL;    
  }
}
