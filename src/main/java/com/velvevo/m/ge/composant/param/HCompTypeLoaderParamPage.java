/*
 * Reads a paramPage component type from SAX events into an HComposantTypeParamPage. Once a type is
 * being loaded, the sousPages and contenu elements are stored as its sub-pages and content data.
 * Every other element, and any element met before a type exists, goes to the base loader, whose
 * answer decides whether loading continues.
 */
package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderParamPage extends HComposantTypeLoader{

  public static final String TAG_SUBPAGES = "sousPages";
  public static final String TAG_CONTENT = "contenu";
  
  public HCompTypeLoaderParamPage() {
    super("paramPage");
  }

  @Override
  public Class xGetClassComposantType() {
    return HComposantTypeParamPage.class;
  }

  @Override
  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean continueLoad = true;
    // A matched element always yields true, and if sousPages appears twice the second datum
    // overwrites the first.
    if(fCurrentCompType != null) { // Phase de lecture des données associées au composant en cours de chargement
      HComposantTypeParamPage paramPage = (HComposantTypeParamPage) fCurrentCompType;
      if (TAG_SUBPAGES.equals(localName)) {
        paramPage.xSetSubPages(xNewDonnee(attributes));
      } else if (TAG_CONTENT.equals(localName)) {
        paramPage.xSetContent(xNewDonnee(attributes));
      } else {
        continueLoad = super.xStartElement(uri, localName, qName, attributes);
      } 
    } else { // phase de lecture de la définition du composant et de ses attributs
      continueLoad = super.xStartElement(uri, localName, qName, attributes);    
    }
    return continueLoad;
  }

}
