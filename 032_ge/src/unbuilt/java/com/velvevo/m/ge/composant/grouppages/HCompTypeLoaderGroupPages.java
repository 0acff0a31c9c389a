/*
 * SAX loader for group-pages component types. While a component type is being read, each "link"
 * element becomes a data item added to that type's link list. Every other element, and any element
 * read before a type is current, goes to the base loader.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderGroupPages extends HComposantTypeLoader {
  
  public static final String TAG_LINK = "link";

  public HCompTypeLoaderGroupPages() {
    super("page");
  }
  
  public Class xGetClassComposantType() {
    return HComposantTypeGroupPages.class;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (fCurrentCompType != null) {
      HComposantTypeGroupPages vCompType = (HComposantTypeGroupPages) fCurrentCompType;
      // The names are compared by reference, so this matches only when pLocalName is the same
      // String instance as TAG_LINK, for example an interned name.
      if (TAG_LINK == pLocalName) {
        vCompType.xAddLink(xNewDonnee(pAttributes));
      } else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return vResult;
  }


}
