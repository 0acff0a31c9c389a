/*
 * Returns "_A" followed by the first argument's string value, or the empty string when that
 * argument is absent or empty; "child" gives "_Achild".
 */
package com.velvevo.m.builder.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Prend en argument un axe, et definit le suffixe correspondant a cet axe
 * <br />(chaine vide si l'axe est absent ou vide).
 */
public class ZXPathGetAxisSuffix extends ZXPath {

	public static final String PREFIX = "_A";

  protected Expression fAxis = null;
  private static final long serialVersionUID = -2540327168347446112L;

  /**
   * Zero, one or two arguments pass this check. setArg accepts a second argument but never stores
   * or evaluates it.
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  public void setArg(Expression exp, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fAxis = exp;
    } else if (1 != argNum) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public XObject xExecute(XPathContext xctx) throws Exception {
    String axis = null;
    // With no first argument, fAxis stays null and the result is the empty string.
    if (fAxis != null) axis = fAxis.execute(xctx).str();
  	if (axis != null && axis.length()>0) {
      return new XString(PREFIX.concat(axis));
    }
    return XString.EMPTYSTRING;
  }
}
