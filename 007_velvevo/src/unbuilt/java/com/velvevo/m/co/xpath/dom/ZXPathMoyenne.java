/*
 * Computes the arithmetic mean of all values drawn from the function's arguments, evaluated in
 * setArg order. Every non-null result counts: a node-set adds one term per node, and any other
 * result adds one term. Each term is read as a number, as an agent or service result, or as the
 * string form of the wrapped object. Null results are skipped and not counted. The dialog for
 * agent and service results is fetched lazily once and reused. When no term was counted,
 * NUMBER_NAN is returned.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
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

public class ZXPathMoyenne extends ZXPath {

  /**
   * Trace registered with a description; it gates the debug output of the result.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMoyenne.class.getName(), "Trace la fonction XPath qui calcule une moyenne.");

  /**
   * Argument expressions in setArg call order, cast back to Expression on each read.
   */
  protected List fListParam = new ArrayList(3);

  private static final long serialVersionUID = -2419213220452851627L;

  /*
   * Return true if at least one arg of the param list can traverse outside the subtree
   */
  @Override
  public boolean canTraverseOutsideSubtree() {
    // False for an empty list.
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Only zero arguments is rejected.
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // argNum is ignored; each call appends a new argument, even for a position already filled.
    fListParam.add(arg);
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // cummul and nb grow together: every value added to the sum increments the count once.
    double cummul = 0;
    double val = 0;
    int nb = 0;
    // Execution specifique : 
    // - l'expression peut retourner soit un objet XNumber, soit un objet de type AgentAvecResultat
    // - on compte dans le total tout ce qu'on peut avec resulTable renvoyer
    // - si tout est NaN, on renvoi NaN (même si la liste est vide, on a déjà NaN...)
    IHDialog dialog = null;
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        XObject xObj = ((Expression) fListParam.get(i)).execute(xctxt);
        // A null result contributes neither a value nor a count.
        if (xObj != null) {
          if (xObj instanceof XNodeSet) {
            NodeIterator ni = ((XNodeSet) xObj).nodeset();
            for (Node n = ni.nextNode(); n != null; n = ni.nextNode()) {
              if (n instanceof IWAgentAvecResultat) {
                if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
                val = XString.castToNum(((IWAgentAvecResultat) n).hGetResultat(dialog, null).hGetValue());
                // A NaN value is counted as well, and because NaN plus any number is NaN, one such
                // value makes the whole average NaN.
                nb++;
              } else {
                val = XString.castToNum(hGetNodeToString(n));
                nb++;
              }
              // Node values are summed inside the loop, one per node.
              cummul = cummul + val;
            }
          } else { // Ici, forcément ce n'est pas un NodeSet, on devrait donc avoir du XNumber ou autre.
            if (xObj instanceof XNumber) {
              val = ((XNumber) xObj).num();
              nb++;
            } else {
              Object obj = xObj.object();
              if (obj instanceof IWAgentAvecResultat) {
                if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
                val = XString.castToNum(((IWAgentAvecResultat) obj).hGetResultat(dialog, null).hGetValue());
                nb++;
              } else if (obj instanceof IWServiceAvecResultat) {
                if (dialog == null) dialog = wGetDialogFromCtx(xctxt);
                val = XString.castToNum(((IWServiceAvecResultat) obj).hGetResultat(dialog, null).hGetValue());
                nb++;
              } else {
                val = XString.castToNum(obj.toString());
                nb++;
              }
            }
            // Reached only for results that are not node-sets, whose single value is added here.
            cummul = cummul + val;
          }
        }
      }
    }
    double retour;
    // Example: the argument 4 and a node-set holding 2 and 6 give cummul 12 and nb 3, so the
    // result is 4.
    if (nb > 0) {
      retour = cummul / nb;
      if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result on " + nb + " items : " + retour);
      return new XNumber(retour);
    } else {
      // Reached when every result was null or an empty node-set; the current node is logged to
      // help locate the call.
      if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result : NaN. CurrentNode=" + xctxt.getCurrentNode());
      return NUMBER_NAN;
    }
  }
}
