package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**<p>
 * Permet d'initialiser un ensemble de donnée à partir d'une source xml.
 */
public abstract class XSaxHandlerDonnees extends HExtraitSaxHandler {

   /** Attribut du tag de définition d'une donnée */
   public static final String TAG_DONNEE_ATT_TYPE = "type";

   /** Attribut du tag de définition d'une donnée */
   public static final String TAG_DONNEE_ATT_HREF = "href";

   /** Attribut du tag de définition d'une donnée */
   public static final String TAG_DONNEE_ATT_MIME = "mime";

   /** Contexte d'inialisation de la donnée */
   protected IHContextDonnee fContextDonnee = null;

   /** Composant en cours d'initialisation */
   protected IHComposantType fCompType = null;

   /** Donnée "en cours" */
   protected IWADonnee fCurrentDonnee = null;

   /** Handler de sortie xml */
   protected HExtraitSaxHandlerToText fSaxHandlerToText = null;

   /**
    * Crée un SaxHandler pour charger des données dans un composant de type pCompType.
    */
   public XSaxHandlerDonnees(IHComposantType pCompType) {
      super();
      fCompType = pCompType;
   }

   /**
    * This must be set before parsing. xNewDonnee and the prefix mapping callbacks read this
    * context.
    */
   public void hSetContextDonnee(IHContextDonnee pContext) {
      fContextDonnee = pContext;
   }

   /**
    * Fin d'initialisaiton de la donnée.
    * @param uri
    * @param localName
    * @param name
    * @throws Exception
    */
   protected void xEndElementDonnee(String uri, String localName, String name) throws Exception {
      //appel de la "fin" sur la donnée.
      if (fCurrentDonnee != null) {
         // The donnée is always given a value, the empty string when the tag had no text. A
         // failure is only logged, so parsing continues with the next donnée. fSaxHandlerToText is
         // non-null here because xNewDonnee creates it whenever it sets fCurrentDonnee.
         if (fSaxHandlerToText.hGetStringBuffer().length() > 0)
            try {
               fCurrentDonnee.wSetValue(fCompType, fSaxHandlerToText.hGetStringBuffer().substring(0), fContextDonnee);
            } catch (Exception e) {
               HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
            }
         else
            try {
               fCurrentDonnee.wSetValue(fCompType, "", fContextDonnee);
            } catch (Exception e) {
               HLogMgr.hPublishException(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type " + fCurrentDonnee.getClass().getName());
            }
         // Cleared so that a later end tag does not assign the value a second time.
         fCurrentDonnee = null;
      }
   }

   /**
    * Ajoute une donnée à partir des attributs d'une tag.
    * @param pAttributes Attributs du tag source.
    * @return Donnée initialisée.
    * @throws SAXException Si la donnée ne peut être créée.
    */
   public IWADonnee xNewDonnee(Attributes pAttributes) throws SAXException {
      IWADonnee lDonnee = null;
      String lType = pAttributes.getValue(TAG_DONNEE_ATT_TYPE);
      String lHref = pAttributes.getValue(TAG_DONNEE_ATT_HREF);
      String lMime = pAttributes.getValue(TAG_DONNEE_ATT_MIME);

      //Initialisation de la donnée à partir d'une external.
      if (lHref != null && !lHref.equals("")) {
         try {
            lDonnee = HADonneeMgr.hNewDonneeParRef(lType, lMime, fCompType, fContextDonnee.hGetDocSource().hFindSourceFromFile(lHref));
         } catch (Exception e) {
            // The cause's message is attached to the SAXException, which stops the parse.
            throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec à l'ajout d'une donnée de type '" + lType + "' et de ref externe '" + lHref + "'."),
               HLogMgr.hGetMessage(e));
         }
      }
      //Définition de la valeur par le contenu du tag.
      else {
         try {
            lDonnee = HADonneeMgr.hNewDonnee(lType, lMime, fCompType);
            // true means the donnée has taken over the SAX stream itself. false means its text is
            // collected here and assigned in xEndElementDonnee.
            if (!lDonnee.wSetValueParSaxHandler(fCompType, this, fContextDonnee)) {
               fCurrentDonnee = lDonnee;
               // The text handler and its buffer are created once and reused for every donnée. The
               // buffer is emptied at each new donnée.
               if (fSaxHandlerToText == null) {
                  fSaxHandlerToText = new HExtraitSaxHandlerToText();
                  fSaxHandlerToText.hSetStringBuffer(new StringBuffer(256));
               }
               fSaxHandlerToText.hGetStringBuffer().setLength(0);
               // The text handler reads from the same XMLReader as this handler.
               fSaxHandlerToText.hSetXmlReader(fXMLReader);
            }
         } catch (Exception e) {
            throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec à l'ajout d'une donnée de type '" + lType + "'."), HLogMgr.hGetMessage(e));
         }
      }
      return lDonnee;
   }

   /**
    * End d'un préfix.
    */
   public void endPrefixMapping(String pPrefix) throws SAXException {
      ((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).removePrefix(pPrefix);
   }

   /**
    * Start d'un préfix.
    */
   public void startPrefixMapping(String pPrefix, String pNs) throws SAXException {
      ((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).addPrefix(pPrefix, pNs);
   }

}
