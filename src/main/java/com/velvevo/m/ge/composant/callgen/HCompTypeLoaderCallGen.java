package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

/**
 * Loader for the "callGen" component type. It maps five child tags to data objects on the
 * component type being read.
 */
public class HCompTypeLoaderCallGen extends HComposantTypeLoader {
  /**
   * Le nom de la balise pour le composant bsPath.
   */
  public static final String TAG_BSPATH = "bsPath";

  /**
   * Le nom de la balise pour le composant pubPath
   */
  public static final String TAG_PUBPATH = "pubPath";

  /**
   * Le nom de la balise pour le composant classGen
   */
  public static final String TAG_CLASSGEN = "classGenerator";

  /**
   * Le nom de la balise pour le composant destPath
   */
  public static final String TAG_DESTPATH = "destPath";

  /**
   * Le nom de la balise pour le composant properties de l'agent
   * de génération multi-modèle.
   */
  public static final String TAG_PROPERTIES = "propertiesGenerator";

  public HCompTypeLoaderCallGen() {
    super("callGen");
  }

  public Class xGetClassComposantType() {
    return HComposantTypeCallGen.class;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // These tags are handled only while a component type is open; everything else goes to the
    // parent loader.
    if (fCurrentCompType != null) {
      HComposantTypeCallGen vCompType = (HComposantTypeCallGen) fCurrentCompType;
      // Tags are compared with == against interned literals, so this relies on the parser passing
      // interned local names. An equal but non-interned string falls through to super.
      if (TAG_BSPATH == pLocalName) {
        // If a tag is repeated, the setter replaces the earlier value, so the last occurrence
        // wins.
        vCompType.xSetBsPath(xNewDonnee(pAttributes));
      } else if (TAG_PUBPATH == pLocalName) {
        vCompType.xSetPubPath(xNewDonnee(pAttributes));
      } else if (TAG_CLASSGEN == pLocalName) {
        vCompType.xSetClassGenerator(xNewDonnee(pAttributes));
      } else if (TAG_DESTPATH == pLocalName) {
        vCompType.xSetDestPath(xNewDonnee(pAttributes));
      } else if (TAG_PROPERTIES == pLocalName) {
        vCompType.xSetProperties(xNewDonnee(pAttributes));
      } else
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    } else
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return vResult;
  }

}
