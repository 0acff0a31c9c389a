/*
 * Reads the view-object service's XML configuration through SAX start-element callbacks. A root
 * element with a "code" attribute creates a WServiceViewObject, initialises it and holds it in
 * fCurrentService. Each recognised child tag passes a value built from its attributes to the
 * matching setter on that service. Any other tag goes to the parent loader. Child tags cast and
 * use fCurrentService, so the root must be handled first.
 */
package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderViewObject extends HServiceLoader {

  // /////////////////////////////////

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
  /**
   * Tag names are matched against the element's local name, not its qualified name.
   */
  public static final String TAG_CODESERVICE_VIEWSPACE = "codeServiceVueEspace";
  public static final String TAG_CODESERVICE_ENREGDAV = "codeServiceEnreg";
  public static final String TAG_CODEMODULE = "codeModule";
  public static final String TAG_CODEMODULEPREVIEW = "codeModuleApercu";
  public static final String TAG_CODESERVICE_TABHISTO = "codeServiceTabHisto";

  // /////////////////////////////////

  /**
   * On ajoute le support de toutes les balises de configuration du service WServiceViewObject.
   */
  protected final boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      String code = pAtts.getValue("code");
      if (code != null) {
        // Failures are logged, not rethrown, so parsing of the document goes on.
        try {
          fCurrentService = new WServiceViewObject();
          fCurrentService.wInit(fUnivers, code);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + code + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        // A root without a code creates no service here; the problem is only logged.
        HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      ((WServiceViewObject) fCurrentService).xSetCodeServiceRepository(xNewDonnee(pAtts));
    } else if (TAG_CODESERVICE_VIEWSPACE.equals(pLocalName)) {
      ((WServiceViewObject) fCurrentService).xSetCodeServiceViewSpace(xNewDonnee(pAtts));
    } else if (TAG_CODEMODULE.equals(pLocalName)) {
      ((WServiceViewObject) fCurrentService).xSetCodeModule(xNewDonnee(pAtts));
    } else if (TAG_CODEMODULEPREVIEW.equals(pLocalName)) {
      ((WServiceViewObject) fCurrentService).xSetCodeModulePreview(xNewDonnee(pAtts));
    } else if (TAG_CODESERVICE_ENREGDAV.equals(pLocalName)) {
      ((WServiceViewObject) fCurrentService).xSetCodeServiceEnregDav(xNewDonnee(pAtts));
    } else if (TAG_CODESERVICE_TABHISTO.equals(pLocalName)) {
      ((WServiceViewObject) fCurrentService).xSetCodeServiceTabHisto(xNewDonnee(pAtts));
    }
    // On lance le traitement des balises du superService
    else {
      // Only unrecognised tags reach the parent, and its result is returned as is; every tag
      // handled here returns true.
      return super.xStartElement(pUri, pLocalName, pName, pAtts);
    }
    return true;
  }
}
