package com.velvevo.s.co.sourcerel.fs;

import org.xml.sax.Attributes;

/**
 * Loader d'un système de fichiers relatif dont les sources contrôlent leurs droits : la racine est
 * une HSourceRelFsWithRights (tous les droits), dont les enfants héritent.
 */
public class HRootSourceRelFsWithRightsLoader extends HRootSourceRelFSLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    // This runs after super, which creates fCurrentSystem on the root element. The cast relies on
    // that system being a SourceSystemRelFS.
    if (isRootElt()) {
      ((SourceSystemRelFS) fCurrentSystem).setWithRights(true);
    }
    return vResult;
  }
}
