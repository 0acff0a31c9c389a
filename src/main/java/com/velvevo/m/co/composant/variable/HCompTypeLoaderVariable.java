/*
 * Loads variable component types from XML through SAX callbacks. Inside a component type, three
 * elements each set one donnée on the current HComposantTypeVariable: the management service code,
 * the editing service code and the default value. Each donnée is built from the element's
 * attributes. All other elements, and any element outside a component type, go to the base loader.
 */
package com.velvevo.m.co.composant.variable;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

/**
 * Loader pour les variables
 */
public class HCompTypeLoaderVariable extends HComposantTypeLoader {

  public static final String TAG_SERVICEGESTION = "servicegestion";
  public static final String TAG_SERVICEEDITION = "serviceedition";
  public static final String TAG_VALEURDEFAUT = "valeurdefaut";

  public HCompTypeLoaderVariable() {
    super("valeur"); // Element xml contenant la valeur.
  }

  @Override
  public Class xGetClassComposantType() {
    return HComposantTypeVariable.class;
  }

  /** @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes) */
  protected boolean xStartElement(String uri, String localName, String qname, Attributes attributes) throws Exception {
    boolean xStartElement = true;
    // Without a current type, even these three tags go to the base loader. A repeated tag
    // overwrites the donnée set by the earlier one.
    if (fCurrentCompType != null) {
      if (localName.equals(TAG_SERVICEGESTION)) {
        ((HComposantTypeVariable) fCurrentCompType).xSetCodeServiceGestion(xNewDonnee(attributes));
      } else if (localName.equals(TAG_SERVICEEDITION)) {
        ((HComposantTypeVariable) fCurrentCompType).xSetCodeServiceEdition(xNewDonnee(attributes));
      } else if (localName.equals(TAG_VALEURDEFAUT)) {
        ((HComposantTypeVariable) fCurrentCompType).xSetValeurDefaut(xNewDonnee(attributes));
      } else
        xStartElement = super.xStartElement(uri, localName, qname, attributes);
    } else
      xStartElement = super.xStartElement(uri, localName, qname, attributes);
    return xStartElement;
  }

}
