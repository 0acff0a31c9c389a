/*
 * Implements the XPath function that returns the agents linked to an agent. The first argument is
 * resolved to an agent, then walked up through its parent agents until one that supports links is
 * found. The optional second argument's Java object is passed through as search criteria, together
 * with the dialog read from the global vDialog variable. The XPath engine calls setArg for each
 * argument, then fixupVariables, before any xExecute. Both default flags below return true, so the
 * base fixup records the slots of vDialog and vAgent, which the dialog lookup and string agent
 * references need.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.Arrays;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

/**
 * <p> Paramètres :</p>
 * <ol>
 * <li>valeur ou référence sur un agent</li>
 * <li>criteres pour la recherche</li>
 * </ol>
 * 
 * Recherche les agents liés d'un agent.
 */
public class ZXPathAgentsLies extends ZXPath {
	
  /** Tracage pouvant etre utilisé par les Classes issues de ZXPathAgentsLies */
	static public HTrace sTrace;		// init dans le static
  // Initialisation du static
  static {
  	sTrace = HTraceMgr.hRegister(ZXPathAgentsLies.class.getName());
  }
  
	@Override
  public boolean canTraverseOutsideSubtree() {
    // The first argument is required, since zero arguments are rejected, so only the optional
    // criteria expression needs a null check.
    return fArgAgentDial.canTraverseOutsideSubtree() || (fArgCriteres != null && fArgCriteres.canTraverseOutsideSubtree());
  }

	@Override
	public void checkNumberArgs( final int pCount) throws org.apache.xpath.functions.WrongNumberArgsException {
		if (pCount == 0 || pCount > 2) throw new org.apache.xpath.functions.WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
	}

	@Override
  public void fixupVariables(final Vector pGlobalsSize, final int pcvSize) {
    super.fixupVariables(pGlobalsSize, pcvSize);
    fArgAgentDial.fixupVariables(pGlobalsSize, pcvSize);
    if (fArgCriteres!=null) {
    	fArgCriteres.fixupVariables(pGlobalsSize, pcvSize);
    }
  }	

	@Override
	public void setArg(final Expression pExpressionOwner, final int pArgNum) throws org.apache.xpath.functions.WrongNumberArgsException  {
		if (0 == pArgNum) fArgAgentDial=pExpressionOwner;
		else if (1 == pArgNum) fArgCriteres=pExpressionOwner;
		else
		  throw new org.apache.xpath.functions.WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
	}

	@Override
	public XObject xExecute(final XPathContext pCtx) throws Exception {
		XObject res=null;
  	// A string argument is looked up as an agent reference through the context agent. If no
  	// ancestor supports links, agent stays null and the function yields XNull.
  	final IWAgentAvecLiens agent = wGetRefAgentAvecLiens(pCtx, fArgAgentDial.execute(pCtx) );
  	if (agent != null) {
			Object crit = null; 
			// Critères pour le calcul des fils
			if (fArgCriteres!=null) {
				final XObject ret=fArgCriteres.execute(pCtx);
				crit=ret.object();
			}
			if (sTrace.hIsActive()) {
		    HLogMgr.hPublishTrace(new StringBuffer("Fonction XPath agentslies() de l"+"'"+"agent = ").append(agent).append(" - ").append("criteres : ").append(crit).toString());
			}
			IWAgent[] filsAgent;
			try {
				// A null array leaves res null, which the base execute turns into XNull; otherwise
				// the array is wrapped as a List inside a generic XObject.
				filsAgent=agent.hGetAgentsLies(wGetDialogFromCtx(pCtx), crit);
				if (filsAgent!=null) {				
					// Encapsulation de la liste des agents dans un XObject
					res=new XObject(Arrays.asList(filsAgent));
				}
			} catch (Exception e) {
				// Any failure here, including a missing vDialog variable, is rethrown with the
				// agent named in the message, and the base execute then wraps it in a
				// TransformerException.
				throw (Exception)HLogMgr.hAddMessage(e, new StringBuffer("Impossible de créer la liste des fils de ").append(agent).append(".").toString());
			}
  	} else if (sTrace.hIsActive()) {
  		HLogMgr.hPublishTrace("Aucun agent trouvé sur lequel exécuter la fonction XPath agentslies().");
  	}
		return res;
	}


  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // ATTRIBUTS 
  
  protected Expression fArgAgentDial=null;
  protected Expression fArgCriteres=null;
  
	@Override
	protected boolean wIsUseDefaultAgent() {
		return true;
	}
	
	@Override
	protected boolean wIsUseDefaultDialog() {
		return true;
	}

	private static final long serialVersionUID = 1043069730598997755L;


}
