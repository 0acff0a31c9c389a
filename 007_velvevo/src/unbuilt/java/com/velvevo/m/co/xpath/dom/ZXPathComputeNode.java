/*
 * Computes a node by delegating to an agent or a service given as the first argument. The second
 * argument supplies the dialog, and an optional third argument is passed through as a Java object.
 * The result is a one-node node-set, or XOBJECT_NULL when nothing can compute it.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Retourne une node obtenue par le calcul d'un agent ou d'un service.
 */
public class ZXPathComputeNode extends ZXPath {
  
  Expression fArgAgentService = null;
  Expression fArgDialog = null;
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;
  
  public ZXPathComputeNode(){
    super();
  }
  
  public boolean canTraverseOutsideSubtree()
  {
    return fArgAgentService.canTraverseOutsideSubtree() || fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if ((argNum <2 ) || (argNum>3)) throw new WrongNumberArgsException("2 or 3");
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException
  {
    if (0 == argNum) fArgAgentService = arg;
    else if (1 == argNum) fArgDialog = arg;
    else if (2 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("2 or 3");
  }
  
  public XObject xExecute(XPathContext ctx) throws Exception {
    Node xRet=null;
    
    // wGetDialog accepts only a Java object implementing IHDialog. A node-set or string gives
    // null, and then the first argument is never evaluated.
    IHDialog dialog=wGetDialog(ctx, fArgDialog.execute(ctx));
    if(dialog!=null){
      XObject agent=fArgAgentService.execute(ctx);
      //On regarde si l'on a un agent.
      IWAgent ag=wGetAgent(ctx, agent);
      if(ag!=null){
        // An agent that is found but cannot compute nodes gives a null result; the service branch
        // is not tried for it.
        if(ag instanceof IWAgentComputeNode){
          Object oArg=null;
          // The optional argument is evaluated only once a computing target exists, so its side
          // effects and cost are skipped otherwise.
          if(fArgArgument!=null) oArg=fArgArgument.execute(ctx).object();
          xRet=((IWAgentComputeNode)ag).hComputeNode(dialog,oArg);
        }
      }
      //Sinon on teste le service
      else{
        // The service branch is reached only when the value is not an agent. Only a Java IWService
        // object that also implements IWAgentComputeNode is used.
        IWService serv=wGetService(ctx, agent);
        if((serv!=null) && (serv instanceof IWAgentComputeNode)){
          Object oObj=null;
          if(fArgArgument!=null) oObj=fArgArgument.execute(ctx).object();
          xRet=((IWAgentComputeNode)serv).hComputeNode(dialog,oObj);
        }
      }
    }
    if(xRet!=null) return(new XNodeSet(xRet)); 
    else return(XOBJECT_NULL);
  }
}
