/*
 * Reads callGen component type definitions from XML. Inside an open component type, five elements
 * each give one path or setting, built by xNewDonnee from the element's attributes and stored on
 * the HComposantTypeCallGen; every other element, and any element outside a type, goes to the
 * parent loader.
 */
package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderCallGen extends HComposantTypeLoader {

  public static final String TAG_BSPATH = "bsPath";

  public static final String TAG_PUBPATH = "pubPath";

  public static final String TAG_CLASSGEN = "classGenerator";

  public static final String TAG_DESTPATH = "destPath";

  public static final String TAG_PROPERTIES= "propertiesGenerator";

  public HCompTypeLoaderCallGen() {
    super("callGen");
  }

  public Class xGetClassComposantType() {
    return HComposantTypeCallGen.class;
  }

  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean lStart = true;
    // The cast relies on the open type being an HComposantTypeCallGen, the class this loader
    // declares; a repeated element replaces the earlier value.
    if (fCurrentCompType != null) {
      HComposantTypeCallGen lTypeRef = (HComposantTypeCallGen) fCurrentCompType;
      if (TAG_BSPATH.equals(pLocalName)) {
        lTypeRef.xSetBsPath(xNewDonnee(pAttributes));
      }
      else if (TAG_PUBPATH.equals(pLocalName)) {
        lTypeRef.xSetPubPath(xNewDonnee(pAttributes));
      }
      else if (TAG_CLASSGEN.equals(pLocalName)) {
        lTypeRef.xSetClassGenerator(xNewDonnee(pAttributes));
      }
      else if (TAG_DESTPATH.equals(pLocalName)) {
        lTypeRef.xSetDestPath(xNewDonnee(pAttributes));
      }
      else if (TAG_PROPERTIES.equals(pLocalName)) {
        lTypeRef.xSetProperties(xNewDonnee(pAttributes));
      }
      else {
        // The parent's answer decides whether the element counts as started.
        lStart = super.xStartElement(pNamespaceURI, pLocalName, pQName, pAttributes);
      }
    }
    else {
      lStart = super.xStartElement(pNamespaceURI, pLocalName, pQName, pAttributes);
    }
    return lStart;
  }
}
