package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.util.Arrays;
import java.util.Vector;

/**
 * XPath function agentslies(agent[, criteres]): lists the agents linked to an agent, filtered by
 * optional criteria. It yields a null result, not an empty list, when no agent or no list is
 * found.
 */
public class ZXPathAgentsLies extends ZXPath {
	public static TracePoint sTrace = TraceMgr.register(ZXPathAgentsLies.class.getName());
	
  protected Expression fArgAgentDial = null;   
  protected Expression fArgCriteres = null;   
  private static final long serialVersionUID = 1043069730598997755L;
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    // Argument 0 is always set because checkNumberArgs rejects zero arguments. The criteria
    // argument is null when the function is called with one argument.
    return(fArgAgentDial.canTraverseOutsideSubtree() ? true
        : (fArgCriteres != null ? fArgCriteres.canTraverseOutsideSubtree() : false));
  }
  
  /**
   * Check that the number of arguments passed to this function is correct.
   *
   * @param argNum The number of arguments that is being passed to the function.
   *
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum==0 || argNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgentDial.fixupVariables(vars, globalsSize);
    if(fArgCriteres != null) fArgCriteres.fixupVariables(vars, globalsSize);
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.functions.Function#setArg(com.velvevo.xsldtm.xpath.Expression,
   *      int)
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum)
      fArgAgentDial = arg;
    else if(1 == argNum)
      fArgCriteres = arg;
    else
      throw new WrongNumberArgsException("1 or 2");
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
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject result = null;
    // When the first argument resolves to no agent, result stays null and only a trace is written.
    IWAgentLinker agentSrc = wGetRefAgentAvecLiens(xctxt, fArgAgentDial.execute(xctxt));
    if(agentSrc != null) {
    	Object criteres = null;
      if(fArgCriteres != null) {
      	// The criteria are passed on as the raw object of the XPath value, or as null when the
      	// argument is absent.
      	criteres = fArgCriteres.execute(xctxt).object();
      }
      // The message is only built when tracing is enabled, so disabled tracing costs no string
      // concatenation.
      if(sTrace.isEnabled()) LogMgr.publishTrace("Fonction XPath agentslies() de l'agent = " + agentSrc + " - criteres : " + criteres ); 
      try {
	      IWAgent[] liesDes = agentSrc.hGetAgentsLies(wGetDialogFromCtx(xctxt), criteres);
	      if(liesDes != null) result = new XObject(Arrays.asList(liesDes));
      } catch (Exception e) {
      	// Any failure is rethrown with a message naming the source agent attached by
      	// LogMgr.addMessage.
      	throw (Exception)LogMgr.addMessage(e, "Impossible de créer la liste des fils de " + agentSrc + ".");
      }
    } else if(sTrace.isEnabled()) LogMgr.publishTrace("Aucun agent trouvé sur lequel exécuter la fonction XPath agentslies()."); 
    // Null in both cases: no agent, or hGetAgentsLies returned null.
    return result;
  }
  /**
   * Indique si la fonction permet de prendre le dialog par défaut.
   * Si la fonction renvoi true, alors si la fonction n'est pas appelé avec un premier paramètre permettant
   * d'identifier un agent, alors le dialog par défaut sera utilisé à la place 
   */
  protected boolean wIsUseDefaultDialog() {
  	return true;
  }
  
  /**
   * Indique si la fonction permet de prendre l'agent d'exécution en cours.
   * Si la fonction renvoi true, alors si la fonction n'est pas appelé avec un premier paramètre permettant
   * d'identifier un agent, alors l'agent d'execution en cours sera testé.
   */
  protected boolean wIsUseDefaultAgent() {
  	return true;
  }
}
