/*
 * Gives a node's one-based position among the element children of its parent, as an XPath number.
 * With its optional argument the function uses the node that argument yields; without it,
 * wGetAsNode receives null. The result is 0 when no node is resolved. It is 1 when the node has no
 * parent or is not found among its parent's children.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Offset(expression) : retourner la position d'un noeud parmi les éléments frères (0 si aucun noeud)
 */
public class ZXPathOffset extends ZXPath {
   
   
   protected Expression fArg = null;

   private static final long serialVersionUID = -2370121216949513875L;
   
   public boolean canTraverseOutsideSubtree() {
      return fArg==null?false:fArg.canTraverseOutsideSubtree();
   }

   public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum > 1)
         throw new WrongNumberArgsException("0 or 1");
   }

   public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
      if (0 == argNum) {
         fArg = arg;
      } else {
         throw new WrongNumberArgsException("0 or 1");
      }
   }
   
   public XObject xExecute(XPathContext xctxt) throws Exception {
      // Without an argument, null is passed and wGetAsNode decides which node to use.
      Node currentNode=wGetAsNode(xctxt, (fArg==null?null:fArg.execute(xctxt)));
      NodeList siblings=null;
      // The default of 1 holds when the node has no parent, such as a document node, or is never
      // matched below.
      double result=1;
      if (currentNode!=null){
         if (currentNode.getParentNode()!=null) siblings = currentNode.getParentNode().getChildNodes();   
      } else {
         result=0;
      }
      if (siblings != null){
         int count=0;
         // Counts element children up to and including the current node, which is matched by
         // identity. For a non-element node, the result is the number of element siblings before
         // it. Example: children text, <a>, text, <b> with current <b> gives 2.
         for (int i=0; i<siblings.getLength(); i++){
            Node testedSibling = siblings.item(i);
            if (testedSibling.getNodeType()==Node.ELEMENT_NODE) count++;
            if (currentNode==testedSibling){
               result=count;
               break;
            }
         }
      } 
      return new XNumber(result);
   }
}
