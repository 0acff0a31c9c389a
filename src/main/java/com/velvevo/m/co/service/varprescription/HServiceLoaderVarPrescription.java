/*
 * Builds a WServiceVarPrescription from the SAX events of its XML descriptor. The root element
 * creates the service and initialises it against the current prescription; when only a universe is
 * available, that service's wInit refuses it and the failure is logged. Each later variable
 * element stores a value under its urn attribute, which also saves the variables file. Other tags
 * go to the parent loader.
 */
package com.velvevo.m.co.service.varprescription;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * ServiceLoader de WServiceVarPrescription
 */
public class HServiceLoaderVarPrescription extends HServiceLoader {

  public static final String TAG_VARIABLE = "variable";

  public static final String TAG_VARIABLE_ATT_URN = "urn";

  // ////////////////////////////////////////////////////////////////////:
  // Fonctions de traitement des événements SAX
  // ////////////////////////////////////////////////////////////////////:

  @Override
  protected final boolean xStartElement(String pNamespaceURI, String pSName, String pName, Attributes pAtt) throws Exception {
    boolean _agentResult = true;
    // A missing code attribute is logged and leaves fCurrentService as it was; variable elements
    // are applied only while a current service exists.
    if (pSName.equals(fTagRoot)) { // C'est l'élément racine.
      String _code = pAtt.getValue("code");
      if (_code != null) {
        try {
          fCurrentService = new WServiceVarPrescription();
          if (fPrescription != null) {
            // wInit with a prescription also writes the variables file, so that file exists before
            // any variable is added.
            fCurrentService.wInit(fPrescription, _code);
          } else {
            fCurrentService.wInit(fUnivers, _code);
          }
        } catch (Exception _e) {
          HLogMgr.hPublishException(_e, "Le chargement du service '" + _code + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Un tag '" + pSName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else if ( fCurrentService != null && TAG_VARIABLE.equals(pSName)) { // C'est un élement variable.
      ((WServiceVarPrescription) fCurrentService).hSetValeurVariable(null, pAtt.getValue(TAG_VARIABLE_ATT_URN), xNewDonnee(pAtt));
    } else {
      // Any tag other than the root and variable elements is handled by the base loader, and its
      // result is returned unchanged.
      _agentResult = super.xStartElement(pNamespaceURI, pSName, pName, pAtt);
    }
    return _agentResult;
  }
  
 
}
