/*
 * Evaluates the chain model's own XPath functions on two engines. The DOM engine of
 * com.velvevo.xsldom gets them through FunctionTable.installFunction, and the DTM engine used by
 * Xalan's XPathAPI gets them through ZXPath.hInstallFunction. Each test installs the functions it
 * names before building any expression that calls them. It then builds the document, either as an
 * stree DocumentImpl filled by a SAX parser or as a standard DOM, and compares the string or
 * number each expression gives.
 */
package com.velvevo.m.co.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xpath.XPathAPI;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The chain model's own XPath functions, installed in the function tables as
 * HInstallXPathFunctionDom / HInstallXPathFunctionDtm install them, run by the real engines on a
 * small document.
 */
class ZXPathFunctionsTest {

  /**
   * The attribute values parse to "a<b" and "c & d"; the third i has no v attribute, and t holds
   * an apostrophe and two double quotes.
   */
  private static final String XML = "<r href='pub/img/photo.png?v=2'>"
    + "<i v='a&lt;b'/><i v='c &amp; d'/><i/><t>l'eau \"vive\"</t></r>";

  /** DOM engine (com.velvevo.xsldom): listXml read back by parseList, chaineProtegeJs. */
  @Test
  void domListXmlAndJsEscape() throws Exception {
    // The DOM-engine classes are named by package, because the DTM engine has classes with the
    // same simple names.
    FunctionTable.installFunction("listXml", new com.velvevo.m.co.xpath.dom.ZXPathListXml());
    FunctionTable.installFunction("chaineProtegeJs", new com.velvevo.m.co.xpath.dom.ZXPathChaineProtegeJs());
    DocumentImpl vDoc = new DocumentImpl(false);
    XMLReader vReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    // StreeDOMBuilder turns the parser's SAX events into the nodes of vDoc.
    vReader.setContentHandler(new StreeDOMBuilder(vDoc));
    vReader.parse(new InputSource(new StringReader(XML)));
    XPathContext vCtx = new XPathContext();

    // Only two i elements carry v, so two items are listed; each value is wrapped in '[' and ']'
    // and XML-escaped inside an item element.
    String vList = XPath.createXPath("listXml(/r/i/@v, '[', ']')", null, null, XPath.SELECT).execute(vCtx, vDoc).str();
    assertEquals("<liste><item>[a&lt;b]</item><item>[c &amp; d]</item></liste>", vList);
    List vItems = new ArrayList();
    // parseList reads the items back unescaped, giving "[a<b]" and "[c & d]".
    com.velvevo.m.co.xpath.dom.ZXPathListXml.parseList(vList, vItems);
    assertEquals(List.of("[a<b]", "[c & d]"), vItems);

    // As Java text, the expected value is l\'eau \"vive\": a backslash goes before each quote.
    assertEquals("l\\'eau \\\"vive\\\"", XPath.createXPath("chaineProtegeJs(/r/t)", null, null, XPath.SELECT).execute(vCtx, vDoc).str());
  }

  /** DTM engine (Xalan 2.5.1): functions installed by ZXPath.hInstallFunction, which grows the table and loads them by class name. */
  @Test
  void dtmInstalledFunctions() throws Exception {
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("extractFileNameFromPath", new com.velvevo.m.co.xpath.dtm.ZXPathExtractFileNameFromPath());
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("chaineProtegeJs", new com.velvevo.m.co.xpath.dtm.ZXPathChaineProtegeJs());
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(XML)));

    // From 'pub/img/photo.png?v=2', the folders and the query after '?' are dropped, leaving
    // photo.png.
    assertEquals("photo.png", XPathAPI.eval(vDoc, "extractFileNameFromPath(/r/@href)").str());
    // A path that ends with '/' has no file name, so the result is empty.
    assertEquals("", XPathAPI.eval(vDoc, "extractFileNameFromPath('dossier/')").str());
    assertEquals("l\\'eau \\\"vive\\\"", XPathAPI.eval(vDoc, "chaineProtegeJs(/r/t)").str());
  }

  /** A newline in a JavaScript string is written as the escape \n: a backslash before the raw newline would join the lines. */
  @Test
  void jsEscapeKeepsNewlines() throws Exception {
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("chaineProtegeJs", new com.velvevo.m.co.xpath.dtm.ZXPathChaineProtegeJs());
    // The "\n" here is a real newline inside the text node.
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<t>a\nb</t>")));
    // The expected Java text "a\\nb" is a backslash followed by n, not a newline.
    assertEquals("a\\nb", XPathAPI.eval(vDoc, "chaineProtegeJs(/t)").str());
  }

  /** min, max and moyenne read string arguments as numbers, and an argument that gives no value does not count. */
  @Test
  void minMaxMoyenneOfStringsAndEmptySets() throws Exception {
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("max", new com.velvevo.m.co.xpath.dtm.ZXPathMax());
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("min", new com.velvevo.m.co.xpath.dtm.ZXPathMin());
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("moyenne", new com.velvevo.m.co.xpath.dtm.ZXPathMoyenne());
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
    // '12' is read as the number 12, so it wins over 3, as a numeric comparison requires.
    assertEquals(12, XPathAPI.eval(vDoc, "max('12', 3)").num());
    // The empty node set /r/none adds nothing, leaving -2 as the only value.
    assertEquals(-2, XPathAPI.eval(vDoc, "max(/r/none, -2)").num());
    assertEquals(2, XPathAPI.eval(vDoc, "min('2', 3)").num());
    // The average of 4 and 2 is 6 divided by 2, which is 3.
    assertEquals(3, XPathAPI.eval(vDoc, "moyenne('4', 2)").num());

    // The DOM-engine versions must also ignore an empty node set, which the two assertions below
    // check.
    FunctionTable.installFunction("max", new com.velvevo.m.co.xpath.dom.ZXPathMax());
    FunctionTable.installFunction("min", new com.velvevo.m.co.xpath.dom.ZXPathMin());
    DocumentImpl vDomDoc = new DocumentImpl(false);
    XMLReader vReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    vReader.setContentHandler(new StreeDOMBuilder(vDomDoc));
    vReader.parse(new InputSource(new StringReader(XML)));
    assertEquals(-2, XPath.createXPath("max(/r/none, -2)", null, null, XPath.SELECT).execute(new XPathContext(), vDomDoc).num());
    assertEquals(3, XPath.createXPath("min(/r/none, 3)", null, null, XPath.SELECT).execute(new XPathContext(), vDomDoc).num());
  }

  /** A text too wide is cut with three dots, keeping all the characters that fit. */
  @Test
  void chaineExtraitKeepsThreeDots() throws Exception {
    com.velvevo.m.co.xpath.dtm.ZXPath.hInstallFunction("chaineExtrait", new com.velvevo.m.co.xpath.dtm.ZXPathChaineExtrait());
    // The width of "abcdefg..." in Dialog-12 is measured with the same font and passed as the
    // limit, so exactly seven letters and the dots fit.
    double vWidth = Font.decode("Dialog-12").getStringBounds("abcdefg...", new FontRenderContext(null, false, false)).getWidth();
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<t>abcdefgWWW</t>")));
    // The double is added to the expression as text and read back as the width argument;
    // "abcdefgWWW" is too wide, so it is cut after g.
    assertEquals("abcdefg...", XPathAPI.eval(vDoc, "chaineExtrait(/t, 'Dialog-12', " + vWidth + ")").str());
  }
}
