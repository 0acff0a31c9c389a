/*
 * Returns, as a node-set, the agents linked to an agent, so XPath expressions can navigate those
 * links. The first argument is resolved to an agent, and the search climbs to the nearest ancestor
 * that supports links. The optional second argument is passed to that agent as filtering criteria.
 * The agent's hGetAgentsLies receives the dialog from the 'vDialog' context variable, and the
 * agents it returns are wrapped as DOM nodes.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Retourne les agents liés à un agent.
 * @format agentslies(RefAgent|NilRefAgentCtx,[criteres]) 
 */
public class ZXPathAgentsLies extends ZXPath {
  /**
   * Registered under the class name; every trace message is built only after checking hIsActive,
   * so string concatenation costs nothing when tracing is off.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathAgentsLies.class.getName());
  
  protected Expression fArgAgentDial = null;
  protected Expression fArgCriteres = null;

  private static final long serialVersionUID = 1043069730598997755L;
  
  public ZXPathAgentsLies(){
    super();
  }
  
  public boolean canTraverseOutsideSubtree()
  {
    // fArgAgentDial is always set here, because checkNumberArgs rejects a call with zero
    // arguments.
    return fArgAgentDial.canTraverseOutsideSubtree() || (fArgCriteres != null && fArgCriteres.canTraverseOutsideSubtree());
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if ((argNum == 0) || (argNum > 2)) throw new WrongNumberArgsException("1 or 2");
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException{
    if (0 == argNum) fArgAgentDial = arg;
    else if (1 == argNum) fArgCriteres = arg;
    else throw new WrongNumberArgsException("1 or 2");
  }
  
  
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XNodeSet ret=null;
    // If the resolved agent has no links, wGetRefAgentAvecLiens walks hGetAgentPere upwards to the
    // first ancestor that has them; the result is null when none is found.
    IWAgentAvecLiens agent=wGetRefAgentAvecLiens(pCtx,fArgAgentDial.execute(pCtx));
    if(agent!=null){
      Object oCrit=null;
      // The criteria are handed over as the raw Java object of the evaluated argument, not as a
      // string. They stay null when the second argument is absent.
      if(fArgCriteres!=null) oCrit=fArgCriteres.execute(pCtx).object();
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Fonction XPath agentslies() de l'agent = "+agent+ " - criteres : "+oCrit);
      }
      try{
        // wGetDialogFromCtx throws when 'vDialog' is unset; that failure, like any from
        // hGetAgentsLies, is rethrown below with a message naming the agent.
        IWAgent[] agents=agent.hGetAgentsLies(wGetDialogFromCtx(pCtx),oCrit);
        if(agents!=null){
          NodeSet nodeSet=new NodeSet(agents.length);
          // Each returned agent must also be a DOM Node for this cast to succeed. An empty array
          // yields an empty node-set.
          for(int i=0;i<agents.length;i++) nodeSet.addElement((Node) agents[i]);
          ret=new XNodeSet(nodeSet);
        }
      }catch(Exception e){
        throw (Exception) HLogMgr.hAddMessage(e,"Impossible de créer la liste des fils de "+agent+".");
      }
    }else if (sTrace.hIsActive()) {
      HLogMgr.hPublishTrace("Aucun agent trouvé sur lequel exécuter la fonction XPath agentslies().");
    }
    // Null when no agent was found or hGetAgentsLies returned null; ZXPath.execute turns null into
    // XOBJECT_NULL.
    return ret;
  }
}
