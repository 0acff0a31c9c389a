package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xalan.serialize.Serializer;
import com.velvevo.xsldom.xalan.serialize.SerializerFactory;
import com.velvevo.xsldom.xalan.stree.DocumentFragmentImpl;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xalan.stree.TextImpl;
import com.velvevo.xsldom.xalan.templates.OutputProperties;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Une classe utilitaire.<br/>
 * <p>
 * Elle offre divers outils pour la traduction d'une donnée en objet Node ou
 * bien pour l'écriture (dans un Writer) de son contenu sérialisé.<br />
 * <br />
 * <i>hGetNodeFromString</i> va traduire le contenu d'une donnée en un objet
 * Node. La traduction va dépendre du type mime. Si le type mime est text/xml,
 * un DocumentImpl sera construit à partir du contenu, si le type mime est
 * text/xml-fragment, un DocumentFragmentImpl sera construit à partir du
 * contenu. S'il s'agit d'un autre type, un objet Node de type
 * {@link com.velvevo.xsldom.xalan.stree.TextImpl} est construit simplement à
 * partir du contenu.<br />
 * <br />
 * <i>hGetStringFromNode</i> et <i>hWriteFromNode</i> sérialisent le Node de la
 * donnée en html, en texte ou en xml selon son type mime.
 * </p>
 */
public class HDonneeUtils {

   /**
    * Shared serializer settings, one set per output method. Each wraps the library defaults for
    * its method, so only overridden keys are stored locally. These instances are returned to every
    * caller, so any change made through them affects all later serializations.
    */
   protected final static Properties OUTPUTPROPS_XML, OUTPUTPROPS_HTML, OUTPUTPROPS_TEXT;
   static {
      OUTPUTPROPS_XML = new Properties(OutputProperties.getDefaultMethodProperties("xml"));
      OUTPUTPROPS_HTML = new Properties(OutputProperties.getDefaultMethodProperties("html"));
      OUTPUTPROPS_TEXT = new Properties(OutputProperties.getDefaultMethodProperties("text"));
      // Only XML output drops the declaration, so a serialized node can be embedded inside other
      // content without a prolog.
      OUTPUTPROPS_XML.setProperty("omit-xml-declaration", "yes");
   }

   /**
    * Retourne les {@link Properties} de sérialisation correspondant au nom de
    * méthode fourni en paramètre (xml, html ou text ; xml par défaut).
    */
   protected static Properties getDefaultMethodProperties(String method) {
      // A null method throws here. Any name other than "html" or "text" falls back to the XML
      // settings.
      if (method.equals("xml")) {
         return OUTPUTPROPS_XML;
      } else if (method.equals("html")) {
         return OUTPUTPROPS_HTML;
      } else if (method.equals("text")) {
         return OUTPUTPROPS_TEXT;
      } else {
         return OUTPUTPROPS_XML;
      }
   }

   private HDonneeUtils() {
   }

   /**
    * Cette méthode indique si la valeur n'est pas une valeur de décision booléen
    * "false" (0, false insensible à la casse) : retourne false uniquement dans ce cas.
    */
   static public final boolean hGetBooleanEvalFalse(String valeur) {
      // Returns false only for the exact value "0" or for "false" in any letter case. Null, empty
      // and everything else count as not false. For example "FaLsE" gives false, while "00", "no"
      // and " false" give true.
      if (valeur == null) return true;
      int len = valeur.length();
      if (len == 0) return true;
      if (len == 1) {
         char c = valeur.charAt(0);
         return (c != '0');
      } else if (len == 5) {
         char c = valeur.charAt(0);
         if (c != 'f' && c != 'F') return true;
         c = valeur.charAt(1);
         if (c != 'a' && c != 'A') return true;
         c = valeur.charAt(2);
         if (c != 'l' && c != 'L') return true;
         c = valeur.charAt(3);
         if (c != 's' && c != 'S') return true;
         c = valeur.charAt(4);
         if (c == 'e' || c == 'E') return false;
      }
      return true;
   }

   /**
    * Cette méthode indique si la valeur est une valeur de décision booléen
    * "true" (1, true, insensible à la casse).
    */
   static public final boolean hGetBooleanEvalTrue(String valeur) {
      // Returns true only for "1" or for "true" in any letter case. Surrounding whitespace is not
      // trimmed, so " true" gives false. Null and empty give false.
      if (valeur == null) return false;
      int len = valeur.length();
      if (len == 0) return false;
      if (len == 1) {
         char c = valeur.charAt(0);
         return (c == '1');
      } else if (len == 4) {
         char c = valeur.charAt(0);
         if (c != 't' && c != 'T') return false;
         c = valeur.charAt(1);
         if (c != 'r' && c != 'R') return false;
         c = valeur.charAt(2);
         if (c != 'u' && c != 'U') return false;
         c = valeur.charAt(3);
         if (c == 'e' || c == 'E') return true;
      }
      return false;
   }

   /**
    * Détermine si un niveau choisi dans une donnée ou un composant est un
    * niveau interactif (expression ou fonction javascript).
    */
   public static final boolean hIsLevelInteractif(String niveau) {
      // This compares references, not contents. It matches only when the argument is the same
      // interned instance as the literal, which is why the mime setters intern their values.
      return niveau == "text/javascript,expression" || niveau == "text/javascript,function";
   }

   /**
    * Crée un nouveau document XML.
    */
   public static final Document hCreateDoc() {
      // The new document is built with the same false flag used by the parsing helpers below.
      return new DocumentImpl(false);
   }

   /**
    * Retourne un objet Node construit à partir de la chaine de caractères
    * de la donnée, traitée en fonction du type mime.
    */
   public static final Node hGetNodeFromString(IData donnee, IHDialog pDialog, Object pContext, Object pEvtReq) throws Exception {
      String mime = donnee.getMime(pDialog, pContext, pEvtReq);
      // The mime is compared by reference, so only interned values select the XML or fragment
      // branch. Any other mime, including an equal but non-interned string, yields a plain text
      // node.
      if (mime == "text/xml") {
         return hGetDocumentFromString(donnee.getString(pDialog, pContext, pEvtReq));
      } else if (mime == "text/xml-fragment") {
         return hGetDocumentFragmentFromString(donnee.getString(pDialog, pContext, pEvtReq));
      } else {
         // The text node is created with no owner document.
         return new TextImpl(null, donnee.getString(pDialog, pContext, pEvtReq));
      }
   }

   /**
    * Retourne un objet Node construit à partir de la chaine de caractères
    * de la donnée, traitée en fonction du type mime.
    */
   public static final Node hGetNodeFromString(IComputedData donnee) throws Exception {
      String mime = donnee.getMime();
      if (mime == "text/xml") {
         return hGetDocumentFromString(donnee.getString());
      } else if (mime == "text/xml-fragment") {
         return hGetDocumentFragmentFromString(donnee.getString());
      } else {
         return new TextImpl(null, donnee.getString());
      }
   }

   /**
    * Retourne un objet de type {@link com.velvevo.xsldom.xalan.stree.TextImpl}
    * à partir d'une chaine de caractères.
    */
   public static final Node hGetNodeFromString(String valeur) throws Exception {
      return new TextImpl(null, valeur);
   }

   /**
    * Retourne le noeud suivant de l'itérateur.
    */
   public static final Node hGetNodeFromNodeIterator(NodeIterator pInput, String pXsltName) throws Exception {
      // Returns null once the iterator is exhausted, as DOM iterators do.
      return pInput.nextNode();
   }

   /**
    * Retourne une représentation sous forme d'un string d'un objet Node.
    */
   public static final String hGetStringFromNode(IData donnee, IHDialog pDialog, Object pContext, Object pEvtReq) throws Exception {
      // The writer is borrowed from a pool and handed back in the finally block, even if
      // serialization fails. The content is copied out with substring(0) before the writer is
      // freed, because the pool may reuse its buffer.
      StringWriter buffer = HPoolBuffer.get().hGetStringWriter();
      String tBuffer = "";
      try {
         hWriteFromNode(donnee, pDialog, pContext, pEvtReq, buffer);
         tBuffer = buffer.getBuffer().substring(0);
      } finally {
         HPoolBuffer.get().hFreeStringWriter(buffer);
      }
      return tBuffer;
   }

   /**
    * Retourne une représentation sous forme d'un string d'un objet Node.
    */
   public static final String hGetStringFromNode(IComputedData pData) throws Exception {
      StringWriter buffer = HPoolBuffer.get().hGetStringWriter();
      String tBuffer = "";
      try {
         hWriteFromNode(pData, buffer);
         tBuffer = buffer.getBuffer().substring(0);
      } finally {
         HPoolBuffer.get().hFreeStringWriter(buffer);
      }
      return tBuffer;
   }

   /**
    * Retourne une représentation sous forme d'un string d'un objet Node.
    */
   public static final String hGetStringFromNode(Node pNode) throws Exception {
      // A null node gives an empty string. Any other node is always serialized as XML, whatever
      // its mime.
      if (pNode == null) return "";
      String tBuffer = "";
      StringWriter buffer = HPoolBuffer.get().hGetStringWriter();
      try {
         hWriteFromNode(pNode, "xml", buffer);
         tBuffer = buffer.getBuffer().substring(0);
      } finally {
         HPoolBuffer.get().hFreeStringWriter(buffer);
      }
      return tBuffer;
   }

   /**
    * Ecrit une représentation sous forme d'un stream d'un objet Node.
    */
   public static final void hWriteFromNode(IData donnee, IHDialog pDialog, Object pContext, Object pEvtReq, Writer pWriter) throws Exception {
      String mime = donnee.getMime(pDialog, pContext, pEvtReq);
      // The mime chooses the output method. HTML uses html, plain text and both JavaScript kinds
      // use text, and every other mime uses xml. Mimes are compared by reference.
      if (mime == "text/html") {
         hWriteFromNode(donnee.getNode(pDialog, pContext, pEvtReq), "html", pWriter);
      } else if (mime == "text/plain" || mime == "text/javascript,function" || mime == "text/javascript,expression") {
         hWriteFromNode(donnee.getNode(pDialog, pContext, pEvtReq), "text", pWriter);
      } else {
         hWriteFromNode(donnee.getNode(pDialog, pContext, pEvtReq), "xml", pWriter);
      }
   }

   /**
    * Ecrit une représentation sous forme d'un stream d'un objet Node.
    */
   public static final void hWriteFromNode(IComputedData pData, Writer pWriter) throws Exception {
      Node pNode = pData.getNode();
      // This variant writes nothing for a null node. The IData variant above passes the node on
      // without checking it.
      if (pNode == null) return;
      String mime = pData.getMime();
      if (mime == "text/html") {
         hWriteFromNode(pNode, "html", pWriter);
      } else if (mime == "text/plain" || mime == "text/javascript,function" || mime == "text/javascript,expression") {
         hWriteFromNode(pNode, "text", pWriter);
      } else {
         hWriteFromNode(pNode, "xml", pWriter);
      }
   }

   /**
    * Ecrit une représentation sous forme d'un stream d'un objet Node.
    */
   public static final void hWriteFromNode(Node pNode, String pMethod, Writer pWriter) throws Exception {
      // A new serializer is created on each call, while the properties object it uses is shared.
      Serializer ser = SerializerFactory.getSerializer(getDefaultMethodProperties(pMethod));
      ser.setWriter(pWriter);
      ser.asDOMSerializer().serialize(pNode);
   }

   /**
    * Retourne un objet DocumentFragmentImpl à partir d'une chaine de
    * caractères.
    * 
    * @param pString Le string du document xml à traduire
    * @return Un objet pour le document fragment
    */
   public static final DocumentFragment hGetDocumentFragmentFromString(String pString) throws Exception, SAXNotRecognizedException, SAXNotSupportedException, IOException, SAXException {

      // The document is pre-sized from the source length. A null string throws before any parsing
      // starts.
      DocumentImpl doc = new DocumentImpl(false, pString.length());
      DocumentFragmentImpl df = (DocumentFragmentImpl) doc.createDocumentFragment();
      // The pooled reader is returned in the finally block, so it goes back to the pool even when
      // parsing throws.
      XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try {
         // The builder appends the parsed nodes into the fragment, not into the document itself.
         // This lets content with several top-level nodes parse.
         StreeDOMBuilder contentHandler = new StreeDOMBuilder(doc, df);
         reader.setContentHandler(contentHandler);
         // Registering the builder as lexical handler lets it receive comments and CDATA
         // boundaries as well as content events.
         reader.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);

         reader.parse(new InputSource(new StringReader(pString)));
      } finally {
         HPoolXmlReader.hGet().hFreeXmlReader(reader);
      }
      return df;
   }

   /**
    * Retourne un objet DocumentImpl à partir d'une chaine de
    * caractères.
    * 
    * @param pString Le string du document xml à traduire
    * @return Un objet pour le document
    */
   public static final Document hGetDocumentFromString(String pString) throws Exception, SAXNotRecognizedException, SAXNotSupportedException, IOException, SAXException {

      DocumentImpl doc = new DocumentImpl(false, pString.length());
      XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try {
         // Without a fragment, the parsed content must form a single well-formed document.
         StreeDOMBuilder contentHandler = new StreeDOMBuilder(doc);
         reader.setContentHandler(contentHandler);
         reader.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);

         reader.parse(new InputSource(new StringReader(pString)));
      } finally {
         HPoolXmlReader.hGet().hFreeXmlReader(reader);
      }
      return doc;
   }

}
