/*
 * Escapes quotes in a string so it can sit as a literal inside an XPath expression, delegating to
 * XStringHelper.escapeXpathString with a chosen delimiter.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xpath.XStringHelper;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Echappe les quotes dans un xpath
 */
public class ZXPathEscapeXpathString extends ZXPath {

  protected Expression fString = null;
  protected Expression fDelim = null;

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum < 1 || argNum > 2) { throw new WrongNumberArgsException("1 or 2"); }
  }
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fString = arg;
    } else if (1 == num) {
      fDelim = arg;
    } else throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The single quote is the default delimiter; a second argument whose boolean value is true
    // selects the double quote.
    int quote = '\'';
    if (fDelim != null && fDelim.execute(xctxt).bool()) quote = '"';
    XObject xStr = fString.execute(xctxt);
    String s = xStr.str();
    String echap = XStringHelper.escapeXpathString(s, (char) quote);
    // Reference comparison: when the helper hands back the same String instance, the original
    // XObject is returned instead of a new XString.
    if (s != echap) return new XString(echap);
    return xStr;
  }
}
