/*
 * Joins, as one XPath string, the values of an expression evaluated once per node of a node-set.
 * The first argument yields the nodes; each node is pushed as current node while the second
 * argument runs, then popped, and non-empty results are appended, split by the optional third
 * argument.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathConcatExpr extends ZXPath {
  protected Expression fArgList = null;
  protected Expression fArgExpr = null;
  protected Expression fArgSeparator = null;
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts 2 or 3 arguments; the separator is the only optional one.
    if (argNum >= 2 && argNum <= 3) return;
    throw new WrongNumberArgsException("2 or 3"); //$NON-NLS-1$
  }
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgList = arg;
    } else {
      if (1 == num) {
        fArgExpr = arg;
      } else if (2 == num) {
        fArgSeparator = arg;
      } else throw new WrongNumberArgsException("2 or 3"); //$NON-NLS-1$
    }
  }
  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    NodeIterator nl = null;
    StringBuilder sb = new StringBuilder();
    XObject listNodes = fArgList.execute(xctxt);
    // Any result other than a node-set leaves the builder empty, so an empty string is returned.
    if (listNodes.getType() == XObject.CLASS_NODESET) {
      nl = ((XNodeSet) listNodes).nodeset();
      Node n = nl.nextNode();
      String separator = null;
      // The separator is evaluated once, in the caller's context, before any node is pushed.
      if (fArgSeparator != null) {
        separator = fArgSeparator.execute(xctxt).str();
      }
      boolean first = true;
      while (null != n) {
        xctxt.pushCurrentNode(n);
        String extrait = fArgExpr.execute(xctxt).str();
        xctxt.popCurrentNode();
        if (extrait != null && extrait.length() > 0) {
          // The separator goes only between kept values: nodes yielding "a", "" and "b" with
          // separator "," give "a,b", not "a,,b".
          if (first) first = false;
          else if (separator != null) {
            sb.append(separator);
          }
          sb.append(extrait);
        }
        n = nl.nextNode();
      }
      nl.detach();
    }
    return new XString(sb.toString());
  }
}
