/*
 * Evaluates a test expression once per node of a node-set and returns the first result whose
 * boolean value is true. It returns null when the first argument is not a node-set or when no node
 * passes. Each node is pushed as the current node while the test runs, so relative paths in the
 * test resolve against that node.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathReturnFirstExpr extends ZXPath {

  protected Expression fArgList = null;
  protected Expression fArgExpr = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Exactly two arguments are required: the node list and the test expression.
    if (pArgNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    } else if (1 == pArgNum) {
      fArgExpr = pArg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }

  public XObject xExecute(XPathContext pXPathCtx) throws Exception {
    XObject vList = fArgList.execute(pXPathCtx);
    // 4: node-set type
    if (vList.getType() == 4){
      NodeIterator vIt = ((XNodeSet)vList).nodeset();
      for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()){
        // The push and pop stay paired, so the context's current node is back to its earlier value
        // before returning or moving to the next node.
        pXPathCtx.pushCurrentNode(vNode);
        XObject vResult = fArgExpr.execute(pXPathCtx);
        pXPathCtx.popCurrentNode();
        if (vResult != null && vResult.bool()){
          // The test's own result is returned, not the node. For example, the string "abc" counts
          // as true and is returned as is, while an empty string or 0 is skipped.
          return vResult;
        }
      }
      vIt.detach();
    }
    return null;
  }

}
