package com.velvevo.ext.mml2svg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class Mml2svg {
  /**
   * 28.34 points per centimetre, so a maximum of 10 cm allows 283.4 pt.
   */
  protected static Float sRatio = new Float(28.34); // points par centimètre

  /**
   * @param pNodeIt
   *          DOM issu de la transformation mml2svg en java
   * @param pMaxWidthInCm
   *          la largeur maximum autorisée du SVG exprimé en cm
   * @return l'élément SVG racine, redimensionné si sa largeur dépasse le maximum
   */
  public static Node processWithMaxByDOM(NodeIterator pNodeIt, Number pMaxWidthInCm) throws Exception {
    try {
      Element lDocElement = wTransformDom(pNodeIt.nextNode().getOwnerDocument());
      // A totalement recoder en utilsant la dimension mathématique mml
      String lSVGWidthInPdt = lDocElement.getAttribute("width");
      // The width must be a bare number: a value with a unit such as "12pt" makes parseFloat
      // throw.
      Float lSVGWidth = Float.parseFloat(lSVGWidthInPdt);
      // Compared in points; an SVG no wider than the maximum is returned with its attributes
      // untouched.
      if (lSVGWidth > pMaxWidthInCm.floatValue() * sRatio) { // Sinon, on ne change rien, c'est bon
        String lSVGHeightInPdt = lDocElement.getAttribute("height");
        Float lSVGHeight = Float.parseFloat(lSVGHeightInPdt);

        // La viewbox ne doit surtout pas dépendre de l'unité. Elle doit partir de 0 à largeur et hauteur pts pour assurer un équivalent max à la boite théorique
        StringBuffer lViewBox = new StringBuffer();
        // The viewBox keeps the original size, so the drawing scales with the new width and
        // height.
        lViewBox.append("0 0 ").append(lSVGWidth).append(" ").append(lSVGHeight);
        lDocElement.setAttribute("viewBox", lViewBox.toString());

        // On applique le même ratio à la hauteur que le ratio de transformation
        Float lSVGHeightRescale = new Float(lSVGHeight * pMaxWidthInCm.floatValue() * sRatio / lSVGWidth);
        StringBuffer lSVGHeightInSVGUnity = new StringBuffer();
        lSVGHeightInSVGUnity.append(lSVGHeightRescale).append("pt");
        lDocElement.setAttribute("height", lSVGHeightInSVGUnity.toString());
        // On applique une largeur en points à cette nouvelle image
        StringBuffer lSVGWidthInSVGUnity = new StringBuffer();
        lSVGWidthInSVGUnity.append(pMaxWidthInCm.floatValue() * sRatio.floatValue()).append("pt");
        lDocElement.setAttribute("width", lSVGWidthInSVGUnity.toString());

      }
      return lDocElement;
    } catch (Exception e) {
      throw e;
    }
  }
  
  protected static Element wTransformDom(Document pSvgDomIn) throws Exception {
    throw new Exception("Classe \u00e0 recoder...");
  }
  
  
}
