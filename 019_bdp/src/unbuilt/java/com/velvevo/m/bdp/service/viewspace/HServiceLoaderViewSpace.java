/*
 * Reads the XML definition of a view-space service. On the root tag it builds a WServiceViewSpace
 * from the "code" attribute and initialises it in the current universe. A codeServiceRepository
 * tag passes its data to that service as the repository service code, and other tags go to the
 * parent loader. A failure while building the service is published to the log instead of being
 * thrown, so parsing goes on.
 */
package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderViewSpace extends HServiceLoader{
  
  public static final String TAG_CODESERVICE_REPOSITORY           = "codeServiceRepository";
  
  /**
   * Returns true for the tags handled here, otherwise the parent's result.
   */
  protected final boolean xStartElement(String pNsUri, String pLName, String pQName, Attributes pAttributes) throws Exception {
    boolean ret = true;
    String value;
    if (pLName.equals(fTagRoot)) {
      value = pAttributes.getValue("code");
      if (value != null) {
        String codeService = value;
        try {
          fCurrentService = new WServiceViewSpace();
          fCurrentService.wInit(fUnivers, codeService);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + codeService + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '" + pLName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else if (TAG_CODESERVICE_REPOSITORY.equals(pLName)) {
      ((WServiceViewSpace)fCurrentService).xSetCodeServiceRepository(this.xNewDonnee(pAttributes));
    } else {
      ret = super.xStartElement(pNsUri, pLName, pQName, pAttributes);
    }
    return ret;
  }

}
