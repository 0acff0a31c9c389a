package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Scans a document for the properties element matching type and code, then hands the SAX stream to
 * the handler registered for that type.
 */
public class XLookForProperties extends DefaultHandler {
  
  // ********************** fields **********************
  
  /** Type des properties */
  private String fType = null ;
  
  /** code des properties */
  private String fCode = null ;
  
  /** Niveau des properties */
  private int fLevel = 0 ;
  
  /** XMLReader pour la lecture du fichier xml */
  protected XMLReader fXMLReader = null ;
  
  /** Indique que les properties ont été trouvé */
  private boolean fFind = false ;
  
  // *********************** Constructeurs **********************
  
  public XLookForProperties(String pType , String pCode , int pLevel) {
    fType = pType ;
    fCode = pCode ;
    fLevel = pLevel ;
    fFind = false ;
  }
  
  // *********************** API SAX *******************************
  
  @Override
  public void endDocument() throws SAXException {
    // Fails the parse when no matching properties element was seen.
    if(!fFind) {
      throw new SAXException("Properties "+fCode+" with level "+fLevel+" is not found.");
    }
  }
  
  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    // A missing code or type attribute yields null, which never equals fCode or fType, so the
    // element is skipped.
    if(pLocalName.equals("properties")
      && fCode.equals(pAtts.getValue("code")) 
      && fType.equals(pAtts.getValue("type")) 
      && fLevel == Integer.parseInt(pAtts.getValue("level"))) {
      fFind = true ;
      Class lClass = HPropertiesLoaderXML.wGetSaxHandlerClass(fType) ;
      if(lClass == null) {
        HLogMgr.hPublishException("Properties Type "+fType+" is unknown.") ;
      } else {
        WPropertiesSaxHandler lSaxHandler = null ;
        try {
          lSaxHandler = (WPropertiesSaxHandler)lClass.newInstance();
          lSaxHandler.xSetXmlReader(fXMLReader) ;
          lSaxHandler.xSetParent(this) ;
        } catch (Exception e) {
          HLogMgr.hPublishException(e,"Exception occured during instantiation class '"+lClass.getName()+"'.") ;
        }
        // Later events go to the type handler. It is passed the same opening element so that it
        // sees the properties element itself.
        fXMLReader.setContentHandler(lSaxHandler);
        lSaxHandler.startElement(pUri, pLocalName, pQName, pAtts);
      }
    }
  }
  
  
  // *********************** Methodes package ****************************
  /**
   * Fixe le XMLReader pour la lecture du fichier xml.
   * @param pXMLReader   XMLReader pour la lecture du fichier xml.
   */
  public void xSetXmlReader(XMLReader pXMLReader) {
    // Must be called before parsing, since startElement uses it to switch content handlers.
    fXMLReader = pXMLReader ;
  }
}
