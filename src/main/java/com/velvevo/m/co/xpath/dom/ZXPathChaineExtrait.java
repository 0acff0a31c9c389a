/*
 * Provides an XPath extension function that shortens a string so that, drawn in a given font, it
 * fits a width, ending the cut text with three dots. The font comes from Font.decode on the format
 * argument. The width is measured with a shared render context. A first cut is guessed from the
 * width ratio, then adjusted one character at a time by growing or shrinking while measuring
 * again.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.xml.transform.TransformerException;

public class ZXPathChaineExtrait extends ZXPath {
  /**
   * Shared by every call: it has no transform, no antialiasing and no fractional metrics.
   */
  static FontRenderContext sFrc = new FontRenderContext(null, false, false); 
  
  Expression fArgChaine = null; 
  Expression fArgFormat = null; 
  Expression fArgLargeur = null; 
  
  public boolean canTraverseOutsideSubtree() {
    return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree() || fArgLargeur.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 3) {
      throw new WrongNumberArgsException("3");
    }
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      this.fArgChaine = arg;
    } else if (1 == argNum) {
      this.fArgFormat = arg;
    } else if (2 == argNum) {
      this.fArgLargeur = arg;
    } else {
      throw new WrongNumberArgsException("3");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws TransformerException {
    String result = "";
    String chaine = this.fArgChaine.execute(xctxt).str(); 
    String format = this.fArgFormat.execute(xctxt).str(); 
    double largeur = this.fArgLargeur.execute(xctxt).num();
    // A zero, negative or NaN width fails this test, and the result is then the empty string.
    if(largeur > 0.0){
      Font font = Font.decode(format);
      double largeurChaine = font.getStringBounds(chaine, sFrc).getWidth();
      if(largeurChaine <= largeur){
        result = chaine;
      } else {
        char[] chars = chaine.toCharArray();
        // Leave room for the three dots on very short strings.
        if(chars.length < 3) chars = Arrays.copyOf(chars, 3);
        // TODO Peut-être remplacer ce début par un truc de dichotomie ??
        int fin = (int)((((double)chars.length) * largeur) / largeurChaine);
        // For example, 20 chars measuring 100 with a width of 50 gives fin = 10. Three dots go at
        // positions 10 to 12 and fin becomes 13.
        if(fin > chars.length -3) fin = chars.length -3; // On est arrivé exactement sur la fin
        chars[fin++] = '.';
        chars[fin++] = '.';
        chars[fin++] = '.';
        Rectangle2D rectBis = font.getStringBounds(chars, 0, fin, sFrc);
        // Grow branch: each pass puts back the original character where the first dot was and
        // moves the dots one place right. It stops once the text is too wide or the array is full.
        if(rectBis.getWidth() <= largeur){
          while (fin < chars.length && rectBis.getWidth() <= largeur){
            chars[fin-3] = chaine.charAt(fin-3);
            chars[fin-2] = '.';
            chars[fin-1] = '.';
            chars[fin++] = '.';
            rectBis = font.getStringBounds(chars, 0, fin, sFrc);
          }
          // If the last step made the text too wide, it is undone by one character: a dot takes
          // that character's place and the length drops by one.
          if(rectBis.getWidth() > largeur){
            chars[fin-4] = '.';
          }
          result = new String(chars, 0, rectBis.getWidth() > largeur ? fin-1 : fin);
        } else {
          // Shrink branch: each pass turns one more character before the dots into a dot and
          // shortens the text by one. Because the test is >=, a text exactly as wide as the limit
          // still shrinks.
          while (fin > 3 && rectBis.getWidth() >= largeur){
            chars[--fin-3] = '.';
            rectBis = font.getStringBounds(chars, 0, fin, sFrc);
          }
          // fin never drops below 3, so if even three dots are too wide, the result is "...".
          result = new String(chars, 0, fin);
          
        }
      }
    }
    return new XString(result); 
  }

  private static final long serialVersionUID = 8199838956314477071L;
}
