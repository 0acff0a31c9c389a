/*
 * Turns an XML description of a search into an IWRequest by reacting to SAX start and end events.
 * Element starts create or switch the current request, and element ends roll it back. Nested "ou",
 * "sauf", "liende" and "lienvers" elements push the enclosing request onto a stack, and their end
 * pops it, so the nesting in the XML matches the nesting of the requests. Index elements gather
 * key values (and bounds) into a shared list, which is turned into one restriction when the index
 * closes. The static hParseRequest methods wire this up and return the request that remains
 * current after the last element.
 */
package com.velvevo.s.co.indexeur;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Analyseur SAX destiné à transformer une description xml d'une requête en une requête (ie un IWRequest).
 * Lorsque le parsing est terminé, il faut ensuite utiliser la méthode hGetRequestResult pour obtenir la requete
 * générée par le parsing.
 */
public class HRequestSaxParser extends DefaultHandler {

   static final public String    TAG_REQUETE           = "requete";
   static final public String    TAG_INDEX             = "index";
   static final public String    TAG_VAL               = "val";
   static final public String    TAG_OU                = "ou";
   static final public String    TAG_SAUF              = "sauf";
   static final public String    TAG_LIENDE            = "liende";
   static final public String    TAG_LIENVERS          = "lienvers";

   static final public String    TAG_XXX_ATT_TABLE     = "table";
   static final public String    TAG_XXX_ATT_IDLIGNE   = "idligne";

   static final public String    TAG_INDEX_ATT_CODE    = "code";
   static final public String    TAG_INDEX_ATT_CLE     = "cle";
   static final public String    TAG_INDEX_ATT_DE      = "de";
   static final public String    TAG_INDEX_ATT_A       = "a";

   static final public String    TAG_LIEN_ATT_ROLE     = "role";

   /**
    * Must be set through hSetIndexeur before parsing; it resolves table, role and request objects
    * by code.
    */
   IWIndexeur                    fIndexeur             = null;

   /**
    * Requests waiting to become current again when their nested element ends; created lazily on
    * the first nested element.
    */
   ArrayList                     fStackRequest         = null;
   /**
    * The request that "index" restrictions apply to; after the whole document closes, it is the
    * request built for "requete".
    */
   IWRequest                     fCurrentRequest       = null;

   /**
    * Non-null only between the start and end of an "index" element, which is how a stray "val" is
    * detected.
    */
   IWIndex                       fCurrentIndex         = null;
   /**
    * Collected values for the open index, reused and cleared for each new index: single keys for
    * "alpha", or key, lower and upper bound triples for "alphaborneint".
    */
   ArrayList                     fListValues           = null;

   @Override
   public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // Closing an index turns the collected values into one restriction, picking the single-value
      // or array overload from the count.
      if (fCurrentIndex != null && TAG_INDEX.equals(pLocalName)) {
         String xType = fCurrentIndex.hGetType();
         if (xType.equals("alpha")) {
            // An index with no "cle" anywhere still restricts, using an empty key array.
            if (fListValues.size() == 0) fCurrentRequest.hRestrictAlpha(fCurrentIndex, new String[]{});
            else if (fListValues.size() == 1) fCurrentRequest.hRestrictAlpha(fCurrentIndex, (String) fListValues.get(0));
            else fCurrentRequest.hRestrictAlpha(fCurrentIndex, (String[]) fListValues.toArray(new String[fListValues.size()]));
         } else if (xType.equals("alphaborneint")) {
            // Values come in triples here because xReadValues adds three entries per key, so the
            // sizes are 0, 3, 6 and so on.
            if (fListValues.size() == 0) fCurrentRequest.hRestrictAlphaBorneInt(fCurrentIndex, new String[]{}, new int[]{}, new int[]{});
            else if (fListValues.size() == 3) {
               // Restriction sur 1 valeur avec bornes
               int xBorneMin = Integer.MIN_VALUE;
               // A missing or non-numeric bound leaves the open default. For example, cle="X"
               // de="3" with no "a" stores [X, "3", null], so parseInt(null) fails and the range
               // becomes 3 up to Integer.MAX_VALUE.
               int xBorneMax = Integer.MAX_VALUE;
               try {
                  xBorneMin = Integer.parseInt((String) fListValues.get(1));
               } catch (Exception e) {}
               try {
                  xBorneMax = Integer.parseInt((String) fListValues.get(2));
               } catch (Exception e) {}
               fCurrentRequest.hRestrictAlphaBorneInt(fCurrentIndex, (String) fListValues.get(0), xBorneMin, xBorneMax);
            } else {
               // Restriction sur plusieurs valeurs avec bornes
               int xNbVal = fListValues.size() / 3;
               String[] xVals = new String[xNbVal];
               int[] xBornesMin = new int[xNbVal];
               int[] xBornesMax = new int[xNbVal];
               for (int xCpt = 0, xPos = 0; xCpt < xNbVal; xCpt++, xPos += 3) {
                  int xBorneMin = Integer.MIN_VALUE;
                  int xBorneMax = Integer.MAX_VALUE;
                  try {
                     xBorneMin = Integer.parseInt((String) fListValues.get(xPos + 1));
                  } catch (Exception e) {}
                  try {
                     xBorneMax = Integer.parseInt((String) fListValues.get(xPos + 2));
                  } catch (Exception e) {}
                  xVals[xCpt] = (String) fListValues.get(xPos);
                  xBornesMin[xCpt] = xBorneMin;
                  xBornesMax[xCpt] = xBorneMax;
               }
               fCurrentRequest.hRestrictAlphaBorneInt(fCurrentIndex, xVals, xBornesMin, xBornesMax);
            }
         }
         // Cleared so that a later "val" outside any index is rejected in startElement.
         fCurrentIndex = null;
      } else if (TAG_OU.equals(pLocalName) || TAG_SAUF.equals(pLocalName) || TAG_LIENDE.equals(pLocalName) || TAG_LIENVERS.equals(pLocalName)) {
         // Restores the enclosing request that the matching startElement pushed; every one of
         // these four elements pushes exactly once, which keeps the stack balanced.
         fCurrentRequest = (IWRequest) fStackRequest.remove(fStackRequest.size() - 1);
      }
   }

   @SuppressWarnings("unchecked")
   public IWRequest hGetRequestResult() {
      return fCurrentRequest;
   }

   /**
    * Parse une requête
    * @param pRequete String of xml describing a request
    * @return New {@link IWRequest}
    */
   @SuppressWarnings("unchecked")
   public static final IWRequest hParseRequest(IWIndexeur pIndexeur, String pRequete) throws Exception {
      // The reader is borrowed from a shared pool and handed back in the finally block even when
      // parsing throws.
      XMLReader xParser = HPoolXmlReader.hGet().hGetXmlReader(false, false, false);
      HRequestSaxParser xParserRequest = new HRequestSaxParser();
      try {
         xParserRequest.hSetIndexeur(pIndexeur);
         xParser.setContentHandler(xParserRequest);
         xParser.parse(new InputSource(new StringReader(pRequete)));
      } finally {
         HPoolXmlReader.hGet().hFreeXmlReader(xParser);
      }
      return xParserRequest.hGetRequestResult();
   }

   /**
    * Parse une requête
    * @param pRequete xml describing a request
    * @return New {@link IWRequest}
    */
   @SuppressWarnings("unchecked")
   public static final IWRequest hParseRequest(IWIndexeur pIndexeur, Node pRequete) throws Exception {
      HRequestSaxParser xParserRequest = new HRequestSaxParser();
      xParserRequest.hSetIndexeur(pIndexeur);
      SAXResult xResult = new SAXResult(xParserRequest);
      Transformer xTransf = TransformerFactory.newInstance().newTransformer();
      xTransf.transform(new DOMSource(pRequete), xResult);
      return xParserRequest.hGetRequestResult();
   }

   public final void hSetIndexeur(IWIndexeur pIndexeur) {
      fIndexeur = pIndexeur;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws org.xml.sax.SAXException {
      try {
         // A root element resolves its "table" code to a table and makes a fresh request on it; an
         // "idligne" attribute narrows it to one row id.
         if (TAG_REQUETE.equals(pLocalName)) {
            String xCodeTable = pAttributes.getValue(TAG_XXX_ATT_TABLE);
            IWTable xTable = fIndexeur.hGetTable(xCodeTable);
            if (xTable == null) throw new SAXException("La table '" + xCodeTable + "' est inconnue.");
            fCurrentRequest = fIndexeur.hCreateRequest(xTable);

            String xNumLigne = pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
            if (xNumLigne != null) {
               fCurrentRequest.hRestrictId(xNumLigne);
            }
         } else if (TAG_INDEX.equals(pLocalName)) {
            String xCodeIndex = pAttributes.getValue(TAG_INDEX_ATT_CODE);
            // Index codes are looked up in the current request's table, so inside a link element
            // they refer to the linked table.
            fCurrentIndex = fCurrentRequest.hGetTable().hGetIndex(xCodeIndex);
            if (fCurrentIndex == null) throw new SAXException("L'index '" + xCodeIndex + "' n'existe pas dans la table '"
                  + fCurrentRequest.hGetTable().hGetCode() + "'.");
            if (fListValues != null) {
               fListValues.clear();
            } else {
               fListValues = new ArrayList();
            }
            // The index element's own attributes may already carry a first value, before any child
            // "val".
            xReadValues(pAttributes);
         } else if (TAG_VAL.equals(pLocalName)) {
            if (fCurrentIndex == null) throw new SAXException("Un élément 'val' est défini en dehors d'un élément 'index'.");
            xReadValues(pAttributes);
         } else if (TAG_OU.equals(pLocalName)) {
            // The union branch is attached to the current request before taking its place. The
            // restrictions inside "ou" therefore build the alternative, and endElement then
            // returns to the parent.
            if (fStackRequest == null) {
               fStackRequest = new ArrayList();
            }
            fStackRequest.add(fCurrentRequest);
            IWRequest xRequest = fIndexeur.hCreateRequest(fCurrentRequest.hGetTable());
            fCurrentRequest.hUnion(xRequest);
            fCurrentRequest = xRequest;

            String xNumLigne = pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
            if (xNumLigne != null) {
               fCurrentRequest.hRestrictId(xNumLigne);
            }

         } else if (TAG_SAUF.equals(pLocalName)) {
            if (fStackRequest == null) {
               fStackRequest = new ArrayList();
            }
            fStackRequest.add(fCurrentRequest);
            IWRequest xRequest = fIndexeur.hCreateRequest(fCurrentRequest.hGetTable());
            // Same pattern as "ou", but the sub-request is attached with hExclude.
            fCurrentRequest.hExclude(xRequest);
            fCurrentRequest = xRequest;

            String xNumLigne = pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
            if (xNumLigne != null) {
               fCurrentRequest.hRestrictId(xNumLigne);
            }

         } else if (TAG_LIENDE.equals(pLocalName)) {
            // get role
            String xRole = pAttributes.getValue(TAG_LIEN_ATT_ROLE);
            String xCodeTable = pAttributes.getValue(TAG_XXX_ATT_TABLE);

            // get table
            IWTable xTable = fIndexeur.hGetTable(xCodeTable);
            if (xTable == null) throw new SAXException("La table '" + xCodeTable + "' déclarée dans un lien est inconnue.");
            // For "liende" the role runs from the named table to the current table; "lienvers"
            // below looks it up in the opposite direction.
            IWRole xDefRole = fIndexeur.hGetRole(xTable, xRole, fCurrentRequest.hGetTable());
            if (xDefRole == null) throw new SAXException("Le role '" + xRole + "' de la table '" + xCodeTable + "' vers la table '"
                  + fCurrentRequest.hGetTable().hGetCode() + "' est inconnu.");
            if (fStackRequest == null) {
               fStackRequest = new ArrayList();
            }
            // Pushed even when no sub-request follows, so the pop in endElement just restores the
            // same request.
            fStackRequest.add(fCurrentRequest);

            String xNumLigne = pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
            if (xNumLigne != null) {
               // With a row id the link is restricted straight to that row, and the current
               // request stays as it was.
               fCurrentRequest.hRestrictTo(xNumLigne, xDefRole);
            } else {
               IWRequest xRequest = fIndexeur.hCreateRequest(xTable);
               fCurrentRequest.hRestrictTo(xRequest, xDefRole);
               // Without a row id, a request on the linked table becomes current, so nested index
               // elements restrict the linked rows.
               fCurrentRequest = xRequest;
            }
         } else if (TAG_LIENVERS.equals(pLocalName)) {
            // get role
            String xRole = pAttributes.getValue(TAG_LIEN_ATT_ROLE);
            String xCodeTable = pAttributes.getValue(TAG_XXX_ATT_TABLE);

            // get table
            IWTable xTable = fIndexeur.hGetTable(xCodeTable);
            if (xTable == null) throw new SAXException("La table '" + xCodeTable + "' déclarée dans un lien est inconnue.");
            IWRole xDefRole = fIndexeur.hGetRole(fCurrentRequest.hGetTable(), xRole, xTable);
            if (xDefRole == null) throw new SAXException("Le role '" + xRole + "' de la table '" + fCurrentRequest.hGetTable().hGetCode() + "'"
                  + " vers la table '" + xCodeTable + "' est inconnu.");
            if (fStackRequest == null) {
               fStackRequest = new ArrayList();
            }
            fStackRequest.add(fCurrentRequest);

            String xNumLigne = pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
            if (xNumLigne != null) {
               fCurrentRequest.hRestrictFrom(xDefRole, xNumLigne);
            } else {
               IWRequest xRequest = fIndexeur.hCreateRequest(xTable);
               fCurrentRequest.hRestrictFrom(xDefRole, xRequest);
               fCurrentRequest = xRequest;
            }
         }
      } catch (SAXException e) {
         // Parser errors raised above pass through unchanged; any other failure, such as an
         // "index" before "requete" leaving fCurrentRequest null, is wrapped below.
         throw (e);
      } catch (Exception e) {
         // Wraps the cause in a SAXException and passes it to HLogMgr.hAddMessage together with
         // the cause's message.
         throw (SAXException) HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e));
      }
   }

   /**
    * Adds the "cle" attribute to fListValues, plus "de" and "a" for bounded indexes; elements
    * without "cle" add nothing. Any other index type is rejected at this point, so endElement
    * never meets one.
    */
   protected void xReadValues(Attributes pAttributes) throws SAXException {
      String xType = fCurrentIndex.hGetType();
      if (xType.equals("alpha")) {
         String xCle = pAttributes.getValue(TAG_INDEX_ATT_CLE);
         if (xCle != null) fListValues.add(xCle);
      } else if (xType.equals("alphaborneint")) {
         String xCle = pAttributes.getValue(TAG_INDEX_ATT_CLE);
         if (xCle != null) {
            fListValues.add(xCle);
            fListValues.add(pAttributes.getValue(TAG_INDEX_ATT_DE));
            fListValues.add(pAttributes.getValue(TAG_INDEX_ATT_A));
         }
      } else throw new SAXException("Le type de donnée '" + xType + "' est inconnu dans cette méthode de parsing");
   }

}
