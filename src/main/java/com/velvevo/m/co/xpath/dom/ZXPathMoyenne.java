/*
 * Computes an XPath average over values drawn from numbers, node sets, computing agents, services
 * with a result and other objects. Every argument is evaluated once, in the order setArg stored
 * it. Every value found is added to a running sum and counted. The IHDialog is fetched from the
 * context only when the first agent or service needs it. When nothing was counted, the shared
 * NUMBER_NAN is returned instead of dividing by zero.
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

/**
 * Moyenne(expression+) : retourner la moyenne des arguments passés ou NaN si le 
 * nombre d'argument est nul
 */
public class ZXPathMoyenne extends ZXPath {

   public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMoyenne.class.getName(), "Trace la fonction XPath qui calcule une moyenne." );
   
   /**
    * Argument expressions in call order. setArg ignores argNum, and checkNumberArgs only refuses
    * zero arguments.
    */
   protected List fListParam = new ArrayList(3);

   private static final long serialVersionUID = -2419213220452851627L;
   
   public boolean canTraverseOutsideSubtree() {
      for (int i = 0; i < fListParam.size(); i++) {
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
      double sum = 0;
      double d;
      IHDialog iDial = null;
      // nbArgs counts values, not arguments: each node of a node set adds one, so a node set of
      // three nodes weighs three times as much as a single number.
      int nbArgs = 0;
      if (fListParam != null) {
         int count = fListParam.size();
         for (int i = 0; i < count; i++) {
            XObject obj = ((Expression) fListParam.get(i)).execute(xctxt);
            // A null result is neither summed nor counted.
            if (obj != null){
               if (obj instanceof XNodeSet) {
                  NodeIterator nodes = ((XNodeSet) obj).nodeset();
                  for (Node n = nodes.nextNode(); n != null; n = nodes.nextNode()) {
                     // A computing-agent node is valued by its computed string. Any other node is
                     // valued by hGetNodeToString, and both are converted with XString.castToNum.
                     if (n instanceof IWAgentComputor){
                        if (iDial==null) iDial = wGetDialogFromCtx(xctxt);
                        d = XString.castToNum(((IWAgentComputor)n).computeAsString(iDial, null));
                        sum+=d;
                        nbArgs++;
                     } else {
                        sum += XString.castToNum(hGetNodeToString(n));
                        nbArgs++;
                     }
                  }
               } else if (obj instanceof XNumber) {
                  // Number arguments are added directly, without string conversion.
                  sum+= ((XNumber)obj).num();
                  nbArgs++;
               } else {
                  // Other results are valued from their wrapped object: an agent's computed
                  // string, a service result's string, or otherwise toString.
                  Object o = obj.object();
                  if (o instanceof IWAgentComputor){
                     if (iDial==null) iDial = wGetDialogFromCtx(xctxt);
                     d = XString.castToNum(((IWAgentComputor)o).computeAsString(iDial, null));
                     sum+=d;
                     nbArgs++;
                  } else if (o instanceof IWServiceAvecResultat){
                     if (iDial==null) iDial = wGetDialogFromCtx(xctxt);
                     d = XString.castToNum(((IWServiceAvecResultat)o).hGetResultat(iDial, null).getString());
                     sum+=d;
                     nbArgs++;
                  } else {
                     sum+=XString.castToNum(o.toString());
                     nbArgs++;
                  }
               }
            }
         }
      }
      // Only empty node sets or null results leave nbArgs at zero. Any value converting to NaN
      // makes the sum, and therefore the average, NaN. Example: Moyenne(2, 4, nodes "6" and "8")
      // sums 20 over 4 values, giving 5.
      if (nbArgs>0) {
         double result = sum/nbArgs;
         if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result on "+nbArgs+" items : " + result);
         return new XNumber(result);
      } else {
         if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result : NaN. CurrentNode="+xctxt.getCurrentNode());
         return NUMBER_NAN;
      }
   }
}
