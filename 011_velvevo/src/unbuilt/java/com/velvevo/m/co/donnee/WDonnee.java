package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Une donnée est une chaine de caractères, lue à partir d'un flux ou saisie
 * directement.
 * Si la valeur dépasse la taille maximale admise en mémoire, elle est écrite
 * dans une ressource '.htm' de l'espace des publications et la donnée en garde
 * le chemin. Sinon c'est la valeur elle-même qui est conservée. Le mime peut
 * être défini et est par défaut "text/plain".
 */
public abstract class WDonnee implements IAgentData, IServiceData {

   /** Soit: * 1/ le chemin de la ressource '.htm' contenant la valeur
    *          (si la valeur dépasse la taille maximale en mémoire)
    *       * 2/ directement la valeur de la donnée */
   protected String fContent = "";
   /** Indique dans quel cas de figure on est... */
   protected boolean fRessource = false;
   /** Le type Mime; par défaut "text/plain" */
   protected String fMime = null;

   /* ************************ METHODES PUBLIQUE AGENT DONNEE ******************* */

   /** 
    * Construit l'objet display de la donnée.
    */
   public IComputedData compute(IHDialog pDialog, Object pContext, Object pRequest, boolean pInplace) throws Exception {
      // Each call builds a new computed object; nothing is cached between calls.
      return new HDonneeCalculate(pDialog, this, pContext, pRequest, pInplace);
   }

   /**
    * Retourne le type mime de la donnée. Par défaut "text/plain".
    */
   public final String getMime(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      return fMime == null ? "text/plain" : fMime;
   }

   public String toString() {
      String expr = "";
      // Only the simple class name, the text after the last dot, is shown.
      expr += "<donnee type=\"" + getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + "\">";
      if (fContent != null) {
         // When the value was stored as a resource, this shows the path, not the value.
         expr += "<contenu><![CDATA[" + fContent + "]]></contenu>";
      }
      if (fMime != null) {
         expr += "<mime>" + fMime + "</mime>";
      }
      expr += "</donnee>";
      return expr;
   }

   /* ************************ METHODES PUBLIQUE SERVICE DONNEE ******************* */

   /**
    * Fixe le type mime de la donnée.
    */
   public void wSetMime(String pMime) {
      // The mime is interned so that the reference comparisons in HDonneeUtils match it.
      fMime = (pMime == null ? null : pMime.intern());
   }

   /**
    * Fixe la valeur affichable définie en statique.
    */
   public void wSetValue(IHComposantType pHLinkService, String pValeur, IHContextDonnee pFStream) throws Exception {
      // Only the component-context variants run the xInitDonneeFc hook after storing. The service
      // variants store the value only.
      xSetStaticValue(pHLinkService, pValeur);
      xInitDonneeFc(pHLinkService);
   }

   /**
    * Fixe la valeur affichable définie en statique.
    */
   public final void wSetValue(IWService wHLinkService, String pValeur, IHSource pFStream) throws Exception {
      xSetStaticValue(wHLinkService, pValeur);
   }

   /**
    * Fixe la valeur affichable définie en statique à partir
    * du contenu de la source.
    */
   public void wSetValueParRef(IHComposantType pHLinkService, IHSource pFStream) throws Exception {
      // The whole source is read into a string before the size check decides where it is kept.
      xSetStaticValue(pHLinkService, HStream.hGetString(pFStream.hGetReader()));
      xInitDonneeFc(pHLinkService);
   }

   /**
    * Fixe la valeur affichable définie en statique à partir
    * du contenu de la source.
    */
   public void wSetValueParRef(IWService wHLinkService, IHSource pFStream) throws Exception {
      xSetStaticValue(wHLinkService, HStream.hGetString(pFStream.hGetReader()));
   }

   public boolean wSetValueParSaxHandler(IHComposantType pHLinkService, HExtraitSaxHandler saxHandler, IHContextDonnee pFStream) throws Exception {
      // Here the SAX handler is always declined. Subclasses may override this.
      return false;
   }

   public boolean wSetValueParSaxHandler(IWService wHLinkService, HExtraitSaxHandler saxHandler, IHSource pFStream) throws Exception {
      return false;
   }

   /**
    * Initialisation complémentaire après la fixation de la valeur ; à surcharger.
    */
   protected void xInitDonneeFc(IHComposantType pSContext) throws Exception {
   }

   /**
    * Cette méthode stocke la valeur fournie dans le contexte du service.
    */
   protected void xSetStaticValue(IHComposantType pSContext, String pValeur) throws Exception {
      // A null value is kept in memory as the empty string.
      if (pValeur == null) {
         fRessource = false;
         fContent = "";
      } else {
         // Only a length strictly above the limit goes to a resource. For example, with a limit of
         // 1000, a 1000-character value stays in memory, while a 1001-character value is written
         // to a new '.htm' resource.
         if (pValeur.length() > pSContext.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pSContext)) {
            fRessource = true;
            String relativePath = pSContext.wNewPublicationRessource(".htm");
            Writer w = pSContext.hGetUnivers().hGetEspacePublications().hFindElemByPath(relativePath).hGetWriter();
            w.write(pValeur);
            w.close();
            // From this point on, the data holds the resource path, not the text.
            pValeur = relativePath;
            fContent = pValeur;
         } else {
            fRessource = false;
            fContent = pValeur;
         }
      }
   }

   /**
    * Cette méthode stocke la valeur fournie dans le contexte du service.
    */
   protected void xSetStaticValue(IWService wSContext, String pValeur) throws Exception {
      if (pValeur == null) {
         fRessource = false;
         fContent = "";
      } else {
         // This follows the same storage rule as the component-context version above, with the
         // limit taken from the service.
         if (pValeur.length() > wSContext.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(wSContext)) {
            fRessource = true;
            String relativePath = wSContext.wNewPublicationRessource(".htm");
            Writer w = wSContext.hGetUnivers().hGetEspacePublications().hFindElemByPath(relativePath).hGetWriter();
            w.write(pValeur);
            w.close();
            pValeur = relativePath;
            fContent = pValeur;
         } else {
            fRessource = false;
            fContent = pValeur;
         }
      }
   }

   public Node getNode(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      return HDonneeUtils.hGetNodeFromString(this, pDialog, pContext, pRequest);
   }
}
