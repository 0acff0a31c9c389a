/*
 * Implements a three-argument XPath function that shortens a string so that its rendered width in
 * a given font fits a width limit, ending the shortened text with three dots. The font comes from
 * Font.decode of the format string, and widths are measured with one shared FontRenderContext.
 * xExecute guesses a cut point from the ratio of allowed width to real width. It then grows or
 * shrinks the kept prefix one character at a time, measuring again after each step.
 */
package com.velvevo.m.co.xpath.dtm;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathChaineExtrait extends ZXPath {
    
    /**
     * Uses an identity transform, no antialiasing and no fractional metrics, so measured widths do
     * not depend on any screen or printer.
     */
    static FontRenderContext sFrc = new FontRenderContext(null, false, false);
    Expression fArgChaine = null;
    Expression fArgFormat = null;
    Expression fArgLargeur = null;
    
    private static final long serialVersionUID = 8199838956314477071L;
    
    public ZXPathChaineExtrait() {
        super();
    }
    
    @Override
    public boolean canTraverseOutsideSubtree() {
        return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree() || fArgLargeur.canTraverseOutsideSubtree();
    }
    
    @Override
    public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
        if (argNum != 3)
            throw new WrongNumberArgsException("3");
    }
    
    @Override
    public void fixupVariables(Vector vars, int globalsSize) {
        super.fixupVariables(vars, globalsSize);
        fArgChaine.fixupVariables(vars, globalsSize);
        fArgFormat.fixupVariables(vars, globalsSize);
        fArgLargeur.fixupVariables(vars, globalsSize);
    }
    
    @Override
    public void setArg(Expression arg, int num) throws WrongNumberArgsException {
        if (0 == num)
            fArgChaine = arg;
        else if (1 == num)
            fArgFormat = arg;
        else if (2 == num)
            fArgLargeur = arg;
        else
            throw new WrongNumberArgsException("3");
    }
    
    @Override
    public XObject xExecute(XPathContext xctxt) throws TransformerException {
        String strRet = "";
        XObject arg0 = fArgChaine.execute(xctxt);
        String strChaine = arg0.str();
        arg0 = fArgFormat.execute(xctxt);
        String strFormat = arg0.str();
        arg0 = fArgLargeur.execute(xctxt);
        double width = arg0.num();
        // A zero, negative or NaN width leaves the result as the empty string.
        if (width > 0) {
            // Font.decode parses names such as "Arial-BOLD-12"; an unrecognised family falls back
            // to a default font rather than failing.
            Font font = Font.decode(strFormat);
            Rectangle2D rect = font.getStringBounds(strChaine, sFrc);
            double widthReal = rect.getWidth();
            if (widthReal <= width) {
            	strRet = strChaine;
            } else {
                char[] tabReal = strChaine.toCharArray();
                // Leave room for the three dots on very short strings.
                if (tabReal.length < 3) tabReal = Arrays.copyOf(tabReal, 3);
                // Makes a proportional first guess at how many characters fit. For 10 characters
                // measuring 100 against a limit of 50, i starts at 5, the dots go into positions 5
                // to 7, and "abcde..." of length 8 is measured.
                int i = (int) (tabReal.length * width / widthReal) ;
                // Clamping keeps the three dots inside the array.
                if (i > tabReal.length - 3) i = tabReal.length - 3;
                tabReal[i++] = '.';
                tabReal[i++] = '.';
                tabReal[i++] = '.';
                rect = font.getStringBounds(tabReal, 0, i , sFrc);
                // If the first guess fits, the prefix is extended; otherwise it is shortened.
                if (rect.getWidth() <= width) {
                    // Each pass restores the next original character over the first dot and moves
                    // the dots one place right, so "abcde..." becomes "abcdef...". It stops at the
                    // first overflow or when the array is full.
                    while (i < tabReal.length && rect.getWidth() <= width) {
                        tabReal[i - 3] = strChaine.charAt(i - 3);
                        tabReal[i - 2] = '.';
                        tabReal[i - 1] = '.';
                        tabReal[i++] = '.';
                        rect = font.getStringBounds(tabReal, 0, i , sFrc);
                    }
                    // After an overflow, turning the last kept character back into a dot and
                    // dropping the final position restores the previous text, which fitted.
                    if (rect.getWidth() > width) tabReal[i-4] = '.';
                    strRet = new String(tabReal, 0, rect.getWidth() > width ? i - 1 : i);
                } else {
                    // Each pass replaces the last kept character with a dot and drops one
                    // position. The loop stops only when the text is strictly narrower than the
                    // limit, or at a bare "...", which is returned even if it is still too wide.
                    while (i > 3 && rect.getWidth() >= width) {
                        i--;
                        tabReal[i - 3] = '.';
                        rect = font.getStringBounds(tabReal, 0, i , sFrc);
                    }
                    strRet = new String(tabReal, 0, i);
                }
           
            }
        }
        return new XString(strRet);
    }
}
