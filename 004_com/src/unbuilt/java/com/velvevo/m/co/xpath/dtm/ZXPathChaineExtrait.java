package com.velvevo.m.co.xpath.dtm;

import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.transform.TransformerException;

/**
 * Truncates a string so its rendered width fits the given width, marking the cut with "...".
 */
public class ZXPathChaineExtrait extends ZXPath {
  /**
   * Identity transform, no antialiasing, no fractional metrics. Widths are measured in units of
   * the decoded font size.
   */
  static FontRenderContext sFrc = new FontRenderContext(null, false, false);
  Expression fArgChaine = null;   
  Expression fArgFormat = null;  
  Expression fArgLargeur = null;  
  private static final long serialVersionUID = 8199838956314477071L;
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return(fArgChaine.canTraverseOutsideSubtree() 
        ? true : (fArgFormat.canTraverseOutsideSubtree() 
            ? true : fArgLargeur.canTraverseOutsideSubtree()));
  }
  
  /**
   * Check that the number of arguments passed to this function is correct.
   *
   * @param argNum The number of arguments that is being passed to the function.
   *
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 3)
      throw new WrongNumberArgsException("3");
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgChaine.fixupVariables(vars, globalsSize);
    fArgFormat.fixupVariables(vars, globalsSize);
    fArgLargeur.fixupVariables(vars, globalsSize);
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.functions.Function#setArg(com.velvevo.xsldtm.xpath.Expression, int)
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArgChaine = arg;
    else if(1 == argNum) fArgFormat = arg;
    else if(2 == argNum) fArgLargeur = arg;
    else throw new WrongNumberArgsException("3");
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
  	String res = "";
  	String source = fArgChaine.execute(xctxt).str();
  	String format = fArgFormat.execute(xctxt).str();
  	double maxwidth = fArgLargeur.execute(xctxt).num();
  	// A width of zero, negative or NaN returns the empty string.
  	if (maxwidth > 0) {
  		// The format uses Font.decode syntax, for example "Serif-BOLD-12". An unknown name falls
  		// back to the default font family.
  		Font font = Font.decode(format);
  		double b = font.getStringBounds(source, sFrc).getWidth();
	  	if (b <= maxwidth) res = source;
	  	else {
	    	// Coupe agressivement au milieu avec ... finaux
	    	char[] chaar = source.toCharArray();
	    	// Leave room for the three dots on very short strings.
	    	if (chaar.length < 3) chaar = Arrays.copyOf(chaar, 3);
	    	// First guess is proportional to width. Example: 20 chars measuring 200 with maxwidth
	    	// 100 gives mid = 10.
	    	int mid = (int)((double)chaar.length * maxwidth / b);
	    	// Au cas ou mid trop grand alors on le decale d'autant ;)
	    	if (mid > chaar.length - 3) mid = chaar.length -3;
	    	// The three dots overwrite chars mid..mid+2, so mid becomes prefix length + 3.
	    	// Example: mid 10 gives 10 chars + "..." (13).
	    	chaar[mid++] = '.';
	    	chaar[mid++] = '.';
	    	chaar[mid++] = '.';
	    	Rectangle2D bounds = font.getStringBounds(chaar, 0, mid , sFrc);
	      // If the guess fits, grow one char at a time; otherwise shrink one at a time.
	      if (bounds.getWidth() <= maxwidth) {
	      	// Avance de 1 a chaque fois pour retrouver une longueur correcte
	        while (mid < chaar.length && bounds.getWidth() <= maxwidth) {
	        	// Remet un caractere et un autre '.'
	        	chaar[mid - 3] = source.charAt(mid - 3);
	          chaar[mid -2] = '.';
	          chaar[mid -1] = '.';
	          chaar[mid++] = '.';
	          bounds = font.getStringBounds(chaar, 0, mid , sFrc);
	        }
	      	// Met un '.' a la fin de la premiere partie a la place du 2 ou 3eme point
	        if (bounds.getWidth() > maxwidth) chaar[mid -4] = '.';
	      	res = new String(chaar, 0, bounds.getWidth() > maxwidth ? mid -1 : mid);
	      } else {
	      	// Retire un '.' jusqu'a passer en dessous de la largeur demandee
	        while (mid > 3 && bounds.getWidth() >= maxwidth) {
	        	// Retire un caractere et rajoute un autre '.'
	        	mid--;
	        	chaar[mid -3] = '.';
	          bounds = font.getStringBounds(chaar, 0, mid, sFrc);
	        }
	        res = new String(chaar, 0, mid);
	      }
	    }
  	}
    // Never null: the empty string when nothing was computed.
    return new XString(res);
  }
}
