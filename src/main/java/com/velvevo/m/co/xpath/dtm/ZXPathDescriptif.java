/*
 * Implements an XPath function that returns an agent's description text, or an empty string when
 * its single argument resolves to no agent.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * La fonction xpath xdescriptif([valeur ou référence sur un agent]) retourne le descriptif de
 * l'agent.
 *
 */
public class ZXPathDescriptif extends ZXPath {
	
  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

	@Override
	public void checkNumberArgs( final int pCount) throws org.apache.xpath.functions.WrongNumberArgsException {
		if (pCount!=1) throw new org.apache.xpath.functions.WrongNumberArgsException("1"); //$NON-NLS-1$
	}

	@Override
  public void fixupVariables(final Vector pGlobalsSize, final int pcvSize) {
    super.fixupVariables(pGlobalsSize, pcvSize);
    fArgAgent.fixupVariables(pGlobalsSize, pcvSize);
  }	

	@Override
	public void setArg(final Expression pExpressionOwner, final int pArgNum) throws org.apache.xpath.functions.WrongNumberArgsException  {
		if (0 == pArgNum) fArgAgent=pExpressionOwner;
		else
		  throw new org.apache.xpath.functions.WrongNumberArgsException("1"); //$NON-NLS-1$
	}
	
  @Override
  public XObject xExecute(final XPathContext pCtx) throws Exception {
    XObject valueAgent = fArgAgent.execute(pCtx);
    // The argument may be an agent, an agent dialog or a string reference resolved through the
    // vAgent variable, which is why the default agent flag returns true.
    final IWAgent agent = wGetRefAgent(pCtx, valueAgent);
    if (agent!=null){
      // The same argument value is also used to pick the dialog: a dialog object is used directly,
      // a string is used as a dialog path, and otherwise the vDialog dialog is taken.
      return new XString(agent.hGetComposant().hGetDescriptif().hGetValue(wGetRefDialogDefault(pCtx, valueAgent), agent, null));
    } else {
      return XString.EMPTYSTRING;
    }
  }
	
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // ATTRIBUTS 
  
  protected Expression fArgAgent=null;
  
	@Override
	protected boolean wIsUseDefaultAgent() {
		return true;
	}
	@Override
	protected boolean wIsUseDefaultDialog() {
		return true;
	}
	
	private static final long serialVersionUID = -8529330967233435012L;

}
