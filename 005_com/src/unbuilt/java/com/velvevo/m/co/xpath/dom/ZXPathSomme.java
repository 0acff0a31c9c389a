/*
 * Sums the numeric values of the arguments of an XPath function call, and at least one argument is
 * required. Arguments are stored in call order, then evaluated one by one against the context.
 * Each node of a node-set, each number and each other value is converted and added. Agent
 * computors and services with a result are computed through a context dialog that is fetched
 * lazily and shared for the whole call. When nothing was found the result is 0 rather than NaN.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathSomme extends ZXPath {

  public static TracePoint sTrace = TraceMgr.register(ZXPathSomme.class.getName(), "Trace la fonction XPath qui calcule une somme.");

  /**
   * Holds the argument expressions in the order setArg appended them.
   */
  protected List fListParam;

  public ZXPathSomme(){
    fListParam = new ArrayList(3);
  }

  /**
   * Any count except zero is accepted.
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0){
      throw new WrongNumberArgsException("1 or more");
    }
  }

  /**
   * The position number is ignored, and each argument is simply appended.
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    fListParam.add(pArg);
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    double vSum = 0;
    IHDialog vDialog = null;
    int vCount = 0;
    if (fListParam != null){
      for (int i = 0; i < fListParam.size(); i++){
        XObject vXObj = ((Expression)fListParam.get(i)).execute(pCtx);
        if (vXObj != null){
          if (vXObj instanceof XNodeSet){
            NodeIterator vIt= ((XNodeSet)vXObj).nodeset();
            for (Node vNode = vIt.nextNode(); vNode != null ; vNode = vIt.nextNode()){
              if (vNode instanceof IWAgentComputor){
                // The dialog is fetched once, at the first agent met, and reused for later items.
                if (vDialog == null) vDialog = wGetDialogFromCtx(pCtx);
                String vVal = ((IWAgentComputor)vNode).computeAsString(vDialog, null);
                vSum += XString.castToNum(vVal);
                vCount ++;
              } else {
                // A non-agent node contributes its string value, converted to a number.
                String vVal = hGetNodeToString(vNode);
                vSum += XString.castToNum(vVal);
                vCount ++;
              }
            }
          } else if (vXObj instanceof XNumber){
            vSum += ((XNumber)vXObj).num();
            vCount ++;
          } else {
            // A result that is neither a node-set nor a number is unwrapped to its object before
            // conversion.
            Object vObj = vXObj.object();
            if (vObj instanceof IWAgentComputor) {
              if (vDialog == null) vDialog = wGetDialogFromCtx(pCtx);
              String vVal = ((IWAgentComputor)vObj).computeAsString(vDialog, null);
              vSum += XString.castToNum(vVal);
              vCount ++;
            } else if (vObj instanceof IWServiceAvecResultat){
              if (vDialog == null) vDialog = wGetDialogFromCtx(pCtx);
              String vVal = ((IWServiceAvecResultat)vObj).hGetResultat(vDialog, null).getString();
              vSum += XString.castToNum(vVal);
              vCount ++;
            } else {
              vSum += XString.castToNum(vObj.toString());
              vCount ++;
            }
          }
        }
      }
    }
    // vCount only feeds the trace here. For the arguments 4 and a node-set of "2" and "6", the
    // result is 12 from 3 items.
    if (vCount > 0){
      if (sTrace.isEnabled()) sTrace.publishDebug("XPath Resultat de la somme sur " + vCount + " items : " + vSum);
      return new XNumber(vSum);
    }

    // An input with no items, such as only empty node-sets, gives 0, the neutral value of a sum.
    if (sTrace.isEnabled()) sTrace.publishDebug("XPath Resultat de la somme : 0 (aucun item trouvé). CurrentNode="+ pCtx.getCurrentNode());
    return new XNumber(0);
  }
}
