/*
 * Turns one cached item into SAX events, acting as an XMLReader that reads no text: parse walks
 * the XItemCache given to the constructor and calls the registered content handler directly. The
 * item element carries code, space, an optional signature, a status and, when a type id is set,
 * the type's code and space. One child element follows per field, chosen by the field's type tag,
 * and Xml and ListString values are parsed and replayed as markup. A content handler must be set
 * before parse, and features, properties, entity and DTD handlers are ignored.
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

  protected XItemCache fItemCache = null;

  /**
   * One attribute list with capacity 10 is reused for every element and reset before each new
   * element's attributes are added, so a handler must not keep it after startElement returns.
   */
  protected HXmlParserAttributes fXmlAttrs = new HXmlParserAttributes(10);

  protected ContentHandler fContentHandler = null;

  protected ErrorHandler fErrorHandler = null;

  public XItemCacheReader(XItemCache pItemCache) {
    super();
    this.fItemCache = pItemCache;
  }

  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return false;
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return null;
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  public void setEntityResolver(EntityResolver resolver) {
  }

  public EntityResolver getEntityResolver() {
    return null;
  }

  public void setDTDHandler(DTDHandler handler) {
  }

  public DTDHandler getDTDHandler() {
    return null;
  }

  public void setContentHandler(ContentHandler pHandler) {
    this.fContentHandler = pHandler;
  }

  public ContentHandler getContentHandler() {
    return this.fContentHandler;
  }

  public void setErrorHandler(ErrorHandler pHandler) {
    this.fErrorHandler = pHandler;
  }

  public ErrorHandler getErrorHandler() {
    return this.fErrorHandler;
  }

  /**
   * The input argument is not read, and every event comes from the cache. Any failure, including a
   * missing content handler or a field value of an unexpected class, is rethrown as one
   * SAXException carrying the cause.
   */
  public void parse(InputSource input) throws IOException, SAXException {
    try {
      this.fContentHandler.startDocument();
      boolean vIsNull = this.fItemCache.hIsNull();
      this.fXmlAttrs.hReset();
      this.fXmlAttrs.hAdd("", "cd", "cd", this.fItemCache.hGetCode());
      this.fXmlAttrs.hAdd("", "sp", "sp", this.fItemCache.hGetSpace());
      String vSign = this.fItemCache.hGetSignature();
      if (vSign != null) {
        this.fXmlAttrs.hAdd("", "sgn", "sgn", vSign);
      }
      this.fXmlAttrs.hAdd("", "status", "status", vIsNull ? "-1" : "1");
      // The type attributes appear only for a positive id whose type the workspace resolves;
      // otherwise they are left out without error.
      if (this.fItemCache.fIdSs > 0) {
        IHItemType vItemType = this.fItemCache.fWsp.hGetItemType(this.fItemCache.fIdSs);
        if (vItemType != null) {
          this.fXmlAttrs.hAdd("", "cdSs", "cdSs", vItemType.hGetCode());
          this.fXmlAttrs.hAdd("", "spSs", "spSs", vItemType.hGetSpace());
        }
      }
      this.fContentHandler.startElement("", "item", "item", this.fXmlAttrs);
      this.fXmlAttrs.hReset();
      // An item with no field array produces an empty item element.
      if (this.fItemCache.fAttrs != null) {
        int vLen = this.fItemCache.fAttrs.length;
        // Fields sit in a flat array with four slots each: type tag, namespace, name and value.
        // For example, the second field starts at index 4 and its value is at 7. A tag that
        // matches none of the branches writes nothing.
        for (int i = 0; i < vLen; i += 4) {
          this.fXmlAttrs.hReset();
          this.fXmlAttrs.hAdd("", "ns", "ns", this.fItemCache.xGetFieldAttr(i + 1));
          this.fXmlAttrs.hAdd("", "nm", "nm", this.fItemCache.xGetFieldAttr(i + 2));
          if (this.fItemCache.fAttrs[i] == "Link") {
            // For links the value slot holds an XLink object, not a string. Its pointed space and
            // code become attributes, and non-empty parameters become the text of a nested params
            // element.
            XItemCache.XLink vLink = (XItemCache.XLink) this.fItemCache.fAttrs[i + 3];
            this.fXmlAttrs.hAdd("", "spPtd", "spPtd", vLink.hGetSpaceItemRel());
            this.fXmlAttrs.hAdd("", "cdPtd", "cdPtd", vLink.hGetCodeItemRel());
            this.fContentHandler.startElement("", "attrLink", "attrLink", this.fXmlAttrs);
            // Reset after startElement so the nested params element opens with no attributes.
            this.fXmlAttrs.hReset();
            String vParams = vLink.hGetParamsRel();
            if (vParams != null && vParams.length() > 0) {
              this.fContentHandler.startElement("", "params", "params", this.fXmlAttrs);
              this.fContentHandler.characters(vParams.toCharArray(), 0, vParams.length());
              this.fContentHandler.endElement("", "params", "params");
            }
            this.fContentHandler.endElement("", "attrLink", "attrLink");
          } else if (this.fItemCache.fAttrs[i] == "Ref") {
            // Same layout as a link, with an XRef value and an attrRef element.
            XItemCache.XRef vLink = (XItemCache.XRef) this.fItemCache.fAttrs[i + 3];
            this.fXmlAttrs.hAdd("", "spPtd", "spPtd", vLink.hGetSpaceItemRel());
            this.fXmlAttrs.hAdd("", "cdPtd", "cdPtd", vLink.hGetCodeItemRel());
            this.fContentHandler.startElement("", "attrRef", "attrRef", this.fXmlAttrs);
            this.fXmlAttrs.hReset();
            String vParams = vLink.hGetParamsRel();
            if (vParams != null && vParams.length() > 0) {
              this.fContentHandler.startElement("", "params", "params", this.fXmlAttrs);
              this.fContentHandler.characters(vParams.toCharArray(), 0, vParams.length());
              this.fContentHandler.endElement("", "params", "params");
            }
            this.fContentHandler.endElement("", "attrRef", "attrRef");
          } else if (this.fItemCache.fAttrs[i] == "String") {
            this.fContentHandler.startElement("", "attrStr", "attrStr", this.fXmlAttrs);
            // The value is read as a string and written as text; a null value fails on toCharArray
            // and aborts the whole item.
            String vVal = this.fItemCache.xGetFieldAttr(i + 3);
            this.fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            this.fContentHandler.endElement("", "attrStr", "attrStr");
          } else if (this.fItemCache.fAttrs[i] == "Text") {
            this.fContentHandler.startElement("", "attrTxt", "attrTxt", this.fXmlAttrs);
            String vVal = this.fItemCache.xGetFieldAttr(i + 3);
            this.fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            this.fContentHandler.endElement("", "attrTxt", "attrTxt");
          } else if (this.fItemCache.fAttrs[i] == "Date") {
            this.fContentHandler.startElement("", "attrDate", "attrDate", this.fXmlAttrs);
            String vVal = this.fItemCache.xGetFieldAttr(i + 3);
            this.fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            this.fContentHandler.endElement("", "attrDate", "attrDate");
          } else if (this.fItemCache.fAttrs[i] == "Number") {
            this.fContentHandler.startElement("", "attrNum", "attrNum", this.fXmlAttrs);
            String vVal = this.fItemCache.xGetFieldAttr(i + 3);
            this.fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            this.fContentHandler.endElement("", "attrNum", "attrNum");
          } else if (this.fItemCache.fAttrs[i] == "Xml" || this.fItemCache.fAttrs[i] == "ListString") {
            // Both hold markup, saved inside an attrXml or an attrLStr element.
            String vTag = this.fItemCache.fAttrs[i] == "Xml" ? "attrXml" : "attrLStr";
            this.fContentHandler.startElement("", vTag, vTag, this.fXmlAttrs);
            // Unlike the scalar fields, this value is not written as text: its markup becomes real
            // child elements of the attrXml or attrLStr element.
            xReplayMarkup(this.fItemCache.xGetFieldAttr(i + 3));
            this.fContentHandler.endElement("", vTag, vTag);
          }
        }
      }
      this.fContentHandler.endElement("", "item", "item");
      this.fContentHandler.endDocument();
    } catch (Exception e) {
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
    // A pooled reader is borrowed and returned in the finally block, even when parsing fails.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      XMLFilterImpl vFilter = new XMLFilterImpl() {
        int fDepth = 0;

        // Document-level events are swallowed, so the outer handler sees only the document being
        // emitted for the item and keeps its own locator.
        public void setDocumentLocator(Locator pLocator) {
        }

        public void startDocument() {
        }

        public void endDocument() {
        }

        // For the value a<b/>c, the wrapper v moves depth from 0 to 1 and is dropped, and b moves
        // it from 1 to 2 and is passed. The end of b moves it from 2 to 1 and is passed, and the
        // end of v returns it to 0 and is dropped. The text a and c passes unchanged.
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws SAXException {
          if (fDepth++ > 0) {
            super.startElement(pUri, pLocalName, pQName, pAttrs);
          }
        }

        public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
          if (--fDepth > 0) {
            super.endElement(pUri, pLocalName, pQName);
          }
        }
      };
      vFilter.setContentHandler(this.fContentHandler);
      vReader.setContentHandler(vFilter);
      // A value that is not well-formed once wrapped fails here, and a null value fails on concat;
      // either aborts the item.
      vReader.parse(new InputSource(new StringReader("<v>".concat(pValue).concat("</v>"))));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  public void parse(String systemId) throws IOException, SAXException {
    // Only the item given to the constructor can be read, and reading by system id always throws.
    throw new SAXException("Non implémenté");
  }
}
