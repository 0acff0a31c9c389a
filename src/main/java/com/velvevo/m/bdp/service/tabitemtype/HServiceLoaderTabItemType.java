/*
 * Builds a WServiceTabItemType from a service definition. The root element, with its code
 * attribute, creates and initializes the service. A codeServiceRepository element then stores on
 * it the data that names the repository service.
 */
package com.velvevo.m.bdp.service.tabitemtype;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * Chargeur du service WServiceTabItemType : l'élément racine crée le service, la balise
 * codeServiceRepository donne le service du référentiel.
 */
public class HServiceLoaderTabItemType extends HServiceLoader {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      String vCode = pAtts.getValue("code");
      if (vCode != null) {
        // A failure here is published, not rethrown, so the document goes on being read. The
        // service is assigned before wInit, so it stays set even if wInit throws.
        try {
          fCurrentService = new WServiceTabItemType();
          fCurrentService.wInit(fUnivers, vCode);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        // With no code attribute, no service is created.
        HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas d'attribut 'code'.");
      }
    } else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      ((WServiceTabItemType) fCurrentService).xSetCodeServiceRepository(xNewDonnee(pAtts));
    } else {
      // Other elements go to the base loader and its result is returned. Handled elements return
      // true.
      return super.xStartElement(pUri, pLocalName, pName, pAtts);
    }
    return true;
  }
}
