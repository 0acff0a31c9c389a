/*
 * Builds WServiceTransform objects while SAX-parsing service sources. The root element's code
 * attribute creates the service and initializes it from the prescription if one is set, otherwise
 * from the univers. An authentication element then sets the service's NeedAuthentification data,
 * and other elements go to HServiceLoader.
 */
package com.velvevo.m.co.service.transform;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

/**
 * Ce loader instancie des services de transformation.
 * 
 * Il ajoute le tag authentication qui instancie la donnée NeedAuthentification.
 */
public class HServiceLoaderTransform extends HServiceLoader {
  public static final String TAG_AUTHENTICATION = "authentication";

  @Override
  protected final boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean lContinue = true;
    if (isRootElt()) {
      // On est sur le tag start, on détermine le service
      String lCodeService = pAttributes.getValue("code");
      if (lCodeService != null) {
        // An initialization failure is logged rather than rethrown, so parsing of the source goes
        // on.
        try {
          fCurrentService = new WServiceTransform();
          if (fPrescription != null) {
            fCurrentService.wInit(fPrescription, lCodeService);
          }
          else {
            fCurrentService.wInit(fUnivers, lCodeService);
          }
        }
        catch (Exception e) {
          LogMgr.publishException(
            e,
            "Le chargement du service '"
                + lCodeService
                + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      }
      else {
        // Without a code attribute no service is created; the problem is only logged.
        LogMgr.publishException(
          "Un tag '"
              + pLocalName
              + "' du document source ["
              + fCurrentDocSource
              + "] n'a pas pas d'attribut '"
              + "code"
              + "'.");
      }
    }
    else if (TAG_AUTHENTICATION == pLocalName) {
      ((WServiceTransform)fCurrentService).xSetNeedAuthentification(xNewDonnee(pAttributes));
    }
    
    else {
      // The parent's return value decides whether parsing continues.
      lContinue = super.xStartElement(pNamespaceURI, pLocalName, pQName, pAttributes);
    }
    return lContinue;
  }

}
