/*
 * Loads value component types from XML through SAX callbacks. Inside a component type, each "exp"
 * element becomes the type's expression, built by xNewDonnee from the element's attributes. Every
 * other element, and any element seen outside a component type, goes to the base loader.
 */
package com.velvevo.m.co.composant.valeur;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

/**
 * Loader pour les valeurs
 */
public class HCompTypeLoaderValeur extends HComposantTypeLoader {

  public static final String TAG_EXP = "exp";

  public HCompTypeLoaderValeur() {
    super("valeur"); // Elément xml contenant la valeur.
  }

  @Override
  public Class xGetClassComposantType() {
    return HComposantTypeValeur.class;
  }

  /** @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes) */
  protected boolean xStartElement(String uri, String localName, String qname, Attributes attributes) throws Exception {
    boolean xStartElement = true;
    // "exp" is only recognised while a type is being built. The cast assumes the current type is
    // an HComposantTypeValeur.
    if (fCurrentCompType != null) {
      if (localName.equals(TAG_EXP)) {
        ((HComposantTypeValeur) fCurrentCompType).xSetExpression(xNewDonnee(attributes));
      } else
        xStartElement = super.xStartElement(uri, localName, qname, attributes);
    } else
      xStartElement = super.xStartElement(uri, localName, qname, attributes);
    return xStartElement;
  }

}
