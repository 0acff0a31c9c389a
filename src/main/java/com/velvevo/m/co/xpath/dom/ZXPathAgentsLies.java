/*
 * Provides an XPath extension function that takes an agent reference and optional criteria and
 * returns the agents linked to that agent as a node set. The engine validates the argument count
 * with checkNumberArgs and fills the two argument fields by position with setArg before xExecute
 * runs. xExecute resolves the first argument with wGetRefAgentAvecLiens and evaluates the criteria
 * to a plain object. It then asks the agent for its linked agents, passing the dialog taken from
 * the XPath context.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentLinker;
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

public class ZXPathAgentsLies extends ZXPath {
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathAgentsLies.class.getName());

  protected Expression fArgAgentDial = null;
  protected Expression fArgCriteres = null;

  public boolean canTraverseOutsideSubtree() {
    // The criteria argument is optional, so it is only consulted when setArg received a second
    // expression.
    return fArgAgentDial.canTraverseOutsideSubtree() || (fArgCriteres == null ? false : fArgCriteres.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // One or two arguments are accepted; zero, or three and more, raise the exception.
    if (argNum == 0 || argNum > 2) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgAgentDial = arg;
    } else if (1 == argNum) {
      fArgCriteres = arg;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    XNodeSet result = null;
    IWAgentLinker agent = wGetRefAgentAvecLiens(xctxt, fArgAgentDial.execute(xctxt));
    if (agent != null) {
      Object pCriteres = null;
      if (fArgCriteres != null) {
        pCriteres = fArgCriteres.execute(xctxt).object();
      }
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Fonction XPath agentslies() de l'agent = " + agent + " - criteres : " + pCriteres);
      }
      try {
        IWAgent[] liste = agent.hGetAgentsLies(this.wGetDialogFromCtx(xctxt), pCriteres);
        if (liste != null) {
          NodeSet nslist = new NodeSet(liste.length);
          for (int i = 0; i < liste.length; i++) {
            // Each returned agent is cast straight to a DOM Node, so the agents handed back must
            // implement Node for the node set to be built.
            nslist.addElement((Node) liste[i]);
          }
          result = new XNodeSet(nslist);
        }
      } catch (Exception e) {
        // Any failure while fetching or wrapping the list is rethrown with a message naming the
        // agent; hAddMessage's return value is cast back to Exception.
        throw (Exception) HLogMgr.hAddMessage(e, "Impossible de créer la liste des fils de " + agent + ".");
      }
    }else{
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Aucun agent trouvé sur lequel exécuter la fonction XPath agentslies().");
      }
    }
    // Stays null when no agent was resolved or hGetAgentsLies returned null; an empty array gives
    // an empty node set instead.
    return result;
  }

  private static final long serialVersionUID = 1043069730598997755L;
}
