/*
 * Averages the numeric values of the arguments of an XPath function call, and at least one
 * argument is required. setArg stores the argument expressions in call order, and xExecute
 * evaluates each one against the context. Each node of a node-set, each number and each other
 * value becomes one numeric item. Agent computors and services with a result are computed through
 * a dialog taken from the context, which is fetched at most once per call. The sum is divided by
 * the item count, and the result is NUMBER_NAN when no item was found.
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

public class ZXPathMoyenne extends ZXPath {

  public static TracePoint sTrace = TraceMgr.register(ZXPathMoyenne.class.getName(), "Trace la fonction XPath qui calcule une moyenne.");

  /**
   * Holds the argument expressions in the order setArg received them, and the list grows by one
   * entry per call.
   */
  protected List fListParam;

  public ZXPathMoyenne(){
    fListParam = new ArrayList(3);
  }

  /**
   * Only zero arguments are refused, so any higher count is accepted.
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0){
      throw new WrongNumberArgsException("1 or more");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    // pArgNum is not read, so an argument's position comes only from the order of the calls.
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
                // The dialog is looked up only when the first agent item appears, and it is reused
                // for the rest of this call.
                if (vDialog == null){
                  vDialog = wGetDialogFromCtx(pCtx);
                }
                String vVal = ((IWAgentComputor)vNode).computeAsString(vDialog, null);
                vSum += XString.castToNum(vVal);
                vCount ++;
              } else {
                // A plain node contributes its string value, converted to a number.
                String vVal = hGetNodeToString(vNode);
                vSum += XString.castToNum(vVal);
                vCount ++;
              }
            }
          } else if (vXObj instanceof XNumber){
            vSum += ((XNumber)vXObj).num();
            vCount ++;
          } else {
            // Any other result type is unwrapped to its Java object, and the object's type decides
            // how its value is read.
            Object vObj = vXObj.object();
            if (vObj instanceof IWAgentComputor) {
              if (vDialog == null){
                vDialog = wGetDialogFromCtx(pCtx);
              }
              String vVal = ((IWAgentComputor)vObj).computeAsString(vDialog, null);
              vSum += XString.castToNum(vVal);
              vCount ++;
            } else if (vObj instanceof IWServiceAvecResultat) {
              if (vDialog == null){
                vDialog = wGetDialogFromCtx(pCtx);
              }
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

    // Each node, number or object counts once. For the arguments 4 and a node-set of nodes "2" and
    // "6", vSum is 12 and vCount is 3, so the result is 4.
    if (vCount > 0){
      vSum /= vCount;
      if (sTrace.isEnabled()) sTrace.publishDebug("XPath Average result on " + vCount + " items : " + vSum);
      return new XNumber(vSum);
    }

    // This is reached when every argument yielded no item, for example only empty node-sets, so
    // the division by zero above is avoided.
    if (sTrace.isEnabled()) sTrace.publishDebug("XPath Average result : NaN. CurrentNode="+ pCtx.getCurrentNode());
    return NUMBER_NAN;
  }
}
