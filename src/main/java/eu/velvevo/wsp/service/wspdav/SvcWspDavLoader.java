/*
 * Builds a service from a declaration document. The root element's code attribute creates a
 * SvcWspDav and declares it in the universe under that code. Every other element goes to the base
 * loader.
 */
package eu.velvevo.wsp.service.wspdav;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcWspDavLoader extends SvcWspBaseLoader {
   
   @Override
   protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      boolean vResult = true;
      if (isRootElt()) {
         String vCode = pAttributes.getValue("code");
         if (vCode != null) {
            // If declaring the service fails, the error is logged and not rethrown, so parsing
            // goes on and xStartElement still returns true.
            try {
               fCurrentService = new SvcWspDav();
               fCurrentService.declareInUniverse(fUniverse, vCode);
            } catch (Exception e) {
               LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
            }
         } else {
            LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut 'code'.");
         }
      } else {
         vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
      return vResult;
   }
   
}
