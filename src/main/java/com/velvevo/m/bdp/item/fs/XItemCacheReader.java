/*
 * Turns one cached item into a stream of SAX events, so code that takes an XMLReader can read the
 * cache as if it were parsing XML. The class is its own InputSource, and parse ignores the source
 * it is given: it walks fItemCache and emits an item element, then one child element per stored
 * attribute, reusing the single fXmlAttrs buffer for every element. Xml and ListString values are
 * parsed again by xReplayMarkup and spliced into the same handler. A content handler must be set
 * before parse; features, properties, entity and DTD handlers are accepted and ignored.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XmlReader Simple de XItemCache qui permet de transmettre son contenu sous forme de SAX
 */
public class XItemCacheReader extends InputSource implements XMLReader{
  
  /**
   * Source of every event, read at parse time.
   */
  protected XItemCache fItemCache = null;
  
  /**
   * Shared attribute buffer, reset before each element is built, so a handler must copy attribute
   * values during startElement rather than keep the Attributes object.
   */
  protected HXmlParserAttributes fXmlAttrs = new HXmlParserAttributes(10);
  
  /**
   * parse uses this without a null check, so a missing handler surfaces as the SAXException thrown
   * by parse.
   */
  protected ContentHandler fContentHandler = null;
  
  protected ErrorHandler fErrorHandler = null;
  
  public XItemCacheReader(XItemCache pItemCache){
    fItemCache = pItemCache;
  }

  /**
   * No feature is recognised: every name reads as false without a SAXNotRecognizedException, and
   * setFeature and setProperty drop their values.
   */
  @Override
  public boolean getFeature(String pName) throws SAXNotRecognizedException, SAXNotSupportedException{
    //On reconnait aucune fonctionnalité;
    return false;
  }

  @Override
  public void setFeature(String pName, boolean pValue) throws SAXNotRecognizedException, SAXNotSupportedException{
  }

  @Override
  public Object getProperty(String pName) throws SAXNotRecognizedException, SAXNotSupportedException{
    return null;
  }

  @Override
  public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException{
  }

  @Override
  public void setEntityResolver(EntityResolver pResolver){
  }

  @Override
  public EntityResolver getEntityResolver(){
    return null;
  }

  @Override
  public void setDTDHandler(DTDHandler pHandler){
  }

  @Override
  public DTDHandler getDTDHandler(){
    return null;
  }

  @Override
  public void setContentHandler(ContentHandler pHandler){
    fContentHandler = pHandler;
  }

  @Override
  public ContentHandler getContentHandler(){
    return fContentHandler;
  }

  @Override
  public void setErrorHandler(ErrorHandler pHandler){
    fErrorHandler = pHandler;
  }

  @Override
  public ErrorHandler getErrorHandler(){
    return fErrorHandler;
  }

  /**
   * The argument is not read, since the events come from fItemCache alone; any exception,
   * including a SAXException from the handler, is rethrown wrapped in a new SAXException.
   */
  @Override
  public void parse(InputSource pInput) throws IOException, SAXException{
    try{
      fContentHandler.startDocument();
      boolean isNil = fItemCache.hIsNull();
      
      // item
      fXmlAttrs.hReset();
      fXmlAttrs.hAdd("", "uri", "uri", fItemCache.getUri());
      String sgn = fItemCache.hGetSignature();
      if (sgn != null) fXmlAttrs.hAdd("", "sgn", "sgn", sgn);
      // A null item gets status -1 and any other item gets 1; its attributes are still emitted
      // below.
      fXmlAttrs.hAdd("", "status", "status", (isNil?"-1":"1"));
      if(fItemCache.fItemType != null) fXmlAttrs.hAdd("", "uriSs", "uriSs", fItemCache.fItemType.getUri());
      fContentHandler.startElement("", "item", "item", fXmlAttrs);
      
      // content
      fXmlAttrs.hReset();
      if(fItemCache.fAttrs != null){
        // fAttrs is a flat array read in groups of four: the kind tag at i, then the namespace,
        // name and value at i+1 to i+3. For example, a length of 8 holds two attributes, read at
        // i=0 and i=4.
        for(int i=0, len=fItemCache.fAttrs.length; i<len; i += 4){
          // Cleared for each attribute so that the ns and nm of one attribute never carry over to
          // the next.
          fXmlAttrs.hReset();
          fXmlAttrs.hAdd("", "ns", "ns", fItemCache.xGetFieldAttr(i+1));
          fXmlAttrs.hAdd("", "nm", "nm", fItemCache.xGetFieldAttr(i+2));

          // Link and Ref values are objects rather than strings, so their target URI becomes an
          // attribute and their parameters, when non-empty, a nested params element.
          if(fItemCache.fAttrs[i] == "Link"){
            XItemCache.XLink link = (XItemCache.XLink)fItemCache.fAttrs[i+3];
            fXmlAttrs.hAdd("", "refUri", "refUri", link.getRefUriPtd());
            fContentHandler.startElement("", "attrLink", "attrLink", fXmlAttrs);
            // Emptied after startElement so the nested params element carries no attributes.
            fXmlAttrs.hReset();
            String params = link.hGetParamsRel();
            if(params != null && params.length()>0){
              fContentHandler.startElement("", "params", "params", fXmlAttrs);
              fContentHandler.characters(params.toCharArray(), 0, params.length());
              fContentHandler.endElement("", "params", "params");
            }
            fContentHandler.endElement("", "attrLink", "attrLink");
          }else if(fItemCache.fAttrs[i] == "Ref"){
            XItemCache.XRef ref = (XItemCache.XRef)fItemCache.fAttrs[i+3];
            fXmlAttrs.hAdd("", "refUri", "refUri", ref.getRefUriPtd());
            fContentHandler.startElement("", "attrRef", "attrRef", fXmlAttrs);
            fXmlAttrs.hReset();
            String params = ref.hGetParamsRel();
            if(params != null && params.length()>0){
              fContentHandler.startElement("", "params", "params", fXmlAttrs);
              fContentHandler.characters(params.toCharArray(), 0, params.length());
              fContentHandler.endElement("", "params", "params");
            }
            fContentHandler.endElement("", "attrRef", "attrRef");
          }else if(fItemCache.fAttrs[i] == "String"){
            // String, Text, Date and Number differ only in element name: the value goes out as
            // character data.
            fContentHandler.startElement("", "attrStr", "attrStr", fXmlAttrs);
            String value = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(value.toCharArray(), 0, value.length());
            fContentHandler.endElement("", "attrStr", "attrStr");
          }else if(fItemCache.fAttrs[i] == "Text"){
            fContentHandler.startElement("", "attrTxt", "attrTxt", fXmlAttrs);
            String value = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(value.toCharArray(), 0, value.length());
            fContentHandler.endElement("", "attrTxt", "attrTxt");
          }else if(fItemCache.fAttrs[i] == "Date"){
            fContentHandler.startElement("", "attrDate", "attrDate", fXmlAttrs);
            String value = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(value.toCharArray(), 0, value.length());
            fContentHandler.endElement("", "attrDate", "attrDate");
          }else if(fItemCache.fAttrs[i] == "Number"){
            fContentHandler.startElement("", "attrNum", "attrNum", fXmlAttrs);
            String value = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(value.toCharArray(), 0, value.length());
            fContentHandler.endElement("", "attrNum", "attrNum");
          }else if(fItemCache.fAttrs[i] == "Xml"){
            fContentHandler.startElement("", "attrXml", "attrXml", fXmlAttrs);
            xReplayMarkup(fItemCache.xGetFieldAttr(i+3));
            fContentHandler.endElement("", "attrXml", "attrXml");
          }else if(fItemCache.fAttrs[i] == "ListString"){
            fContentHandler.startElement("", "attrLStr", "attrLStr", fXmlAttrs);
            xReplayMarkup(fItemCache.xGetFieldAttr(i+3));
            fContentHandler.endElement("", "attrLStr", "attrLStr");
          }
        }
      }
      // A group whose kind tag matches no branch above produces no output.
      fContentHandler.endElement("", "item", "item");
      fContentHandler.endDocument();
    }catch(Exception e){
      throw new SAXException("Echec au parsing de l'item en cache", e);
    }
  }

  /**
   * Xml and ListString values hold markup, as in the saved item: it is parsed and passed to the
   * content handler inside the element opened for the attribute. The value may hold several
   * elements and text, so it is parsed within a wrapping element that, like the document events,
   * is not passed on.
   */
  protected void xReplayMarkup(String pValue) throws Exception{
    // Borrowed from a shared pool and returned in the finally block, so the reader goes back even
    // when the value fails to parse.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try{
      XMLFilterImpl vFilter = new XMLFilterImpl(){
        // Counts open elements so that the wrapping v element is dropped. For a value holding one
        // element a with text x: start v (0 to 1) is dropped, start a (1 to 2) is passed on, end a
        // (2 to 1) is passed on, and end v (1 to 0) is dropped.
        int fDepth = 0;
        @Override
        public void setDocumentLocator(Locator pLocator){
        }
        // Dropped because the outer document is already open and must see one start and one end
        // only.
        @Override
        public void startDocument(){
        }
        @Override
        public void endDocument(){
        }
        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws SAXException{
          if(fDepth++ > 0) super.startElement(pUri, pLocalName, pQName, pAttrs);
        }
        @Override
        public void endElement(String pUri, String pLocalName, String pQName) throws SAXException{
          if(--fDepth > 0) super.endElement(pUri, pLocalName, pQName);
        }
      };
      // Events the filter does not override, such as characters, go straight to the same handler,
      // so text outside any child element is kept.
      vFilter.setContentHandler(fContentHandler);
      vReader.setContentHandler(vFilter);
      // Wrapping lets a value with several top-level elements or bare text parse as one document;
      // the value is joined as is, so apart from the missing root it must be well-formed markup.
      vReader.parse(new InputSource(new StringReader("<v>".concat(pValue).concat("</v>"))));
    }finally{
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  @Override
  public void parse(String pSystemId) throws IOException, SAXException{
    // Only parse(InputSource) is supported, and reading by system id always fails.
    throw new SAXException("Non implémenté");
  }
  
  

}
