/*
 * Hands out Xerces SAX parsers configured from three flags. External general entities are always
 * disabled. Namespaces can be turned off, external DTD loading with its parameter entities can be
 * skipped, and validation can be turned on. Callers reach the shared instance through hGet, get a
 * parser from hGetXmlReader, and give it back through hFreeXmlReader, which keeps nothing.
 * XXmlReader is a parser whose features and properties lock once it carries a pool index.
 */
package com.velvevo.s.fw.util.xml;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.XNIException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Fournit des parsers XmlReader configurés.
 * 
 */
public class HPoolXmlReader {

  protected static final HPoolXmlReader sSingleton = new HPoolXmlReader();
  
  /**
   * Once fIdxPool is 0 or more, setFeature rejects every change and setProperty rejects everything
   * except the lexical-handler property. The parser's configuration is then fixed, while a lexical
   * handler can still be attached.
   */
  protected static class XXmlReader extends org.apache.xerces.parsers.SAXParser {
    /**
     * A value of -1 means the parser holds no pool slot and is still configurable.
     */
    protected int fIdxPool = -1;
    public XXmlReader() {
    }
    @Override
    public void setFeature(String featureId, boolean state) throws SAXNotRecognizedException, SAXNotSupportedException {
      if (fIdxPool >= 0) throw new SAXNotSupportedException("Impossible de modifier la feature  : "+featureId);
      super.setFeature(featureId, state);
    }
    @Override
    public void reset() throws XNIException {
      // The content and document handlers are dropped before the parent reset, so a parser used
      // again does not call the previous caller's handlers.
      fContentHandler = null; 
      fDocumentHandler = null; 
      super.reset();
    }
    @Override
    public void setProperty(String propertyId, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
      if (fIdxPool>=0 && !propertyId.equals("http://xml.org/sax/properties/lexical-handler")) throw new SAXNotSupportedException("Impossible de modifier la propriété  : "+propertyId);
      super.setProperty(propertyId, value);
    }
  }

  
  public static HPoolXmlReader hGet(){
    return sSingleton;
  }
  
  /** Récupère un nouveau parser XmlReader configuré selon les paramètres. */
  public final XMLReader hGetXmlReader(boolean pNameSpace, boolean pLoadExternalDtd, boolean pValidation) throws Exception {
    // Each call builds a new parser, so two callers never share one instance.
    SAXParser vXmlReader= new SAXParser();
    // Set regardless of the three flags.
    vXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    if (pNameSpace==false){
      vXmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
    }
    if (pLoadExternalDtd==false){
      // With pLoadExternalDtd false, neither the external DTD nor its grammar is read.
      vXmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      vXmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      vXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    // Validation is only ever switched on; when the flag is false the parser's default is left
    // unchanged.
    if (pValidation==true) {
      vXmlReader.setFeature("http://xml.org/sax/features/validation", true);
    }
    return vXmlReader;
  }
  
  /** Libère le parser XmlReader fourni (sans effet actuellement). */
  public final void hFreeXmlReader(XMLReader pXmlReader){
  }

}
