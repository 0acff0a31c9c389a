package com.velvevo.xsldom.xalan.stree;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The Xalan source tree builder (ApacheStreeDOMBuilder, relocated) that can also keep the namespace
 * declarations of the parsed document as xmlns attributes of the elements that declare them.
 */
public class StreeDOMBuilder extends ApacheStreeDOMBuilder {

  protected boolean fForceNsOnAttributes;

  /** Declarations received since the last start of element: prefix, uri, prefix, uri... */
  protected ArrayList<String> fPendingNs = new ArrayList<String>();

  public StreeDOMBuilder(Document pDoc) {
    super(pDoc);
  }

  public StreeDOMBuilder(Document pDoc, DocumentFragment pDocFrag) {
    super(pDoc, pDocFrag);
  }

  /**
   * If pForce, each startPrefixMapping becomes an xmlns (or xmlns:prefix) attribute of the element
   * that follows, even when the parser does not report them as attributes.
   */
  public void forceNsOnAttributes(boolean pForce) {
    fForceNsOnAttributes = pForce;
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    super.startPrefixMapping(pPrefix, pUri);
    if (fForceNsOnAttributes) {
      // A null prefix is stored as "", the default namespace. Entries go in as prefix and uri
      // pairs, so the list always has an even size.
      fPendingNs.add(pPrefix == null ? "" : pPrefix);
      fPendingNs.add(pUri);
    }
  }

  /**
   * Piccolo 1.0.3 reports an empty run of characters after each end of element: it makes no text
   * node, which would count among the children of the parent.
   */
  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (pLength > 0) super.characters(pCh, pStart, pLength);
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    // Mappings go to the first element that starts after them, which is the element that declares
    // them.
    if (!fPendingNs.isEmpty()) {
      // The attributes are copied, so the parser's own object is left as it is.
      AttributesImpl vAtts = new AttributesImpl(pAtts);
      for (int i = 0; i < fPendingNs.size(); i += 2) {
        String vPrefix = fPendingNs.get(i);
        // Prefix "x" gives the qualified name "xmlns:x", and the empty prefix gives "xmlns".
        String vQName = vPrefix.length() == 0 ? "xmlns" : "xmlns:" + vPrefix;
        // A parser that reports the declarations as attributes (namespace-prefixes) gave it already.
        if (vAtts.getIndex(vQName) < 0) vAtts.addAttribute("", vPrefix.length() == 0 ? "xmlns" : vPrefix, vQName, "CDATA", fPendingNs.get(i + 1));
      }
      // The list is cleared once used, so each element receives only its own declarations.
      fPendingNs.clear();
      pAtts = vAtts;
    }
    super.startElement(pUri, pLocalName, pQName, pAtts);
  }
}
