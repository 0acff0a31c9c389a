package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.utils.HPoolBuffer;

import org.xml.sax.SAXException;

/**<p>
 * SaxHandler qui construit une ressource à partir du flux sax analysé.
 */
public class XSaxHandlerToXml extends HExtraitSaxHandlerToXml {

   /** Donnée associée au handler */
   protected IWADonnee fDonnee = null;

   /** Type de composant contenant la donnée */
   protected IHComposantType fCompType = null;

   /** Contexte de la donnée */
   protected IHContextDonnee fContextDonnee = null;

   /**
    * Initialise un handler pour un stockage de la donnée en xml.
    * @param pDonnee Donnée associé.
    * @param pType Type de composant contenant la donnée.
    * @param pContext Contexte de la donnée.
    */
   public XSaxHandlerToXml(IWADonnee pDonnee, IHComposantType pType, IHContextDonnee pContext) {
      super();
      fDonnee = pDonnee;
      fCompType = pType;
      fContextDonnee = pContext;
      // The buffer comes from HPoolBuffer and is given back in endElement. hSetStringBuffer does
      // nothing, so the pooled buffer cannot be replaced before it is released.
      fStringBuffer = HPoolBuffer.get().hGetStringBuffer();
   }

   /** Attaché au Pool de buffer. */
   public void hSetStringBuffer(StringBuffer pStringBuffer) {
   }

   /**
    * Fin de la donnée Xml, on affecte la valeur xml à la donnée associée.
    */
   public final void endElement(String pNs, String pLn, String pFullTag) throws SAXException {
      // Depth 0 is the closing tag of the donnée element itself. Its content is assigned trimmed.
      if (fDepthTag == 0) {
         try {
            fDonnee.wSetValue(fCompType, fStringBuffer.substring(0).trim(), fContextDonnee);
         } catch (Exception e) {
            throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours de l'affectation de la valeur à la donnee " + fDonnee), HLogMgr.hGetMessage(e));
         } finally {
            // The buffer is released even when assignment fails. The field is nulled so the
            // released buffer is not used again.
            HPoolBuffer.get().hFreeStringBuffer(fStringBuffer);
            fStringBuffer = null;
         }
      }
      super.endElement(pNs, pLn, pFullTag);
   }

}
