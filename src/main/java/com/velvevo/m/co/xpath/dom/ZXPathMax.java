/*
 * Implements a variadic XPath maximum over values drawn from any mix of numbers, node sets,
 * computing agents, services with a result and other objects. Arguments are kept in the order
 * setArg receives them, and each one is evaluated once. Every node of a node set counts as its own
 * candidate. The IHDialog is looked up from the context only the first time an agent or service
 * needs it, then reused. If the running maximum ends infinite, the shared NUMBER_NAN is returned
 * instead of a number.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputor;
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

/**
 * Max(expression+) : retourner le plus grand nombre des nombres passés en argument, ou l'élément NaN de la classe Number si le
 * résultat est infini.
 */
public class ZXPathMax extends ZXPath {
   
   public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMax.class.getName() );

   /**
    * Argument expressions in call order. setArg ignores argNum, and checkNumberArgs rejects only
    * zero, so there is no upper limit.
    */
   protected List fListParam = new ArrayList(3);

   private static final long serialVersionUID = -266086884950889389L;

   public boolean canTraverseOutsideSubtree() {
      int count = fListParam.size();
      for (int i = 0; i < count; i++) {
          if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree())
            return true;
      }
      return false;
   }

   public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum == 0)
         throw new WrongNumberArgsException("1 or more");
   }

   public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
      fListParam.add(arg);
   }

   public XObject xExecute(XPathContext xctxt) throws Exception {
      // Starting at negative infinity lets any finite value win the first comparison. If it is
      // still there at the end, the final check turns it into NaN.
      double dMax = Double.NEGATIVE_INFINITY;
      double d = Double.MIN_VALUE;
      IHDialog iDial = null;
      if (fListParam != null) {
         int count = fListParam.size();
         for (int i = 0; i < count; i++) {
            XObject obj = ((Expression) fListParam.get(i)).execute(xctxt);
            // Resetting for each argument means a null result assigns nothing and cannot reuse the
            // previous argument's value.
            d=Double.NEGATIVE_INFINITY;
            if (obj != null){
               if (obj instanceof XNodeSet) {
                  NodeIterator nodes = ((XNodeSet) obj).nodeset();
                  for (Node n = nodes.nextNode(); n != null; n = nodes.nextNode()) {
                     // A node that is a computing agent is valued by its computed string; any
                     // other node is valued by hGetNodeToString. Both strings go through
                     // XString.castToNum.
                     if (n instanceof IWAgentComputor){
                        if (iDial==null) iDial = wGetDialogFromCtx(xctxt);
                        d = XString.castToNum(((IWAgentComputor)n).computeAsString(iDial, null));
                     } else {
                        d = XString.castToNum(hGetNodeToString(n));
                     }
                     // Each node is compared on its own. A NaN value fails the test, so it is
                     // skipped rather than poisoning the maximum.
                     if (d>dMax) dMax = d;
                  }
               } else if (obj instanceof XNumber) {
                  // A number argument is used directly, without any string conversion.
                  d = ((XNumber)obj).num();
               } else {
                  // Non-number, non-node-set values are resolved through their wrapped object: an
                  // agent's computed string, a service result's string, or otherwise toString.
                  Object o = obj.object();
                  if (o instanceof IWAgentComputor){
                     if (iDial==null) iDial = wGetDialogFromCtx(xctxt);
                     d = XString.castToNum(((IWAgentComputor)o).computeAsString(iDial, null));
                  } else if (o instanceof IWServiceAvecResultat){
                     if (iDial==null) iDial = wGetDialogFromCtx(xctxt);
                     d = XString.castToNum(((IWServiceAvecResultat)o).hGetResultat(iDial, null).getString());
                  } else {
                     d = XString.castToNum(o.toString());
                  }
               }
            }
            // For a number or object argument this is its only comparison. For a node set, d still
            // holds the last node's value, which was already compared, so nothing changes.
            if (d>dMax) dMax = d;

         }
      }
      // Example: Max(3, 7) goes from negative infinity to 3, then to 7, and returns 7. Max over
      // only an empty node set leaves negative infinity, so it returns NaN.
      if (!Double.isInfinite(dMax)) {
         if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Max result : " + dMax);
         return new XNumber(dMax);
      } else {
         if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Max result : NaN");
         return NUMBER_NAN;
      }
   }
}
