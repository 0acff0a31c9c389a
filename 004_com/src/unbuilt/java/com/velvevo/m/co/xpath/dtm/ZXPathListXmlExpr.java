package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.xsldtm.xml.dtm.DTMIterator;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XNodeSet;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.pools.PoolBuffers;

import java.util.Vector;

/**
 * Like ZXPathListXml, but each item's text comes from evaluating the second argument against that
 * node.
 */
public class ZXPathListXmlExpr extends ZXPath {

  protected Expression fArgList = null;
  protected Expression fArgExpr = null;

  /**
   * Returns true if an argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree();
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 2) throw new WrongNumberArgsException("2");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    fArgList.fixupVariables(varNames, globalsSize);
    fArgExpr.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : list of nodes, argument 1 : expression evaluated on each node
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgList = arg;
    else if (1 == argNum) fArgExpr = arg;
    else
      throw new WrongNumberArgsException("2");
  }

  /**
   * Builds an XML list with an item per node, valued by the expression.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XString tmpStr = null;
    StringBuilder strr = PoolBuffers.popStringBuilder();
    strr.append("<liste>");

    XObject listObj = fArgList.execute(xctxt);
    if (listObj.getType() == XObject.CLASS_NODESET) {
      // The iterator is built relative to the caller's current node, before any push.
      DTMIterator dtmI = ((XNodeSet) listObj).asIterator(xctxt, xctxt.getCurrentNode());
      int nodeI = dtmI.nextNode();
      String itemStr;
      while (nodeI >= 0) {
        // Every node gets an item, even when the expression yields an empty string.
        strr.append("<item>");
        // The expression runs with each listed node as the current node. The pop right after each
        // evaluation restores the caller's node for the next item.
        xctxt.pushCurrentNode(nodeI);
        itemStr = fArgExpr.execute(xctxt).str();
        // The expression result is written through hWriteTextValue.
        HEncodingXml.hWriteTextValue(strr, itemStr);
        xctxt.popCurrentNode();
        strr.append("</item>");
        nodeI = dtmI.nextNode();
      }
      dtmI.detach();
    }
    // Values other than node sets give an empty list.
    strr.append("</liste>");
    // The content is copied before the buffer is freed, because a freed buffer can be reused by
    // other callers.
    tmpStr = new XString(strr.substring(0));
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("XPath List = '" + tmpStr + "'.");
    }
    PoolBuffers.freeStringBuilder(strr);
    return tmpStr;
  }

  private static final long serialVersionUID = -2056144456043594452L;
  public static TracePoint sTrace = TraceMgr.register(ZXPathListXmlExpr.class.getName());
}
