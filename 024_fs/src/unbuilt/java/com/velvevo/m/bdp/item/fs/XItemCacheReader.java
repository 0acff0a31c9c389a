/*
 * Turns one cached item into SAX events, so code that consumes an XMLReader with an InputSource
 * can read the item as if it were an XML document; the class serves as both, passed as reader and
 * as source. A caller sets a content handler, then calls parse, which emits an item element
 * carrying the item's identity and then one child element per cached attribute. The attribute list
 * and content handler are held in fields and reused across elements and calls. Features,
 * properties, entity resolution and DTD handling are not supported.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.itemtype.IHItemType;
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

public class XItemCacheReader extends InputSource implements XMLReader {

  /**
   * Read afresh on each parse, so parse may be called again to replay the same item.
   */
  protected XItemCache fItemCache = null;
  
  /**
   * One attribute list is reused for every element and is reset before each element's attributes
   * are built, so a handler that needs the attributes after startElement returns must copy them.
   */
  protected HXmlParserAttributes fXmlAttrs = new HXmlParserAttributes(10);
  
  protected ContentHandler fContentHandler = null;
  
  protected ErrorHandler fErrorHandler = null;
  
  public XItemCacheReader(XItemCache pItemCache){
    fItemCache = pItemCache;
  }
  
  
  @Override
  public ErrorHandler getErrorHandler() {
    return fErrorHandler;
  }

  @Override
  public void setErrorHandler(ErrorHandler errorHandler) {
    fErrorHandler = errorHandler;
  }

  /**
   * No feature is reported as set and the setters below store nothing, so a caller cannot change
   * how events are produced.
   */
  @Override
  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return false;
  }

  @Override
  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    
  }

  @Override
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return null;
  }

  @Override
  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    
  }

  /**
   * Entity and DTD handlers are dropped and never called, because no external markup is read.
   */
  @Override
  public void setEntityResolver(EntityResolver resolver) {
    
  }

  @Override
  public EntityResolver getEntityResolver() {
    return null;
  }

  @Override
  public void setDTDHandler(DTDHandler handler) {
    
  }

  @Override
  public DTDHandler getDTDHandler() {
    return null;
  }

  @Override
  public void setContentHandler(ContentHandler contentHandler) {
    fContentHandler = contentHandler;
  }

  @Override
  public ContentHandler getContentHandler() {
    return fContentHandler;
  }

  /**
   * The argument is ignored: events always come from the cached item, and setContentHandler must
   * have been called first.
   */
  @Override
  public void parse(InputSource input) throws IOException, SAXException {
    try{
      fContentHandler.startDocument();
      
      // Read before the attribute list is built so it can set the status attribute: -1 for a null
      // item, 1 otherwise.
      boolean lIsNull = fItemCache.hIsNull();
      
      fXmlAttrs.hReset();
      fXmlAttrs.hAdd("", "cd", "cd", fItemCache.hGetCode());
      fXmlAttrs.hAdd("", "sp", "sp", fItemCache.hGetSpace());
      String lSgn;
      if ((lSgn = fItemCache.hGetSignature()) != null){
        fXmlAttrs.hAdd("", "sgn", "sgn", lSgn);
      }
      fXmlAttrs.hAdd("", "status", "status", lIsNull ? "-1" : "1");
      // A positive id is looked up in the workspace; if no item type is found, cdSs and spSs are
      // left out rather than failing.
      if (fItemCache.fIdSs > 0){
        IHItemType lItemType;
        if ((lItemType = fItemCache.fWsp.hGetItemType(fItemCache.fIdSs)) != null){
          fXmlAttrs.hAdd("", "cdSs", "cdSs", lItemType.hGetCode());
          fXmlAttrs.hAdd("", "spSs", "spSs", lItemType.hGetSpace());
        }
      }
      // The item element stays open while every attribute is emitted, and is closed only after the
      // loop.
      fContentHandler.startElement("", "item", "item", fXmlAttrs);
      
      fXmlAttrs.hReset();
      if (fItemCache.fAttrs != null){
        // Each attribute takes 4 slots: type, namespace, name, content
        for (int i = 0, lMax = fItemCache.fAttrs.length; i < lMax; i += 4){
          fXmlAttrs.hReset();
          fXmlAttrs.hAdd("", "ns", "ns", fItemCache.xGetFieldAttr(i + 1));
          fXmlAttrs.hAdd("", "nm", "nm", fItemCache.xGetFieldAttr(i + 2));
          // The type tag in the first slot picks the element; a tag matching no branch emits
          // nothing for that attribute. For links and refs the fourth slot holds an object, not
          // text.
          if (fItemCache.fAttrs[i] == "Link"){
            XItemCache.XLink lRef = (XItemCache.XLink)fItemCache.fAttrs[i + 3];
            fXmlAttrs.hAdd("", "spPtd", "spPtd", lRef.hGetSpaceItemRel());
            fXmlAttrs.hAdd("", "cdPtd", "cdPtd", lRef.hGetCodeItemRel());
            fContentHandler.startElement("", "attrLink", "attrLink", fXmlAttrs);
            // Cleared so the params element and the attrLink close carry none of the link's
            // attributes.
            fXmlAttrs.hReset();
            String lParams = lRef.hGetParamsRel();
            // Params are written as a child text element only when present and non-empty;
            // otherwise attrLink has no content.
            if ((lParams != null) && (lParams.length() > 0)){
              fContentHandler.startElement("", "params", "params", fXmlAttrs);
              fContentHandler.characters(lParams.toCharArray(), 0, lParams.length());
              fContentHandler.endElement("", "params", "params");
            }
            fContentHandler.endElement("", "attrLink", "attrLink");
          } else if (fItemCache.fAttrs[i] == "Ref"){
            XItemCache.XRef lRef = (XItemCache.XRef)fItemCache.fAttrs[i + 3];
            fXmlAttrs.hAdd("", "spPtd", "spPtd", lRef.hGetSpaceItemRel());
            fXmlAttrs.hAdd("", "cdPtd", "cdPtd", lRef.hGetCodeItemRel());
            fContentHandler.startElement("", "attrRef", "attrRef", fXmlAttrs);
            // Same as for links: attributes are cleared so the params child has none.
            fXmlAttrs.hReset();
            String lParams = lRef.hGetParamsRel();
            if ((lParams != null) && (lParams.length() > 0)){
              fContentHandler.startElement("", "params", "params", fXmlAttrs);
              fContentHandler.characters(lParams.toCharArray(), 0, lParams.length());
              fContentHandler.endElement("", "params", "params");
            }
            fContentHandler.endElement("", "attrRef", "attrRef");
          } else if (fItemCache.fAttrs[i] == "String") {
            // String, Text, Date and Number values are passed as plain character data, so any
            // markup characters in them reach the handler as text, not elements.
            fContentHandler.startElement("", "attrStr", "attrStr", fXmlAttrs);
            String lStr = fItemCache.xGetFieldAttr(i + 3);
            fContentHandler.characters(lStr.toCharArray(), 0, lStr.length());
            fContentHandler.endElement("", "attrStr", "attrStr");
          } else if (fItemCache.fAttrs[i] == "Text") {
            fContentHandler.startElement("", "attrTxt", "attrTxt", fXmlAttrs);
            String lStr = fItemCache.xGetFieldAttr(i + 3);
            fContentHandler.characters(lStr.toCharArray(), 0, lStr.length());
            fContentHandler.endElement("", "attrTxt", "attrTxt");
          } else if (fItemCache.fAttrs[i] == "Date") {
            fContentHandler.startElement("", "attrDate", "attrDate", fXmlAttrs);
            String lStr = fItemCache.xGetFieldAttr(i + 3);
            fContentHandler.characters(lStr.toCharArray(), 0, lStr.length());
            fContentHandler.endElement("", "attrDate", "attrDate");
          } else if (fItemCache.fAttrs[i] == "Number") {
            fContentHandler.startElement("", "attrNum", "attrNum", fXmlAttrs);
            String lStr = fItemCache.xGetFieldAttr(i + 3);
            fContentHandler.characters(lStr.toCharArray(), 0, lStr.length());
            fContentHandler.endElement("", "attrNum", "attrNum");
          } else if (fItemCache.fAttrs[i] == "Xml") {
            fContentHandler.startElement("", "attrXml", "attrXml", fXmlAttrs);
            // Unlike the plain types, the value is parsed, so its elements appear as children of
            // attrXml.
            xReplayMarkup(fItemCache.xGetFieldAttr(i + 3));
            fContentHandler.endElement("", "attrXml", "attrXml");
          } else if (fItemCache.fAttrs[i] == "ListString") {
            fContentHandler.startElement("", "attrLStr", "attrLStr", fXmlAttrs);
            xReplayMarkup(fItemCache.xGetFieldAttr(i + 3));
            fContentHandler.endElement("", "attrLStr", "attrLStr");
          }
        }
      }
      fContentHandler.endElement("", "item", "item");
      fContentHandler.endDocument();
    } catch (Exception e){
      // Any failure, including a SAXException thrown by the handler, is wrapped in a new
      // SAXException that keeps the original as its cause.
      throw new SAXException("Echec au parsing de l'item en cache", e);
    }
  }

  /**
   * Xml and ListString values hold markup, as in the saved item: it is parsed and passed to the
   * content handler inside the element opened for the attribute. The value may hold several
   * elements and text, so it is parsed within a wrapping element that, like the document events,
   * is not passed on.
   */
  protected void xReplayMarkup(String pValue) throws Exception {
    // The reader is borrowed from a shared pool and must be given back, which the finally block
    // below does even when parsing fails.
    XMLReader lReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try{
      XMLFilterImpl lFilter = new XMLFilterImpl(){
        int fDepth = 0;
        // The locator is swallowed so the outer handler keeps its own locator and does not get one
        // for the inner string.
        @Override
        public void setDocumentLocator(Locator pLocator){
        }
        @Override
        public void startDocument(){
        }
        @Override
        public void endDocument(){
        }
        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws SAXException{
          // Depth counts open elements. For "<v><a/></v>": the wrapper start goes 0 to 1 and is
          // dropped, a goes 1 to 2 and is passed on, its end goes 2 to 1 and is passed on, the
          // wrapper end goes 1 to 0 and is dropped. Character events are not overridden, so they
          // pass through.
          if (fDepth++ > 0) super.startElement(pUri, pLocalName, pQName, pAttrs);
        }
        @Override
        public void endElement(String pUri, String pLocalName, String pQName) throws SAXException{
          if (--fDepth > 0) super.endElement(pUri, pLocalName, pQName);
        }
      };
      lFilter.setContentHandler(fContentHandler);
      lReader.setContentHandler(lFilter);
      // For a value "<a>x</a>tail" the parsed string is "<v><a>x</a>tail</v>", so several
      // top-level elements and loose text still form one well-formed document.
      lReader.parse(new InputSource(new StringReader("<v>".concat(pValue).concat("</v>"))));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(lReader);
    }
  }

  @Override
  public void parse(String systemId) throws IOException, SAXException {
    // Only the overload taking an InputSource produces events; this one always throws.
    throw new SAXException("Non impl\u00e9ment\u00e9");
  }

}
