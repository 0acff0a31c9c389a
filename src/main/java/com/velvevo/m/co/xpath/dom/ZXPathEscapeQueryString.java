/*
 * Encodes the single argument's string value as a URL query parameter in UTF-8 through
 * HUrl.hEncodeParam and returns it as an XPath string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Cette classe encode une chaine (en utf-8) pour l'utiliser comme paramètre dans une url <br>
 */
public class ZXPathEscapeQueryString extends ZXPath {
  protected Expression fString = null;

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Exactly one argument is accepted; setArg likewise rejects any position other than 0.
    if (argNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fString = arg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String s = HUrl.hEncodeParam(fString.execute(xctxt).str(), "utf-8");
    return new XString(s);
  }
}
