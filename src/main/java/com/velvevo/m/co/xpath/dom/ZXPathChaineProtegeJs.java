/*
 * Implements the XPath extension function chaineProtegeJs for the xsldom engine. The compiler
 * gives the single argument to setArg and checks the count with checkNumberArgs. Each evaluation
 * then takes the argument's string value and has HEncodingXml write its escaped form into a new
 * XString.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * chaineProtegeJs(chaine) : la chaîne échappée pour une chaîne JavaScript (guillemets, apostrophes,
 * antislash et fins de ligne), avec HEncodingXml.
 */
public class ZXPathChaineProtegeJs extends ZXPath {

  /**
   * Set by setArg at index 0 and null until then, so the other methods rely on the argument having
   * been given.
   */
  protected Expression fArg = null;

  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArg = arg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    String data = wGetAsString(xctxt, fArg.execute(xctxt));
    // The capacity adds 10% plus 5 for escape characters, so 100 chars gives 115; the buffer still
    // grows if escaping needs more.
    StringBuffer out = new StringBuffer((int) (data.length() * 1.1 + 5));
    HEncodingXml.hWriteJsValue(out, data);
    return new XString(out.toString());
  }

  private static final long serialVersionUID = 3790512874306912174L;
}
