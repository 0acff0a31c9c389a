/*
 * Reads a paramFile component type from SAX events into an HComposantTypeParamFile. Once a type is
 * being loaded, the valDefaut and erreur elements are stored as its default-value and error data.
 * Other elements, and any element met before a type exists, go to the base loader, whose result
 * decides whether loading continues.
 */
package com.velvevo.m.ge.composant.param.file;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderParamFile extends HComposantTypeLoader{

  public static final String TAG_VALDEFAULT = "valDefaut";
  public static final String TAG_ERROR = "erreur";
  
  public HCompTypeLoaderParamFile() {
    super("paramFile");
  }

  @Override
  public Class xGetClassComposantType() {
    return HComposantTypeParamFile.class;
  }

  @Override
  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean continueLoad = true;
    // A matched element always returns true, and a repeated valDefaut replaces the earlier datum.
    if(fCurrentCompType != null) { // Phase de lecture des données associées au composant en cours de chargement
      HComposantTypeParamFile paramFile = (HComposantTypeParamFile) fCurrentCompType;
      if (TAG_VALDEFAULT.equals(localName)) {
        paramFile.xSetValDefault(xNewDonnee(attributes));
      } else if (TAG_ERROR.equals(localName)) {
        paramFile.xSetError(xNewDonnee(attributes));
      } else {
        continueLoad = super.xStartElement(uri, localName, qName, attributes);
      } 
    } else { // phase de lecture de la définition du composant et de ses attributs
      continueLoad = super.xStartElement(uri, localName, qName, attributes);    
    }
    return continueLoad;
  }

}
