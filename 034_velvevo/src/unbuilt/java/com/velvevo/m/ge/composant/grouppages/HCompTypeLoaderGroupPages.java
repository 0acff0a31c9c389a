/*
 * Reads the XML definition of a component type whose name "page" is passed to the base loader, and
 * gathers every "link" element as one value of that type. Each link is built from the element's
 * attributes by xNewDonnee and appended to HComposantTypeGroupPages; every other element is left
 * to the base loader.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

public class HCompTypeLoaderGroupPages extends HComposantTypeLoader {
  public final static String TAG_LINK = "link";

  public HCompTypeLoaderGroupPages() {
    super("page");
  }
  
  static Class composantTypeGroupPagesClass;
  @Override
  public Class xGetClassComposantType() {
    return composantTypeGroupPagesClass == null ? (composantTypeGroupPagesClass = classForName("com.velvevo.m.ge.composant.grouppages.HComposantTypeGroupPages")) : composantTypeGroupPagesClass;
  }

  @Override
  protected boolean xStartElement(String pNsUri, String pNomEl, String pNomElDoc, Attributes pAttribs) throws Exception {
    boolean result = false;
    // Links are recognised only while a component type is being built.
    if (fCurrentCompType != null) {
      HComposantTypeGroupPages lCompTypeGroupPage = (HComposantTypeGroupPages) fCurrentCompType;
      if (TAG_LINK.equals(pNomEl)) {
        result = true;
        // Links are appended, so repeated "link" elements all stay, in document order.
        lCompTypeGroupPage.xAddLink(xNewDonnee(pAttribs));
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
