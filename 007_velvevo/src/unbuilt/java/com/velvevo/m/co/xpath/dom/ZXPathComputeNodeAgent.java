/*
 * Computes a node through an agent named by the first argument, passing the dialog from the
 * 'vDialog' context variable and an optional second argument as a Java object. The result is a
 * one-node node-set, or XOBJECT_NULL when no agent can compute it.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Retourne une node obtenue par le calcul d'un agent.
 */
public class ZXPathComputeNodeAgent extends ZXPath {
  
  Expression fArgAgent = null;
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;
  
  public ZXPathComputeNodeAgent(){
    super();
  }
  
  public boolean canTraverseOutsideSubtree()
  {
    return fArgAgent.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }
  
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if ((argNum == 0 ) || (argNum >2 )) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException
  {
    if (0 == argNum) fArgAgent = arg;
    else if (1 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("1 or 2");
  }
  
  public XObject xExecute(XPathContext ctx) throws Exception {
    Node xRet=null;
    // The reference may be a node, a name, a Java agent or an agent dialog. If the agent cannot
    // compute nodes, its parents are tried up the chain.
    IWAgentComputeNode ag=wGetRefAgentComputeNode(ctx, fArgAgent.execute(ctx));
    if(ag!=null){
      // Read only after an agent is found; it throws if 'vDialog' is missing from the context.
      IHDialog dialog=wGetDialogFromCtx(ctx);
      Object oArg=null;
      if(fArgArgument!=null) oArg=fArgArgument.execute(ctx).object();
      xRet=ag.hComputeNode(dialog, oArg);
    }
    if(xRet!=null) return(new XNodeSet(xRet));
    else return(XOBJECT_NULL);
  }
}
