package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;

import org.xml.sax.Attributes;

/**
 * <pre>
 * <code>&lt;sourceexterne&gt;
 *  &lt;source type=&quot;...&quot; href=&quot;...&quot;/&gt;
 *  &lt;transformationxsl href=&quot;...&quot;&gt;...&lt;/transformationxsl&gt;
 * &lt;/sourceexterne&gt;
 * </code>
 * </pre>
 */
public class XSInitDonneeSaxHandler extends HExtraitSaxHandler {

   public static final String TAG_ROOT_DONNEE = "sourceexterne";

   public static final String TAG_SOURCE = "source";

   public static final String TAG_TRANSFORMATIONXSL = "transformationxsl";

   public static final String TAG_XXX_ATT_TYPE = "type";

   public static final String TAG_XXX_ATT_HREF = "href";

   protected IHSource fCurrentDocSource = null;

   protected IWService fService = null;

   protected WSDonneeExterne fDonnee = null;

   // Gestion du tag en cours
   protected IWSDonnee fCurrentDonnee = null;

   protected boolean fCurrentTransform = false;

   protected HExtraitSaxHandlerToText fSaxHandlerToText = null;

   protected HExtraitSaxHandlerToXml fSaxHandlerToXml = null;

   /**
    * ********************************************** Constructeurs
    */

   public XSInitDonneeSaxHandler(WSDonneeExterne pDonnee, IWService pService, IHSource pCurrentDocSource) {
      fDonnee = pDonnee;
      fService = pService;
      fCurrentDocSource = pCurrentDocSource;
   }

   // ************************************************************ ContentHandler sax
   /**
    * Signale la fin d'un élément.
    * @param pNameSpaceURI URI du namespace, ou une chaîne vide s'il n'existe pas.
    * @param pLocalName nom local, sans préfixe, ou une chaîne vide s'il n'est pas connu.
    * @param pQName nom qualifié avec préfixe, ou une chaîne vide s'il n'est pas connu.
    * @exception Exception Une exception quelconque.
    */
   protected void xEndElement(String pNameSpaceURI, String pLocalName, String pQName) throws Exception {
      // Balise courante
      if (fCurrentDonnee != null) {
         // Text gathered for the data is assigned when its element closes. An empty element still
         // gets "" so the data is always given a value.
         if (fSaxHandlerToText.hGetStringBuffer().length() > 0) {
            try {
               fCurrentDonnee.wSetValue(fService, fSaxHandlerToText.hGetStringBuffer().substring(0), fCurrentDocSource);
            } catch (Exception e) {
               // Assignment failures are logged only, and parsing goes on.
               HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
            }
         } else {
            try {
               fCurrentDonnee.wSetValue(fService, "", fCurrentDocSource);
            } catch (Exception e) {
               HLogMgr.hPublishException(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type " + fCurrentDonnee.getClass().getName());
            }
         }
         // The reset lets later end elements reach the other branches.
         fCurrentDonnee = null;
      } else if (fCurrentTransform) {
         if (fSaxHandlerToXml.hGetStringBuffer().length() > 0) {
            // An inline stylesheet with an empty body adds no transform.
            fDonnee.xAddTransformXsl(fSaxHandlerToXml.hGetStringBuffer().substring(0), false, fCurrentDocSource);
         }
         fCurrentTransform = false;
      }
      // Racine de la donnée
      else if (hGetTagRoot().equals(pLocalName)) {
         // This runs only at the root's end with no pending data or transform.
         fDonnee.xInitEnd();
      }
   }

   /**
    * Création d'une donnée supplémentaire
    */
   public IWSDonnee xNewDonnee(String pType, Attributes pAtts) throws Exception {
      IWSDonnee lNewDon = null;
      String lRessource = pAtts.getValue(TAG_XXX_ATT_HREF);
      // A non-empty href loads the data by reference, resolved relative to the current document.
      // Otherwise its content is read inline.
      if (lRessource != null && !lRessource.equals("")) {
         try {
            lNewDon = HSDonneeMgr.hNewDonneeParRef(pType, fService, fCurrentDocSource.hFindSourceFromFile(lRessource));
         } catch (Exception ex) {
            throw (Exception) HLogMgr.hAddMessage(ex, "Echec à l'ajout d'une donnée de type '" + pType + "' et de ref externe '" + lRessource + "'.");
         }
      } else {
         try {
            lNewDon = HSDonneeMgr.hNewDonnee(pType, fService, fCurrentDocSource);
            // When the new data does not take over SAX parsing itself, this handler collects its
            // text into a reused buffer, cleared first.
            if (!lNewDon.wSetValueParSaxHandler(fService, this, fCurrentDocSource)) {
               fCurrentDonnee = lNewDon;
               if (fSaxHandlerToText == null) {
                  fSaxHandlerToText = new HExtraitSaxHandlerToText();
                  fSaxHandlerToText.hSetStringBuffer(new StringBuffer(256));
               }
               fSaxHandlerToText.hGetStringBuffer().setLength(0);
               fSaxHandlerToText.hSetXmlReader(fXMLReader);
            }
         } catch (Exception ex) {
            throw (Exception) HLogMgr.hAddMessage(ex, "Echec à l'ajout d'une donnée de type '" + pType + "'.");
         }
      }
      return lNewDon;
   }

   /**
    * Création d'une donnée supplémentaire
    */
   public IWSDonnee xNewDonnee(Attributes pAtts) throws Exception {
      String lType = pAtts.getValue(TAG_XXX_ATT_TYPE);
      return xNewDonnee(lType, pAtts);
   }

   /**
    * Signale un nouvel élément.
    * @param pNameSpaceURI URI du namespace, ou une chaîne vide s'il n'existe pas.
    * @param pLocalName nom local, sans préfixe, ou une chaîne vide s'il n'est pas connu.
    * @param pQName nom qualifié avec préfixe, ou une chaîne vide s'il n'est pas connu.
    * @param pAtts les attributs de l'élément associés au tag.
    * @exception Exception Une exception quelconque.
    */
   protected boolean xStartElement(String pNameSpaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      // Source
      if (TAG_SOURCE.equals(pLocalName)) {
         // Each source element replaces the previous one, so the last source wins.
         fDonnee.fSource = xNewDonnee(pAtts);
      }
      // Template XSl
      else if (TAG_TRANSFORMATIONXSL.equals(pLocalName)) {
         String lRessource = pAtts.getValue(TAG_XXX_ATT_HREF);
         // Without href, the element's body is captured as XML text and compiled when the element
         // ends. With href, the file is compiled right away.
         if (lRessource == null || "".equals(lRessource)) {
            if (fSaxHandlerToXml == null) {
               fSaxHandlerToXml = new HExtraitSaxHandlerToXml();
               fSaxHandlerToXml.hSetStringBuffer(new StringBuffer(256));
            }
            fSaxHandlerToXml.hGetStringBuffer().setLength(0);
            fSaxHandlerToXml.hSetXmlReader(fXMLReader);
            fCurrentTransform = true;
         } else {
            fDonnee.xAddTransformXsl(lRessource, true, fCurrentDocSource);
         }
      }
      return true;
   }
}
