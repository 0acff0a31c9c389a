/*
 * Evaluates a quantified test over a node set. The first argument supplies the nodes, and the
 * second is a boolean test evaluated with each node pushed as the current node. An optional third
 * argument picks the quantifier: "or" or no third argument means some node passes, and any other
 * string means every node passes.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathTestExpr extends ZXPath{
  protected Expression fArgList = null, fArgExpr = null, fArgOperator = null;
  public static String OP_OR="or";
  private static final long serialVersionUID = -2056144456035944952L;
  
  public boolean canTraverseOutsideSubtree(){ 
    return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree() || (fArgOperator != null && fArgOperator.canTraverseOutsideSubtree()); 
  };
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException{
    if (argNum < 2 || argNum > 3) throw new WrongNumberArgsException("2 or 3");
  }
  
  public void setArg(Expression arg, int num) throws WrongNumberArgsException{
    if (0 == num) fArgList = arg;
    else if (1 == num) fArgExpr = arg;
    else if (2 == num) fArgOperator = arg;
    else throw new WrongNumberArgsException("2 or 3");
  }
  public XObject xExecute(XPathContext xctxt) throws Exception{
    XObject r = fArgList.execute(xctxt);
    // Operateur optionnel (3e argument)
    String operator = fArgOperator == null ? null : fArgOperator.execute(xctxt).str();
    // With negation on, the loop looks for a failing node and the result is inverted. For example,
    // tests giving true then false set find to true, so the result is false.
    boolean not = operator == null ? false : operator.equals(OP_OR) ? false : true;
    boolean find = false;
    // A first argument that is not a node set, or an empty node set, leaves find false, so the
    // result is false for "or" and true for any other operator.
    if (r.getType() == XObject.CLASS_NODESET){
      NodeIterator ni = ((XNodeSet)r).nodeset();
      for (Node node = ni.nextNode(); node != null; node = ni.nextNode()){
        xctxt.pushCurrentNode(node);
        boolean expr = fArgExpr.execute(xctxt).bool();
        xctxt.popCurrentNode();
        if ((not ? !expr : expr)){
          find=true;
          break;
        }
      }
      // Detach runs after a full pass and after an early break alike.
      ni.detach();
    }
    return ((not ? !find : find) ? XBoolean.S_TRUE : XBoolean.S_FALSE);
  }
}
