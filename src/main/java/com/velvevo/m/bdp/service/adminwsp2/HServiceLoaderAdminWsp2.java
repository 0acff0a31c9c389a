/*
 * Builds admin workspace services while a service definition XML is parsed. A root element with a
 * code attribute creates and initialises a WServiceAdminWsp2. A codeServiceRepository element then
 * sets that service's repository code, and any other element goes to the parent loader.
 */
package com.velvevo.m.bdp.service.adminwsp2;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderAdminWsp2 extends HServiceLoader {

   public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

   protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      boolean vResult = true;
      // Failures are published rather than thrown, so parsing continues; fCurrentService is then
      // not replaced by a new service.
      if (isRootElt()) {
         String vCode = pAttributes.getValue("code");
         if (vCode != null) {
            try {
               fCurrentService = new WServiceAdminWsp2();
               fCurrentService.wInit(fUnivers, vCode);
            } catch (Exception e) {
               HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
            }
         } else {
            HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
         }
      } else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
         ((WServiceAdminWsp2) fCurrentService).xSetCodeServiceRepository(xNewDonnee(pAttributes));
      } else {
         // Elements this loader does not recognise are handled by the parent's parsing.
         vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
      return vResult;
   }

}
