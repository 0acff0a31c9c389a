/*
 * Builds a WServiceViewDav from a service definition read as SAX events. The root element's code
 * attribute creates and initializes the service. A codeServiceRepository child hands its
 * attributes, turned into a service data by xNewDonnee, to the service as its repository service
 * code. Any other element goes to the base loader. The child branch relies on fCurrentService
 * having been set by the root.
 */
package com.velvevo.m.bdp.service.viewdav;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * Chargeur du service WServiceViewDav : l'élément racine crée le service, son fils codeServiceRepository donne le
 * service du référentiel.
 */
public class HServiceLoaderViewDav extends HServiceLoader {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  protected final boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      String vCode = pAtts.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new WServiceViewDav();
          fCurrentService.wInit(fUnivers, vCode);
        } catch (Exception e) {
          // A failed creation or init is published here rather than rethrown from this catch.
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas d'attribut 'code'.");
      }
    } else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      ((WServiceViewDav) fCurrentService).xSetCodeServiceRepository(xNewDonnee(pAtts));
    } else {
      return super.xStartElement(pUri, pLocalName, pName, pAtts);
    }
    // Elements handled here report true to the caller.
    return true;
  }
}
