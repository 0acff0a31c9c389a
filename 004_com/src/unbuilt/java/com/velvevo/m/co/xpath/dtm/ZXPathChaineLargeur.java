/*
 * Implements a two-argument XPath function that returns the width of a string rendered in a font.
 * The first argument is the text, the second a font description decoded with Font.decode, and the
 * width comes back as an XNumber.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XNumber;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.Vector;

import javax.xml.transform.TransformerException;

public class ZXPathChaineLargeur extends ZXPath {
  /**
   * Identity transform, no antialiasing and no fractional metrics, shared by every call, so widths
   * are unscaled and glyph advances are whole units.
   */
  static final FontRenderContext sFrc = new FontRenderContext(null, false, false);
  Expression fArgChaine = null;   
  Expression fArgFormat = null;  
  private static final long serialVersionUID = -8687131305596008585L;
  
  public boolean canTraverseOutsideSubtree() {
    return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree();
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum != 2) throw new WrongNumberArgsException("2");
  }
  
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgChaine.fixupVariables(vars, globalsSize);
    fArgFormat.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgChaine = arg;
    else if(1 == argNum) fArgFormat = arg;
    else throw new WrongNumberArgsException("2");
  }
  
  /**
   * Execute the function. The function must return a valid object.
   *
   * @param xctxt The current execution context.
   *
   * @return A valid XObject.
   *
   * @throws javax.xml.transform.TransformerException
   */
  public XObject xExecute(XPathContext xctxt) throws TransformerException {
  	String source = fArgChaine.execute(xctxt).str();
  	String format = fArgFormat.execute(xctxt).str();
  	// Font.decode reads forms such as "Arial-BOLD-12" (family, style, size); an unknown family or
  	// a missing size falls back to its defaults instead of failing.
  	Font font = Font.decode(format);
  	return new XNumber(font.getStringBounds(source, sFrc).getWidth());
  }
}
