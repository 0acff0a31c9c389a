/*
 * Implements the same function as the xsldom variant, on Xalan's org.apache.xpath classes. setArg
 * stores the one argument, and checkNumberArgs rejects any other count. fixupVariables passes
 * variable resolution on to the argument, and xExecute escapes the argument's string value through
 * HEncodingXml into a new XString.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * chaineProtegeJs(chaine) : la chaîne échappée pour une chaîne JavaScript (guillemets, apostrophes,
 * antislash et fins de ligne), avec HEncodingXml.
 */
public class ZXPathChaineProtegeJs extends ZXPath {

  protected Expression fArg = null;

  private static final long serialVersionUID = 3790512874306912175L;

  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  /**
   * Xalan resolves variable references to stack-frame slots here; without forwarding to fArg,
   * variables used inside the argument would stay unresolved.
   */
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArg.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArg = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    String data = wGetAsString(xctxt, fArg.execute(xctxt));
    // Leaves room for 10% growth plus 5 chars, so 40 chars gives 49; the StringBuilder expands
    // past that if escaping adds more.
    StringBuilder out = new StringBuilder((int) (data.length() * 1.1 + 5));
    HEncodingXml.hWriteJsValue(out, data);
    return new XString(out.toString());
  }
}
