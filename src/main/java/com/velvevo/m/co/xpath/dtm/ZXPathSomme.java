/*
 * Implements an XPath function that adds up the numeric values of any number of arguments and
 * returns the total as an XNumber. Each argument is evaluated in turn and handled by its XObject
 * type. A node set adds each node's string value, a wrapped object adds either a computed result
 * or its text, and any other value is read as an XNumber. A count of the items added is kept only
 * to choose the trace message. The sum starts at 0, so when nothing is added the result is 0 on
 * either branch.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * la méthode parcour la liste d'arguments et tente de convertir ces arguments en nombre
 * si argument : 
 *  - une valeur numérique => valeur ajoutée à la somme;
 *  - un itterateur DTM => boucle et transforme les valeurs des noeuds en nombre et ajout de ces la somme;
 *  - un IWAgentComputor ou un service retourne un string converti en nombre et ajouté à la somme;
 *  - un autre objet => sa valeur textuelle est convertie en nombre et ajoutée à la somme.
 */
public class ZXPathSomme extends ZXPath {
	
	/**
	 * The trace point is checked with isEnabled before each message is built, so the string
	 * concatenation is skipped when tracing is off.
	 */
	static public TracePoint sTrace = TraceMgr.register(ZXPathSomme.class.getName(), "Trace la fonction XPath qui calcule une somme.");

	/** les expressions dont les valeurs sont additionnées */
	protected List fListParam = new ArrayList(3);
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Minimum de 1 argument
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0)
      throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    for (int i = 0; i < fListParam.size(); i++) {
      ((Expression)fListParam.get(i)).fixupVariables(vars, globalsSize);
    }
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // Each argument is appended in call order whatever argNum is, and checkNumberArgs sets no
    // upper limit.
    fListParam.add(arg);
  }
  
  
  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    double result = 0;
    int count = 0;
    IHDialog dialog = null;
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        XObject arg = ((Expression)fListParam.get(i)).execute(xctxt);
        if (arg != null) {
          if (arg.getType() == XObject.CLASS_NODESET) {
            // Each node in the set counts as one item. Example: a number 2 plus a node set of two
            // nodes gives a count of 3, and the total is 2 plus the two converted string values.
            DTMIterator dtmIter = arg.asIterator(xctxt, xctxt.getCurrentNode());
            for (int nodeHandle = dtmIter.nextNode(); nodeHandle >= 0; nodeHandle = dtmIter.nextNode()) {
              String strNum = xctxt.getDTM(nodeHandle).getStringValue(nodeHandle).toString();
              result += hGetStringToNumber(strNum);
              count++;
            }
          } else if (arg.getType() == XObject.CLASS_UNKNOWN) {
            Object o = arg.object();
            if (o instanceof XAgent) {
              o = ((XAgent)o).fAgent;
            }
            if (o instanceof IWAgentComputor) {
              // The dialog is fetched from the context at most once per call, and only when an
              // agent computor or a service argument needs it; later ones reuse it.
              if (dialog == null) {
                dialog = wGetDialogFromCtx(xctxt);
              }
              String strNum = ((IWAgentComputor)o).computeAsString(dialog, null);
              result += hGetStringToNumber(strNum);
              count++;
            } else if (o instanceof IWServiceAvecResultat) {
              if (dialog == null) {
                dialog = wGetDialogFromCtx(xctxt);
              }
              String strNum = ((IWServiceAvecResultat)o).hGetResultat(dialog, null).getString();
              result += hGetStringToNumber(strNum);
              count++;
            } else {
              String strNum = o.toString();              
              result += hGetStringToNumber(strNum);
              count++;
            }
          } else {
            // A value that is not an XNumber fails the cast; the exception is caught, and that
            // argument adds nothing and is not counted.
            try {
              result += ((XNumber) arg).num();
              count++;
            } catch (Exception e) {
            }
          }
        }
      }
    }
    if (count > 0) {
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("XPath Resultat de la somme sur "+count+" items : "+result);
      }
      return new XNumber(result);
    } else {
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("XPath Resultat de la somme : 0 (aucun item trouvé). CurrentNode="+xctxt.getCurrentNode());
      }
      return new XNumber(0);
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

  private static final long serialVersionUID = -7457547547L;
}
