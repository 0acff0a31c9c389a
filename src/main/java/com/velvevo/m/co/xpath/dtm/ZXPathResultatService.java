/*
 * An XPath extension function that asks a service for its result as a string. The first argument
 * names the service, and an optional second argument is passed through to it. The dialog is taken
 * from the evaluation context, and the hook at the end answers true for using a default dialog. A
 * missing service, or one that is not an IWServiceAvecResultat, gives the empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathResultatService extends ZXPath {

  Expression fArgService = null;
  Expression fArgArgument = null;
  private static final long serialVersionUID = -8144051109330041834L;


  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgService.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgService.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgService = arg;
    else if(1 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("1 or 2");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IWService service;

    String resultat = null;
    
    // The service is resolved with wGetRefService; the instanceof test that follows also rejects
    // null.
    service = wGetRefService(xctxt, fArgService.execute(xctxt));
    if (service != null && service instanceof IWServiceAvecResultat){
        // The context dialog and the optional argument are fetched only after the service
        // qualifies, so neither is evaluated for services without results.
        IHDialog dialog = wGetDialogFromCtx(xctxt);
        Object argument = null;
        if (fArgArgument != null) {
          argument = fArgArgument.execute(xctxt).object();
          // An XAgent wrapper is unwrapped to its fAgent before being passed on.
          if(argument != null && argument instanceof XAgent) argument = ((XAgent)argument).fAgent; 
        }
        // The getString value of the returned result is taken directly; if it is empty, it also
        // maps to EMPTYSTRING below.
        resultat = ((IWServiceAvecResultat)service).hGetResultat(dialog, argument).getString();
    }   
   
    if (resultat != null && resultat.length() > 0){
      return new XString(resultat);
    }

    return XString.EMPTYSTRING;
  }

  /**
   * Answers true so that a default dialog may be used when reading the context dialog.
   */
  @Override
  protected boolean wIsUseDefaultDialog(){
    return true;
  }


}
