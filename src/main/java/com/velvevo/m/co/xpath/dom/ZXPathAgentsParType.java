/*
 * Provides an XPath extension function that takes a dialog and a component type code and collects
 * the agents whose component type has that code. It starts from the dialog's own agent, then takes
 * each agent of the dialog's hierarchy list from last to first. For each starting agent, xAddAgent
 * climbs the parent chain. Dialogs that are not IWADialog give XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.List;

import org.w3c.dom.Node;

public class ZXPathAgentsParType extends ZXPath {
  
  protected Expression fArgDialog = null;
  protected Expression fArgCodeType = null;

  public boolean canTraverseOutsideSubtree() {
    return fArgDialog.canTraverseOutsideSubtree() || fArgCodeType.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgDialog = arg;
    } else if (1 == argNum) {
      fArgCodeType = arg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }
  
  // Adds the agent and each of its parents whose component type matches codeType
  private  void xAddAgent(NodeSet nslist, IWAgent pAgent, String codeType){
    // pAgent must be non-null, because the do-while tests it before the first parent step. No
    // duplicate check is made, so an agent reached from several starting points is added once per
    // visit.
    IWAgent agent = pAgent;
    do{
      if(agent.hGetComposant().hGetComposantType().hGetCode().equals(codeType))
        nslist.addElement((Node) agent);
      agent = agent.hGetAgentPere();
    } while(agent != null);
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = this.wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if(dialog != null && dialog instanceof IWADialog){
      // The code is compared with equals against each component type code, so the match is exact
      // and case-sensitive.
      String codeType = fArgCodeType.execute(xctxt).str();
      NodeSet nslist = new NodeSet();
      this.xAddAgent(nslist, ((IWADialog)dialog).hGetAgent(), codeType);
      List ancestors = ((IWADialog)dialog).hGetHier();
      // Walks the hierarchy list backwards, so its last element is searched first.
      for(int i = ancestors.size() - 1; i >= 0; i--){
        this.xAddAgent(nslist, (IWAgent)ancestors.get(i), codeType);
      }
      return new XNodeSet(nslist);
    }
    return XOBJECT_NULL;
  }

  private static final long serialVersionUID = 6690260729182035988L;
}
