/*
 * Builds an XML list string from two XPath arguments: a node set and an expression to apply to
 * each node. The first argument is evaluated once. The second is evaluated once per node, with
 * that node pushed as the context's current node, and each result is written between item tags
 * inside a liste element. setArg fills the two slots by position, checkNumberArgs demands exactly
 * two, and the result is returned as a string rather than a node set.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * ListXmlExpr(nodeSet, expr) : Retourner le résultat d'expr encapsulé dans
 * une liste xml : <liste><item>...</item><item>...</item>...</liste>
 */
public class ZXPathListXmlExpr extends ZXPath {
   
   public static HTrace sTrace = HTraceMgr.hRegister(ZXPathListXmlExpr.class.getName());

   protected Expression fArgList = null;
   protected Expression fArgExpr = null;

   private static final long serialVersionUID = -2056144456043594452L;

   /**
    * Reports outside-subtree access if either argument expression can reach outside it.
    */
   public boolean canTraverseOutsideSubtree() {
      return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree();
   }

   public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum != 2)
         throw new WrongNumberArgsException("2");
   }

   public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
      if (0 == argNum) {
         fArgList = arg;
      } else if (1 == argNum) {
         fArgExpr = arg;
      } else
         throw new WrongNumberArgsException("2");
   }


   public XObject xExecute(XPathContext xctxt) throws Exception {
      NodeIterator ni = null;
      // The buffer is borrowed from HPoolBuffer and returned before the method ends, so the result
      // text must be copied out of it first.
      StringBuffer strBuff = HPoolBuffer.get().hGetStringBuffer();
      strBuff.append("<liste>");
      XObject listObj = fArgList.execute(xctxt);
      // A value that is not a node set, such as a number or string, produces the empty list
      // "<liste></liste>".
      if (listObj.getType() == XObject.CLASS_NODESET){// Si Liste
         XNodeSet nslist = (XNodeSet) listObj;
			NodeIterator nl = nslist.nodeset();
         for (Node n = nl.nextNode(); n != null; n = nl.nextNode()) {
            strBuff.append("<item>"); 
            // Pushing the node makes it the context node for the second argument, so a relative
            // expression is evaluated against each item in turn; the pop restores the caller's
            // current node.
            xctxt.pushCurrentNode(n);
            HEncodingXml.hWriteTextValue(strBuff, fArgExpr.execute(xctxt).str());
            xctxt.popCurrentNode();
            strBuff.append("</item>"); 
         }
         nl.detach();
      }
      strBuff.append("</liste>"); 
      // substring(0) copies the contents into a new String before the buffer goes back to the
      // pool, where it may be reused.
      XString result = new XString(strBuff.substring(0));
      if (sTrace.hIsActive()){
         sTrace.hPublishDebug("XPath List = '"+result+"'.");
      }
      HPoolBuffer.get().hFreeStringBuffer(strBuff);
      return result;
   }
}
