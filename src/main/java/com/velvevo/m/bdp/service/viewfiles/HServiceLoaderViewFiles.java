/*
 * Builds a WServiceViewFiles from a service definition read as SAX events. The root element's code
 * attribute creates and initializes the service. Each of three known child elements turns its
 * attributes into a service data with xNewDonnee and passes it to the matching setter. Any other
 * element goes to the base loader. The child branches cast fCurrentService, so they depend on the
 * root having set it.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * Chargeur du service WServiceViewFiles : l'élément racine crée le service, chaque élément fils
 * donne l'un de ses codes (service du référentiel, module files des types d'items, service
 * d'enregistrement des flux).
 */
public class HServiceLoaderViewFiles extends HServiceLoader {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
  public static final String TAG_CODEMODULE = "codeModule";
  /**
   * The element is named codeServiceEnreg, and its value goes to the save-stream setter.
   */
  public static final String TAG_CODESERVICE_SAVESTREAM = "codeServiceEnreg";

  protected final boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      String vCode = pAtts.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new WServiceViewFiles();
          // wInit runs with the loader's universe right after creation, before any child element
          // sets a code.
          fCurrentService.wInit(fUnivers, vCode);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas d'attribut 'code'.");
      }
    } else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      ((WServiceViewFiles) fCurrentService).xSetCodeServiceRepository(xNewDonnee(pAtts));
    } else if (TAG_CODEMODULE.equals(pLocalName)) {
      ((WServiceViewFiles) fCurrentService).xSetCodeModule(xNewDonnee(pAtts));
    } else if (TAG_CODESERVICE_SAVESTREAM.equals(pLocalName)) {
      ((WServiceViewFiles) fCurrentService).xSetCodeServiceSaveStream(xNewDonnee(pAtts));
    } else {
      // Unknown elements keep the base loader's handling and its return value.
      return super.xStartElement(pUri, pLocalName, pName, pAtts);
    }
    // Elements handled here report true to the caller.
    return true;
  }
}
