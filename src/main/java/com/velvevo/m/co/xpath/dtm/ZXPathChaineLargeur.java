/*
 * Implements a two-argument XPath function that returns the rendered width of a string in a font
 * as an XPath number. The first argument is the text and the second is a font description passed
 * to Font.decode. The width is the width of the string's bounding box under a shared render
 * context, with no wrapping or limit applied.
 */
package com.velvevo.m.co.xpath.dtm;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

public class ZXPathChaineLargeur extends ZXPath {
    
    /**
     * Has the same settings as the context in ZXPathChaineExtrait, so widths from this function
     * agree with the widths that class uses when it truncates.
     */
    final static FontRenderContext sFrc = new FontRenderContext(null, false, false);
    Expression fArgChaine = null;
    Expression fArgFormat = null;
    
    private static final long serialVersionUID = -8687131305596008585L;
    
    public ZXPathChaineLargeur() {
        super();
    }
    
    @Override
    public boolean canTraverseOutsideSubtree() {
        return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree();
    }
    
    @Override
    public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
        if (argNum != 2)
            throw new WrongNumberArgsException("2");
    }
    
    @Override
    public void fixupVariables(Vector vars, int globalsSize) {
        super.fixupVariables(vars, globalsSize);
        fArgChaine.fixupVariables(vars, globalsSize);
        fArgFormat.fixupVariables(vars, globalsSize);
    }
    
    @Override
    public void setArg(Expression arg, int num) throws WrongNumberArgsException {
        if (0 == num)
            fArgChaine = arg;
        else if (1 == num)
            fArgFormat = arg;
        else
            throw new WrongNumberArgsException("2");
    }
    
    @Override
    public XObject xExecute(XPathContext xctxt) throws TransformerException {
        XObject arg0 = fArgChaine.execute(xctxt);
        String strChaine = arg0.str();
        arg0 = fArgFormat.execute(xctxt);
        String strFormat = arg0.str();
        // An unknown font name still yields a default font instead of an error, so a number is
        // always produced.
        Font font = Font.decode(strFormat);
        Rectangle2D rect = font.getStringBounds(strChaine, sFrc);
        // Only the width of the bounding box is used; an empty string gives 0.
        double largeur = rect.getWidth();
        return new XNumber(largeur);
    }
}
