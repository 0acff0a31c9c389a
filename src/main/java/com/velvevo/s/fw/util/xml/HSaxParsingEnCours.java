/*
 * Records an XMLReader that is in the middle of parsing, and optionally the last start element it
 * reported, so that parsing can later be passed to an HExtraitSaxHandler. The fields are plain
 * values set by constructors and setters; only hForward acts on them.
 */
package com.velvevo.s.fw.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public class HSaxParsingEnCours {

  private XMLReader fXmlReader = null;
  private String fLastStartElementUri = null;
  private String fLastStartElementLocalName = null;
  private String fLastStartElementQName = null;
  private Attributes fLastStartElementAttributes = null;

  /*----------------------------------------------------------------*/
  public HSaxParsingEnCours() {
    super();
  }

  /*----------------------------------------------------------------*/
  public HSaxParsingEnCours(XMLReader aXmlReader) {
    super();
    fXmlReader = aXmlReader;
  }

  /*----------------------------------------------------------------*/
  public HSaxParsingEnCours(XMLReader aXmlReader, String uri, String localName, String qName, Attributes atts) {
    super();
    fXmlReader = aXmlReader;
    fLastStartElementUri = uri;
    fLastStartElementLocalName = localName;
    fLastStartElementQName = qName;
    fLastStartElementAttributes = atts;
  }

  /*----------------------------------------------------------------*/
  public void hForward(HExtraitSaxHandler h) throws Exception {
    // Only the local name decides whether a start element was recorded; when it is null, the
    // handler is attached with false and receives no element event.
    if (fLastStartElementLocalName == null) h.hSetXmlReader(fXmlReader, false);
    else {
      // Otherwise the handler is attached with true first, so it is bound to the reader before the
      // stored start element is replayed to it.
      h.hSetXmlReader(fXmlReader, true);
      h.startElement(fLastStartElementUri, fLastStartElementLocalName, fLastStartElementQName, fLastStartElementAttributes);
    }
  }

  /*----------------------------------------------------------------*/

  public Attributes hGetLastStartElementAttributes() {
    return fLastStartElementAttributes;
  }

  public String hGetLastStartElementLocalName() {
    return fLastStartElementLocalName;
  }

  public String hGetLastStartElementQName() {
    return fLastStartElementQName;
  }

  public String hGetLastStartElementUri() {
    return fLastStartElementUri;
  }

  public XMLReader hGetXmlReader() {
    return fXmlReader;
  }

  /*----------------------------------------------------------------*/


  public void hSetLastStartElementAttributes(Attributes aLastStartElementAttributes) {
    fLastStartElementAttributes = aLastStartElementAttributes;
  }

  public void hSetLastStartElementLocalName(String aLastStartElementLocalName) {
    fLastStartElementLocalName = aLastStartElementLocalName;
  }

  public void hSetLastStartElementQName(String aLastStartElementQName) {
    fLastStartElementQName = aLastStartElementQName;
  }

  public void hSetLastStartElementUri(String aLastStartElementUri) {
    fLastStartElementUri = aLastStartElementUri;
  }

  public void hSetXmlReader(XMLReader aXmlReader) {
    fXmlReader = aXmlReader;
  }
}
