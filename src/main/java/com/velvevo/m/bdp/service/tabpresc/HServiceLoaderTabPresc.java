/*
 * Builds a WServiceTabPresc from a service definition. An element named like the root tag creates
 * and initializes the service. A codeServiceRepository element stores on it the data built from
 * its attributes.
 */
package com.velvevo.m.bdp.service.tabpresc;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * Lit la définition du service des prescriptions d'un item (tabpresc) : le tag racine crée le
 * service, le tag codeServiceRepository donne le code du service du dépôt.
 */
public class HServiceLoaderTabPresc extends HServiceLoader {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // The match is on the local name against fTagRoot, so each element with that name creates and
    // initializes a new service.
    if(pLocalName.equals(fTagRoot)) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        // Errors are published, not rethrown. The service is assigned before wInit, so it stays
        // set when wInit throws.
        try {
          fCurrentService = new WServiceTabPresc();
          fCurrentService.wInit(fUnivers, vCode);
        } catch(Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '"+pLocalName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut '"+"code"+"'.");
      }
    } else if(TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      // The data comes from this element's attributes and is handed to the service created by the
      // root element.
      IServiceData vNewDonnee = xNewDonnee(pAttributes);
      ((WServiceTabPresc)fCurrentService).xSetCodeServiceRepository(vNewDonnee);
    } else {
      // Unhandled elements go to the base loader, whose result is returned. Handled ones return
      // true.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
