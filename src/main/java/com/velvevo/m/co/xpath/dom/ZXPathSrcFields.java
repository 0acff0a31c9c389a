/*
 * Reads one named value from a source node. The first argument must evaluate to an object that
 * implements ISrcNode, and the second to a field code string. Only the code "itModel" is
 * recognised, and it returns the node's String aspect stored under ITMODEL_ASPECT. Any other code,
 * or an absent aspect, gives XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathSrcFields extends ZXPath {

  /**
   * This aspect key is typed to String, so getAspect in xExecute returns a String without a cast.
   */
  public static final ISrcAspectDef<String> ITMODEL_ASPECT = new SrcAspectDef<String>(String.class);

  protected Expression fArgSrcNode = null;
  protected Expression fArgFieldCodes = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Exactly two arguments are required: the source node and the field code.
    if (pArgNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgSrcNode = pArg;
    } else if (1 == pArgNum) {
      fArgFieldCodes = pArg;
    } else {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vObj = fArgSrcNode.execute(pCtx);
    // The cast throws ClassCastException when the first argument yields an object of another kind.
    ISrcNode vSrcNode = (ISrcNode)vObj.object();
    String vFieldCodes = wGetAsString(pCtx, fArgFieldCodes.execute(pCtx));
    // The comparison is exact and case-sensitive, so "ITMODEL" does not match.
    if (vFieldCodes.equals("itModel")) {
      String vModel = vSrcNode.getAspect(ITMODEL_ASPECT);
      if (vModel != null) {
        return new XString(vModel);
      }
    }
    return XOBJECT_NULL;
  }

}
