/*
 * An XPath extension function that computes a result string for a dialog and takes the producer
 * from the dialog itself. For an IWADialog it walks up from the dialog's agent through
 * hGetAgentPere until it finds an IWAgentComputor. For an IWSDialog it uses the dialog's service,
 * if that service has results. The optional second argument is evaluated before this choice,
 * unwrapped from XAgent, and passed to whichever producer is found.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathResultatDialogue extends ZXPath {

  Expression fArgDialog = null;
  Expression fArgArgument = null;
  private static final long serialVersionUID = -8144051109330041834L;


  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgDialog.canTraverseOutsideSubtree() || (fArgArgument != null && fArgArgument.canTraverseOutsideSubtree());
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgDialog.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgDialog = arg;
    else if(1 == argNum) fArgArgument = arg;
    else throw new WrongNumberArgsException("1 or 2");
  }


  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog;
    
    String resultat = null;
    
    // The dialog reference is resolved with wGetRefDialog; if it yields null, nothing else is
    // evaluated.
    dialog = wGetRefDialog(xctxt, fArgDialog.execute(xctxt));
    if (dialog != null){
      Object argument = null;
      if (fArgArgument != null) {
        // This is evaluated even when no producer turns up later, so any effects of the argument
        // expression happen anyway.
        argument = fArgArgument.execute(xctxt).object();
        if(argument != null && argument instanceof XAgent) argument = ((XAgent)argument).fAgent; 
      }
      if(dialog instanceof IWADialog){
        IWAgent agent = ((IWADialog) dialog).hGetAgent();
        // The loop climbs through parents until a computing agent appears; for example, if agent A
        // does not compute and its parent B does, B is used. When no ancestor qualifies the walk
        // ends at null, and no result is produced.
        while (agent != null && !(agent instanceof IWAgentComputor)) {
          agent = agent.hGetAgentPere();
        }
        if (agent != null){
          resultat = ((IWAgentComputor) agent).computeAsString(dialog, argument);
        }
      }else if (dialog instanceof IWSDialog){
        IWService service = ((IWSDialog) dialog).hGetService();
        // The instanceof test also rejects a null service.
        if (service instanceof IWServiceAvecResultat){
          resultat = ((IWServiceAvecResultat) service).hGetResultat(dialog, argument).getString();
        }
      }
    }   
   
    // Null and empty results both become XString.EMPTYSTRING.
    if (resultat != null && resultat.length() > 0){
      return new XString(resultat);
    }
    return XString.EMPTYSTRING;
  }

  @Override
  protected boolean wIsUseDefaultDialog(){
    return true;
  }


}
