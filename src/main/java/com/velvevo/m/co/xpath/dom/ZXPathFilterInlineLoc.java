/*
 * Strips inline location markup from the argument's string value by replacing each match of the
 * pattern shared with the dtm variant of this function by its first captured group.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/** Cette classe filtre les locations inline délimitées par le caractère \uFFFC
 */
public class ZXPathFilterInlineLoc extends ZXPath{

  protected Expression fArg = null;
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }
  
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArg = arg;
    } else throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject xobj = fArg.execute(xctxt);
    String val = wGetAsString(xctxt, xobj);
    if(val.indexOf('\uFFFC')>=0) {
      val = com.velvevo.m.co.xpath.dtm.ZXPathFilterInlineLoc.sPattern.matcher(val).replaceAll("$1");
      return new XString(val);
    }
    return xobj;
  }
}
