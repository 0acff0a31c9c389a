/*
 * Computes the largest numeric value among the arguments of an XPath function call, taking them in
 * the order they were added through setArg. Each argument is evaluated against the context. A
 * node-set gives one value per node. Any other result is read as a number, as an agent or service
 * result, or as the string form of the object it wraps. The dialog needed for agent and service
 * results is looked up from the context once and reused for later arguments. If the running
 * maximum is still infinite at the end, NUMBER_NAN is returned instead of a number.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HLogMgr;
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

public class ZXPathMax extends ZXPath {
  
  /**
   * Trace registered for this class; the result is published only while it is active.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMax.class.getName());
  
  /**
   * Argument expressions in the order setArg was called; the list is raw, so each entry is cast
   * back to Expression when it is read.
   */
  protected List fListParam = new ArrayList(3);

  private static final long serialVersionUID = -266086884950889389L;

  @Override
  /*
   * Return true if at least one arg of the param list can traverse outside the subtree
   */
  public boolean canTraverseOutsideSubtree() {
    // An empty list falls through to false.
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Zero is the only count rejected; there is no upper bound on arguments.
    if (argNum == 0)
      throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // argNum is ignored and each call appends, so a repeated position adds another argument
    // instead of replacing one.
    fListParam.add(arg);
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // Starting at negative infinity lets the first real value win the comparison; the value stays
    // infinite when no argument supplies a non-NaN number.
    double cummulMax = Double.NEGATIVE_INFINITY;
    double val = Double.MIN_VALUE;
    // Execution specifique : 
    // - l'expression peut retourner soit un objet XNumber, soit un objet de type AgentAvecResultat
    // - si tout est NaN, on renvoi NaN (même si la liste est vide, on a déjà NaN...)
    IHDialog dialog = null;
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        XObject xObj = ((Expression) fListParam.get(i)).execute(xctxt);
        // Reset for each argument, so a null result or an empty node-set leaves NaN, which never
        // passes the greater-than test.
        val = Double.NaN;
        if (xObj != null) {
          if (xObj instanceof XNodeSet) {
            NodeIterator ni = ((XNodeSet)xObj).nodeset();
            for (Node n = ni.nextNode(); n != null; n = ni.nextNode()) {
              if (n instanceof IWAgentAvecResultat) {
                if (dialog == null) {
                  // Fetched only when first needed, then shared by later nodes and arguments.
                  dialog = wGetDialogFromCtx(xctxt);
                }
                val = XString.castToNum(((IWAgentAvecResultat) n).hGetResultat(dialog, null).hGetValue());
              } else {
                val = XString.castToNum(hGetNodeToString(n));
              }
              // Each node is compared as it is read; for a node-set, the test after the loop only
              // checks the last node's value again.
              if (val > cummulMax) cummulMax = val;
            }
          } else { // Ici, forcement ce n'est pas un NodeSet, on devrait donc avoir du XNumber ou autre.
            if (xObj instanceof XNumber) {
              val = ((XNumber) xObj).num();
            } else {
              Object obj = xObj.object();
              if (obj instanceof IWAgentAvecResultat) {
                if (dialog == null) {
                  dialog = wGetDialogFromCtx(xctxt);
                }
                val = XString.castToNum(((IWAgentAvecResultat) obj).hGetResultat(dialog, null).hGetValue());
              } else if (obj instanceof IWServiceAvecResultat) {
                if (dialog == null) {
                  dialog = wGetDialogFromCtx(xctxt);
                }
                val = XString.castToNum(((IWServiceAvecResultat) obj).hGetResultat(dialog, null).hGetValue());
              } else {
                val = XString.castToNum(obj.toString());
              }
            }
          }
        }
        // NaN loses every comparison, so missing or unconvertible values are skipped instead of
        // spoiling the result. Example: arguments 3, a node-set holding 7 and 2, then 5 move the
        // maximum through 3, 7, 7, 7.
        if (val > cummulMax) cummulMax = val;
      }
    }
    // Any infinite maximum gives NUMBER_NAN, whether it is the untouched negative infinity after
    // no numeric input or a real positive infinity in the data.
    if (!Double.isInfinite(cummulMax)) {
      if (sTrace.hIsActive())
        HLogMgr.hPublishTrace("XPath Max result : " + cummulMax);
      return new XNumber(cummulMax);
    } else {
      if (sTrace.hIsActive())
        HLogMgr.hPublishTrace("XPath Max result : NaN");
      return NUMBER_NAN;
    }
  }
}
