/*
 * Reads the XML description of a WebDAV source service through SAX start events. The root element,
 * which carries a code attribute, creates the service. The codeEspace and authentification
 * children then set its data, and any other element goes to the parent loader. The root must be
 * read first, because the child tags cast fCurrentService to WServiceSourceDav.
 */
package com.velvevo.m.co.service.sourcedav;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * Chargeur d'un WServiceSourceDav : l'élément racine crée le service, ses enfants codeEspace et authentification en
 * donnent l'espace servi et le besoin d'authentification ("N" : service ouvert).
 */
public class HServiceLoaderSourceDav extends HServiceLoader {

  public static final String TAG_CODESPACE = "codeEspace";
  public static final String TAG_AUTHENTIFICATION = "authentification";

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new WServiceSourceDav();
          // A service loaded from a prescription is initialised against that prescription;
          // otherwise it is initialised against the universe.
          if (fPrescription != null) fCurrentService.wInit(fPrescription, vCode);
          else fCurrentService.wInit(fUnivers, vCode);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas d'attribut 'code'.");
      }
    } else if (TAG_CODESPACE.equals(pLocalName)) {
      ((WServiceSourceDav) fCurrentService).xSetCodeSpace(xNewDonnee(pAttributes));
    } else if (TAG_AUTHENTIFICATION.equals(pLocalName)) {
      ((WServiceSourceDav) fCurrentService).xSetNeedAuthentification(xNewDonnee(pAttributes));
    } else {
      // Tags not known here are left to HServiceLoader, whose result is returned as is.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
