package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.xsldom.xalan.serialize.Serializer;
import com.velvevo.xsldom.xalan.serialize.SerializerFactory;
import com.velvevo.xsldom.xalan.stree.DocumentFragmentImpl;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xalan.stree.TextImpl;
import com.velvevo.xsldom.xalan.templates.OutputProperties;

import eu.velvevo.fw.pools.PoolBuffers;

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
 * Static helpers that turn data values into DOM nodes or strings and back. The class cannot be
 * instantiated.
 */
public class HDonneeUtils {


  /** Propriétés de sérialisation par méthode de sortie ; la sortie xml omet la déclaration xml. */
  protected static final Properties OUTPUTPROPS_XML = new Properties(OutputProperties.getDefaultMethodProperties("xml"));
  /**
   * The html and text properties keep the method defaults. Only the xml set is changed, in the
   * static block below.
   */
  protected static final Properties OUTPUTPROPS_HTML = new Properties(OutputProperties.getDefaultMethodProperties("html"));
  protected static final Properties OUTPUTPROPS_TEXT = new Properties(OutputProperties.getDefaultMethodProperties("text"));
  static {
    OUTPUTPROPS_XML.setProperty("omit-xml-declaration", "yes");
  }

  /**
   * Maps an output method name to its shared properties, and any unknown name falls back to xml.
   * The name must not be null. The returned objects are shared, so callers must not modify them.
   */
  protected static Properties getDefaultMethodProperties(String method) {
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

  /** Evaluation "tolérante" de la valeur string en boolean : faux uniquement pour "0" ou "false", vrai sinon (y compris si vide ou null) */
  public static final boolean hGetBooleanEvalFalse(String pvValeur) {
    // Only lengths 1 and 5 can give false: "0", "false", "FALSE" or "fAlSe" give false, while
    // "00", "no" or " false" give true.
    if (pvValeur == null)
      return true;
    int taille = pvValeur.length();
    if (taille == 0) {
      return true;
    } else if (taille == 1) {
      char premierCar = pvValeur.charAt(0);
      return premierCar != '0';
    } else if (taille == 5) {
      char carTrue = pvValeur.charAt(0);
      if (!(carTrue == 'f' || carTrue == 'F')) {
        return true;
      }
      carTrue = pvValeur.charAt(1);
      if (!(carTrue == 'a' || carTrue == 'A')) {
        return true;
      }
      carTrue = pvValeur.charAt(2);
      if (!(carTrue == 'l' || carTrue == 'L')) {
        return true;
      }
      carTrue = pvValeur.charAt(3);
      if (!(carTrue == 's' || carTrue == 'S')) {
        return true;
      }
      carTrue = pvValeur.charAt(4);
      if (carTrue == 'e' || carTrue == 'E') {
        return false;
      }
    }
    return true;
  }


  /** Evaluation "tolérante" de la valeur string en boolean : vrai uniquement pour "1" ou "true", faux sinon */
  public static final boolean hGetBooleanEvalTrue(String pvValeur) {
    int taille;
    // Only lengths 1 and 4 can give true: "1", "true" or "tRuE" give true, while "yes", "01" or "
    // true" give false.
    if (pvValeur == null)
      return false;
    taille = pvValeur.length();
    if (taille == 0) {
      return false;
    } else if (taille == 1) {
      char premierCar = pvValeur.charAt(0);
      return premierCar == '1';
    } else if (taille == 4) {
      char carTrue = pvValeur.charAt(0);
      if (!(carTrue == 't' || carTrue == 'T')) {
        return false;
      }
      carTrue = pvValeur.charAt(1);
      if (!(carTrue == 'r' || carTrue == 'R')) {
        return false;
      }
      carTrue = pvValeur.charAt(2);
      if (!(carTrue == 'u' || carTrue == 'U')) {
        return false;
      }
      carTrue = pvValeur.charAt(3);
      if (carTrue == 'e' || carTrue == 'E') {
        return true;
      }
    }
    return false;
  }

  /** Indique si le mimetype correspond à un niveau interactif */
  public static final boolean hIsLevelInteractif(String pvMime) {
    // Mimes are compared by reference, so only interned strings match, such as literals or values
    // set through hSetMime or wSetMime.
    return (pvMime == "text/javascript,expression" || pvMime == "text/javascript,function");
  }

  public static final Document hCreateDoc() {
    return new DocumentImpl(false);
  }

  /** Transforme les données en Document ou en fragment DOM ou en text Node  */
  public static final Node hGetNodeFromString(IData pvComp, IHDialog pvDialog, Object pvContext, Object pvThis) throws Exception {
    String mime = pvComp.getMime(pvDialog, pvContext, pvThis);
    // The mime is matched by reference, which relies on getMime returning interned values. Any
    // other mime, null included, gives a text node holding the raw string.
    if (mime == "text/xml") {
      return hGetDocumentFromString(pvComp.getString(pvDialog, pvContext, pvThis));
    } else if (mime == "text/xml-fragment") {
      return hGetDocumentFragmentFromString(pvComp.getString(pvDialog, pvContext, pvThis));
    } else {
      return new TextImpl(null, pvComp.getString(pvDialog, pvContext, pvThis));
    }
  }

  /** Variante sur donnée compilée */
  public static final Node hGetNodeFromString(IComputedData pvComp) throws Exception {
    String mime = pvComp.getMime();
    if (mime == "text/xml") {
      return hGetDocumentFromString(pvComp.getString());
    } else if (mime == "text/xml-fragment") {
      return hGetDocumentFragmentFromString(pvComp.getString());
    } else {
      return new TextImpl(null, pvComp.getString());
    }
  }

  /** Variante sur string : renvoie un noeud texte */
  public static final Node hGetNodeFromString(String pvSrc) throws Exception  {
    return new TextImpl(null, pvSrc);
  }

  /** Renvoie le noeud suivant de l'iterator */
  public static final Node hGetNodeFromNodeIterator(NodeIterator pvNodeIterator, String pvMimeNode) throws Exception {
    // The mime argument is ignored. Returns null once the iterator has no more nodes.
    return pvNodeIterator.nextNode();
  }

  /** Sérialise le noeud de la donnée en chaîne, selon son mimetype. */
  public static final String hGetStringFromNode(IData pvComp, IHDialog pvDialog, Object pvContext, Object pvThis) throws Exception {
    //Utilisation d'un pooling de buffers
    StringWriter out = PoolBuffers.popStringWriter();
    String retour = "";
    try {
      hWriteFromNode(pvComp, pvDialog, pvContext, pvThis, out);
      // The content is copied before the finally block hands the writer back to the pool. The
      // writer must not be used after freeStringWriter.
      return out.getBuffer().substring(0);
    } finally {
      PoolBuffers.freeStringWriter(out);
    }
  }

  /**
   *  Variante sur les composants computes.
   */
  public static final String hGetStringFromNode(IComputedData pvComp) throws Exception {
    //Utilisation d'un pooling de buffers
    StringWriter out = PoolBuffers.popStringWriter();
    String retour = "";
    try {
      hWriteFromNode(pvComp, out);
      return out.getBuffer().substring(0);
    } finally {
      PoolBuffers.freeStringWriter(out);
    }
  }

  /** Variante sur les noeuds */
  public static final String hGetStringFromNode(Node pvNode) throws Exception  {
    // A null node serializes to an empty string.
    if (pvNode == null) {
      return "";
    } else {
      //Utilisation d'un pooling de buffers
      StringWriter out = PoolBuffers.popStringWriter();
      String retour = "";
      try {
        hWriteFromNode(pvNode, "xml", out);
        return out.getBuffer().substring(0);
      } finally {
        PoolBuffers.freeStringWriter(out);
      }
    }
  }
  /**
   * Sérialise le noeud de la donnée selon son mimetype.
   * @param pvOut le writer dans lequel le contenu de la donnée sera serialisé
   */
  public static final void hWriteFromNode(IData pvComp, IHDialog pvDialog, Object pvContext, Object pvThis, Writer pvOut) throws Exception {
    String mime = pvComp.getMime(pvDialog, pvContext, pvThis);
    // Only text/html uses the html method. Plain text and both javascript mimes use the text
    // method, and every other mime, unknown ones included, is written as xml without a
    // declaration.
    if (mime == "text/html") {
      hWriteFromNode(pvComp.getNode(pvDialog, pvContext, pvThis), "html", pvOut);
    } else if (mime == "text/plain" || mime == "text/javascript,function" || mime == "text/javascript,expression") {
      hWriteFromNode(pvComp.getNode(pvDialog, pvContext, pvThis), "text", pvOut);
    } else {
      hWriteFromNode(pvComp.getNode(pvDialog, pvContext, pvThis), "xml", pvOut);
    }
  }

  /**
   * Idem mais sur donnée compilée. Ne fait rien si la donnée n'a pas de noeud.
   * 
   * @param pvOut le writer dans lequel le contenu de la donnée sera serialisé
   */
  public static final void hWriteFromNode(IComputedData pvComp, Writer pvOut) throws Exception {
    // Unlike the IData variant, a data value without a node writes nothing.
    Node node = pvComp.getNode();
    if (node == null)
      return;
    String mime = pvComp.getMime();
    if (mime == "text/html") {
      hWriteFromNode(node, "html", pvOut);
    } else if (mime == "text/plain" || mime == "text/javascript,function" || mime == "text/javascript,expression") {
      hWriteFromNode(node, "text", pvOut);
    } else {
      hWriteFromNode(node, "xml", pvOut);
    }
  }

  /**
   * Idem mais directement depuis le noeud, avec la méthode de sortie donnée (xml, html ou text).
   * 
   * @param pvOut le writer dans lequel le contenu du noeud sera serialisé
   */
  public static final void hWriteFromNode(Node pvNode, String pvOutputMethod, Writer pvOut) throws Exception {
    // A new serializer is built for each call and bound to the caller's writer. The writer is not
    // closed here.
    Serializer serializer = SerializerFactory.getSerializer(getDefaultMethodProperties(pvOutputMethod));
    serializer.setWriter(pvOut);
    serializer.asDOMSerializer().serialize(pvNode);
  }


  /** Parse la chaîne en fragment DOM */
  public static final DocumentFragment hGetDocumentFragmentFromString(String pvSrc) throws Exception, SAXNotRecognizedException, SAXNotSupportedException, IOException, SAXException  {
    // The source length is passed to the document as a sizing hint.
    DocumentImpl newdoc = new DocumentImpl(false, pvSrc.length());

    // The parsed nodes go into this fragment, which is owned by the new document, and not into the
    // document itself.
    DocumentFragmentImpl doc = (DocumentFragmentImpl) newdoc.createDocumentFragment();
    // The reader comes from a shared pool and must be returned in the finally block, even when
    // parsing fails.
    XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      StreeDOMBuilder parser2 = new StreeDOMBuilder(newdoc, doc);
      reader.setContentHandler(parser2);
      // The builder is also the lexical handler, so comments and CDATA sections reach the tree.
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", parser2);
      reader.parse(new InputSource(new StringReader(pvSrc)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(reader);
    }
    return doc;
  }

  /** Parse la chaîne en document DOM */
  public static final Document hGetDocumentFromString(String pvSrc) throws Exception, SAXNotRecognizedException, SAXNotSupportedException, IOException, SAXException  {
    DocumentImpl doc = new DocumentImpl(false, pvSrc.length());
    XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      StreeDOMBuilder parser2 = new StreeDOMBuilder(doc);
      reader.setContentHandler(parser2);
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", parser2);
      reader.parse(new InputSource(new StringReader(pvSrc)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(reader);
    }
    return doc;
  }



}
