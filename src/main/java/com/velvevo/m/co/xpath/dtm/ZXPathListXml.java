/*
 * Builds an XML string of the form <liste><item>…</item>…</liste> from the node values of a
 * node-set argument, with an optional prefix and suffix written into every item. setArg stores up
 * to three expressions by position. xExecute evaluates the prefix and suffix once, then iterates
 * the node set, writing each piece through HEncodingXml.hWriteTextValue into a pooled
 * StringBuilder. That builder is returned to the pool before the result is handed back.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.util.xml.HEncodingXml;
import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.pools.PoolBuffers;

import java.util.Vector;

public class ZXPathListXml extends ZXPath {

  protected Expression fArgList = null;
  protected Expression fArgPrefix = null;
  protected Expression fArgSuffix = null;

  /**
   * Returns true if an argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    // Prefix and suffix are optional and may be null, so they are checked; the list argument is
    // used without a check.
    return fArgList.canTraverseOutsideSubtree() || (fArgPrefix != null && fArgPrefix.canTraverseOutsideSubtree()) || (fArgSuffix != null && fArgSuffix.canTraverseOutsideSubtree());
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0 || argNum > 3) throw new WrongNumberArgsException("1, 2 or 3");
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
    if (fArgPrefix != null) fArgPrefix.fixupVariables(varNames, globalsSize);
    if (fArgSuffix != null) fArgSuffix.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : list of nodes, argument 1 : item prefix, argument 2 : item suffix
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgList = arg;
    else if (1 == argNum) fArgPrefix = arg;
    else if (2 == argNum) fArgSuffix = arg;
    else
      throw new WrongNumberArgsException("1, 2 or 3");
  }

  /**
   * Builds an XML list with an item per node value.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XString tmpStr = null;
    StringBuilder strr = PoolBuffers.popStringBuilder();
    strr.append("<liste>");
    // Without a prefix or suffix argument, an empty string is written in its place, so each item
    // holds just the node value.
    String prefixItem = "";
    if (fArgPrefix != null) {
      prefixItem = fArgPrefix.execute(xctxt).str();
    }
    String suffixItem = "";
    if (fArgSuffix != null) {
      suffixItem = fArgSuffix.execute(xctxt).str();
    }

    XObject listObj = fArgList.execute(xctxt);
    if (listObj.getType() == XObject.CLASS_NODESET) {
      // The iteration runs relative to the current context node.
      DTMIterator dtmI = ((XNodeSet) listObj).asIterator(xctxt, xctxt.getCurrentNode());
      int nodeI = dtmI.nextNode();
      String itemStr;
      DTM dtm;
      while (nodeI >= 0) {
        dtm = xctxt.getDTM(nodeI);
        itemStr = dtm.getNodeValue(nodeI);
        // Nodes whose DTM node value is null produce no item at all, not an empty one. For
        // example, values "a" and "b" with prefix "[" and suffix "]" give
        // <liste><item>[a]</item><item>[b]</item></liste>.
        if (itemStr != null) {
          strr.append("<item>");
          HEncodingXml.hWriteTextValue(strr, prefixItem);
          HEncodingXml.hWriteTextValue(strr, itemStr);
          HEncodingXml.hWriteTextValue(strr, suffixItem);
          strr.append("</item>");
        }
        nodeI = dtmI.nextNode();
      }
      // Releases the iterator once the node set is exhausted.
      dtmI.detach();
    }
    // Values other than node sets give an empty list.
    strr.append("</liste>");
    // The text is copied out of the builder before freeStringBuilder, since the pooled builder may
    // be reused once it is freed.
    tmpStr = new XString(strr.substring(0));
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("XPath List = '" + tmpStr + "'.");
    }
    PoolBuffers.freeStringBuilder(strr);
    return tmpStr;
  }

  private static final long serialVersionUID = -2056144456043594452L;
  public static TracePoint sTrace = TraceMgr.register(ZXPathListXml.class.getName());
}
