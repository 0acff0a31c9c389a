/*
 * Checks that parseNsDecl reads ';'-separated prefix:namespace pairs into the resolver. The
 * resolver then maps the prefixes of XPath expressions run by Xalan's XPathAPI over a
 * namespace-aware DOM.
 */
package com.velvevo.s.fw.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The namespace declarations of the identification and migration tasks (xPathNs, "prefix:ns;..."),
 * used by the DTM XPath of Xalan 2.5.
 */
class HPrefixResolverStaticTest {

  @Test
  void nsDeclarationsResolvePrefixedPaths() throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness the DOM elements would carry no namespace URIs for the prefixes
    // to match.
    vFactory.setNamespaceAware(true);
    Document vDoc = vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(
      "<r xmlns='urn:sc:x'><m xmlns='http://a/b:c'>v</m><m/></r>")));

    HPrefixResolverStatic vResolver = new HPrefixResolverStatic();
    vResolver.parseNsDecl("sc:urn:sc:x; ab : http://a/b:c ;bad;:nope");
    assertEquals("v", XPathAPI.eval(vDoc, "/sc:r/ab:m", vResolver).str());
    assertEquals(1, XPathAPI.eval(vDoc, "count(/sc:r/sc:m)", vResolver).num());

    // '#default' sets the namespace of the empty prefix.
    vResolver.parseNsDecl("#default:urn:sc:x");
    assertEquals("urn:sc:x", vResolver.getNamespaceForPrefix(""));
  }
}
