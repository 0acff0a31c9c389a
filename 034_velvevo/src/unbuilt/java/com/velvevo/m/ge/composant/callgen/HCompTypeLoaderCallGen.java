/*
 * Reads the XML definition of the "callGen" component type, stores five tagged values on the type
 * under construction, and leaves all other elements to the base loader. For each matching element,
 * xStartElement builds a value from the element's attributes with xNewDonnee and passes it to the
 * matching package-private setter of HComposantTypeCallGen. The component type class is loaded by
 * name on first request and cached in a static field.
 */
package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderCallGen extends HComposantTypeLoader {
  public final static String TAG_BSPATH = "bsPath";
  public final static String TAG_PUBPATH = "pubPath";
  public final static String TAG_CLASSGEN = "classGenerator";
  public final static String TAG_DESTPATH = "destPath";
  public final static String TAG_PROPERTIES = "propertiesGenerator";

  public HCompTypeLoaderCallGen() {
    super("callGen");
  }
  
  static Class composantTypeCallGenClass;
  @Override
  public Class xGetClassComposantType() {
    // Resolved once by name and kept for all loaders; a missing class surfaces as
    // NoClassDefFoundError.
    return composantTypeCallGenClass == null ? (composantTypeCallGenClass = classForName("com.velvevo.m.ge.composant.callgen.HComposantTypeCallGen")) : composantTypeCallGenClass;
  }

  @Override
  protected boolean xStartElement(String pNsUri, String pNomEl, String pNomElDoc, Attributes pAttribs) throws Exception {
    boolean result = false;
    // The five tags are recognised only while a component type is being built; outside one, even
    // these names go to the base loader.
    if (fCurrentCompType != null) {
      // The base loader must create an HComposantTypeCallGen here, the class given by
      // xGetClassComposantType, or this cast fails.
      HComposantTypeCallGen lCompTypeCallGen = (HComposantTypeCallGen) fCurrentCompType;
      // Matching uses pNomEl, not pNomElDoc; if a tag appears twice, the second value replaces the
      // first.
      if (TAG_BSPATH.equals(pNomEl)) {
        result = true;
        lCompTypeCallGen.xSetBsPath(xNewDonnee(pAttribs));
      } else 
      if (TAG_PUBPATH.equals(pNomEl)) {
        result = true;
        lCompTypeCallGen.xSetPubPath(xNewDonnee(pAttribs));
      } else 
      if (TAG_CLASSGEN.equals(pNomEl)) {
        result = true;
        lCompTypeCallGen.xSetClassGenerator(xNewDonnee(pAttribs));
      } else 
      if (TAG_DESTPATH.equals(pNomEl)) {
        result = true;
        lCompTypeCallGen.xSetDestPath(xNewDonnee(pAttribs));
      } else 
      if (TAG_PROPERTIES.equals(pNomEl)) {
        result = true;
        lCompTypeCallGen.xSetProperties(xNewDonnee(pAttribs));
      } else {
        result = super.xStartElement(pNsUri, pNomEl, pNomElDoc, pAttribs);
      }
    } else {
      result = super.xStartElement(pNsUri, pNomEl, pNomElDoc, pAttribs);
    }
    return result;
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
