/*
 * An XPath extension function that computes a string through an agent that can produce results.
 * The first argument names the agent, and an optional second argument is passed to the
 * computation. The dialog is taken from the evaluation context, not from an argument. The two
 * hooks at the end answer true both for using a default dialog and for using a default agent.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathResultatAgent extends ZXPath {

  Expression fArgAgent = null;
  Expression fArgArgument = null;
  private static final long serialVersionUID = -8144051109330041834L;



  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgAgent = arg;
    else if(1 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("1 or 2");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IWAgentComputor agent;

    String resultat = null;
    // wGetRefAgentAvecResultat already returns an IWAgentComputor, so computeAsString can be
    // called without an instanceof check.
    agent = wGetRefAgentAvecResultat(xctxt, fArgAgent.execute(xctxt));
    if (agent != null){
      // The context dialog is handed to computeAsString as obtained, without a null test of its
      // own.
      IHDialog dialog = wGetDialogFromCtx(xctxt);
      Object argument = null;
      if (fArgArgument != null) {
        argument = fArgArgument.execute(xctxt).object();
        // An XAgent wrapper is unwrapped to its fAgent, so the agent sees the underlying object.
        if(argument != null && argument instanceof XAgent) argument = ((XAgent)argument).fAgent; 
      }
      resultat = agent.computeAsString(dialog, argument);
    }   
   
    // Null and empty results both become XString.EMPTYSTRING.
    if (resultat != null && resultat.length() > 0){
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }

  /**
   * Answers true so that a default dialog may be used.
   */
  @Override
  protected boolean wIsUseDefaultDialog(){
    return true;
  }
  
  /**
   * Answers true so that a default agent may also be used.
   */
  @Override
  protected boolean wIsUseDefaultAgent(){
    return true;  
  }

}
