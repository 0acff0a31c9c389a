/*
 * Provides an XPath extension function returning the width of a string drawn in the font described
 * by the format argument. The font is parsed with Font.decode and measured with getStringBounds in
 * a shared render context.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.xml.transform.TransformerException;

public class ZXPathChaineLargeur extends ZXPath {
  /**
   * Shared by every call: no transform, no antialiasing and no fractional metrics, so repeated
   * calls measure the same way.
   */
  static FontRenderContext sFrc = new FontRenderContext(null, false, false); 
  
  Expression fArgChaine = null; 
  Expression fArgFormat = null; 
  
  public boolean canTraverseOutsideSubtree() {
    return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      this.fArgChaine = arg;
    } else if (1 == argNum) {
      this.fArgFormat = arg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws TransformerException {
    String chaine = this.fArgChaine.execute(xctxt).str(); 
    String format = this.fArgFormat.execute(xctxt).str(); 
    // The format uses Font.decode syntax, such as name, style and size joined by dashes or spaces.
    Font font = Font.decode(format);
    Rectangle2D rect = font.getStringBounds(chaine, sFrc);
    // This is the width of the logical bounds, based on advances, not of the visible glyph
    // outline. An empty string therefore gives 0.
    return new XNumber(rect.getWidth());
  }

  private static final long serialVersionUID = -8687131305596008585L;
}
