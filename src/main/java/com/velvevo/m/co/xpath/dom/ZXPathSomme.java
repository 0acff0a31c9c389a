/*
 * Sums any number of arguments into an XPath number, evaluating each argument in order. A node set
 * contributes every node it holds, and a number is added directly. Any other object adds either
 * the computed result of an agent or service, or its text converted with XString.castToNum. A
 * dialog from the context is fetched lazily, at most once per call, and shared by every
 * computation that needs one. The item count only affects the trace message, and with no items the
 * result is 0.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathSomme extends ZXPath {

  private static final long serialVersionUID = -7457547547L;

  /**
   * Trace channel registered once, when the class loads. The debug messages below are built only
   * when it is active.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathSomme.class.getName(), "Trace la fonction XPath qui calcule une somme.");

  /**
   * Holds the argument expressions in the order setArg received them. setArg ignores its index and
   * appends, so each call adds one entry.
   */
  protected List fListParam = new ArrayList(3);
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    fListParam.add(arg);
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    int nbItem = 0;
    double resultat = 0d;
    XObject xobResult;
    Node n;
    IHDialog dialog = null;
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        xobResult = ((Expression) fListParam.get(i)).execute(xctxt);
        if (xobResult != null) {
          // Si la valeur est un nodeset
          if (xobResult instanceof XNodeSet) {
            NodeIterator nl = ((XNodeSet) xobResult).nodeset();
            // Pour chaque noeud
            n = nl.nextNode();
            while (n != null) {
              // A node that is itself an IWAgentComputor is summed through its computed string
              // rather than through its text.
              if (n instanceof IWAgentComputor) {
                if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
                resultat += XString.castToNum(((IWAgentComputor) n).computeAsString(dialog, null));
                nbItem++;
              } else {
                // On prend le texte du noeud
                String value = hGetNodeToString(n);
                // On converti en nombre
                resultat += XString.castToNum(value);
                nbItem++;
              }
              n = nl.nextNode();
            }
          }
          // On vérifie qu'il s'agisse d'un nombre
          else if (xobResult instanceof XNumber) {
            resultat += ((XNumber) xobResult).num();
            nbItem++;
          } else {
            // On prend la valeur de l'objet
            Object value = xobResult.object();
            // An object that is neither a node set nor a number is checked for the agent and
            // service kinds first. Only then does it fall back to converting its toString text.
            if (value instanceof IWAgentComputor) {
              if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
              resultat += XString.castToNum(((IWAgentComputor) value).computeAsString(dialog, null));
              nbItem++;
            } else if (value instanceof IWServiceAvecResultat) {
              if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
              resultat += XString.castToNum(((IWServiceAvecResultat) value).hGetResultat(dialog, null).getString());
              nbItem++;
            } else {
              // On converti en nombre
              resultat += XString.castToNum(value.toString());
              nbItem++;
            }
          }
        }
      }
    }
    // For somme(2, '3', nodes with texts '1' and '4') the loop adds 2, 3, 1 and 4, giving 10 over
    // 4 items. An empty node set adds nothing and leaves nbItem at 0.
    if (nbItem > 0) {
      if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Resultat de la somme sur " + nbItem + " items : " + resultat);
      return new XNumber(resultat);
    } else {
      if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Resultat de la somme : 0 (aucun item trouvé). CurrentNode=" + xctxt.getCurrentNode());
      return new XNumber(0);
    }
  }
}
