/*
 * Builds an SvcAdminWsp service from the root element of a configuration document, taking the
 * service code from the root's "code" attribute and passing every nested element to the base
 * loader.
 */
package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcAdminWspLoader extends SvcWspBaseLoader {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws Exception {
    boolean lContent = true;
    // On the root element, a missing code or a failing init is only logged, so parsing goes on and
    // the method still returns true.
    if (isRootElt()) {
      String lCdSvc = pAttributes.getValue("code");
      if (lCdSvc != null) {
        try {
          fCurrentService = new SvcAdminWsp();
          fCurrentService.wInit(fUnivers, lCdSvc);
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + lCdSvc + "' a échoué lors de la lecture de la source '"
              + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '"
            + "code" + "'.");
      }
    } else {
      // Nested elements return whatever the base loader returns instead of the default true.
      lContent = super.xStartElement(pUri, pLocalName, pName, pAttributes);
    }
    return lContent;
  }

}
