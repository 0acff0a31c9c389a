/*
 * Returns the descriptive text of an agent's component, evaluated for that agent in a dialog
 * chosen from the same argument or from the context.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Retourne le descriptif de composant d'un agent.
 * @format descriptif(RefAgent|NilRefAgentCtx) 
 */
public class ZXPathDescriptif extends ZXPath {

  protected Expression fArgAgent = null;

  private static final long serialVersionUID = -8529330967233435012L;
  
  public ZXPathDescriptif(){
    super();
  }
  
  public boolean canTraverseOutsideSubtree()
  {
    return fArgAgent.canTraverseOutsideSubtree();
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    // Exactly one argument is required, even though the format shows a context default.
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException{
    if(0 == argNum) fArgAgent=arg;
    else throw new WrongNumberArgsException("1");
  }
  
  
  public XObject xExecute(XPathContext pCtx) throws Exception{
    XObject rep=XString.EMPTYSTRING;
    XObject oAgent=fArgAgent.execute(pCtx);
    IWAgent agent=wGetRefAgent(pCtx, oAgent);
    if(agent!=null){
      // The same evaluated argument also selects the dialog. A Java IHDialog object or a path
      // string (resolved with hGoTo) is used when one resolves; otherwise the 'vDialog' dialog
      // from the context is used.
      String s= agent.hGetComposant().hGetDescriptif().hGetValue(wGetRefDialogDefault(pCtx,oAgent),agent,null);
      // An empty description leaves the shared empty XString as the result.
      if(s.length()>0) rep=new XString(s);
    }
    return(rep);
  }
}
