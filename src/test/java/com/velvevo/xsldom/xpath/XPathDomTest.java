package com.velvevo.xsldom.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.compiler.FunctionTable;
import com.velvevo.xsldom.xpath.functions.Function;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The DOM XPath of the chain model (com.velvevo.xsldom: Xalan 2.1 relocated by the build) on a
 * source tree built from SAX, with prefixes declared the way the loaders declare them and a
 * function installed the way HInstallXPathFunctionDom installs the ZXPath functions.
 */
class XPathDomTest {

  /** Length of the string value of its argument, as the ZXPath functions read their arguments. */
  public static class Length extends Function {
    Expression fArg;

    public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
      // Exactly one argument. The exception message is the expected count.
      if (pArgNum != 1) throw new WrongNumberArgsException("1");
    }

    public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
      // Only index 0 is accepted, matching the single argument checked above.
      if (pArgNum != 0) throw new WrongNumberArgsException("1");
      fArg = pArg;
    }

    public XObject execute(XPathContext pXctxt) throws TransformerException {
      // str() of a node set is the string value of its first node. length() counts UTF-16 chars.
      return new XNumber(fArg.execute(pXctxt).str().length());
    }

    public void serialize(StringBuilder pOut) {
      // The name written must be the name installed in FunctionTable, or the serialized text would
      // not compile back.
      pOut.append("longueur(");
      fArg.serialize(pOut);
      pOut.append(")");
    }
  }

  static DocumentImpl xParse(String pXml) throws Exception {
    return xParse(pXml, false);
  }

  static DocumentImpl xParse(String pXml, boolean pNsOnAttributes) throws Exception {
    DocumentImpl vDoc = new DocumentImpl(false);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Without namespace awareness, elements carry no namespace URI and the prefixed paths below
    // match nothing.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    StreeDOMBuilder vBuilder = new StreeDOMBuilder(vDoc);
    // When true, xmlns declarations are kept as attributes of their element.
    vBuilder.forceNsOnAttributes(pNsOnAttributes);
    vReader.setContentHandler(vBuilder);
    vReader.parse(new InputSource(new StringReader(pXml)));
    return vDoc;
  }

  @Test
  void prefixedPathsAndInstalledFunctionOnSourceTree() throws Exception {
    DocumentImpl vDoc = xParse("<r xmlns='urn:a' xmlns:b='urn:b'><i n='x'>abc</i><i>de</i><b:i>fghij</b:i></r>");

    PrefixResolverStatic vPrefixes = new PrefixResolverStatic();
    // The first colon ends the prefix, so a maps to urn:a and z to urn:b.
    vPrefixes.parseNsDecl("a:urn:a;z:urn:b");
    XPathContext vCtx = new XPathContext();
    // The path's prefixes need not be the document's: z here matches what the document declares as
    // b.
    assertEquals(2, XPath.createXPath("count(/a:r/a:i)", null, vPrefixes, XPath.SELECT).execute(vCtx, vDoc).num());
    assertEquals("fghij", XPath.createXPath("/a:r/z:i", null, vPrefixes, XPath.SELECT).execute(vCtx, vDoc).str());

    // The function table is static, so the function stays installed for the other tests of the
    // JVM.
    FunctionTable.installFunction("longueur", new Length());
    // The i with n='x' holds "abc": 3.
    assertEquals(3, XPath.createXPath("longueur(/a:r/a:i[@n='x'])", null, vPrefixes, XPath.SELECT).execute(vCtx, vDoc).num());

    // A prefix declared again inside a scope masks the outer one until that scope ends.
    vPrefixes.addPrefix("a", "urn:b");
    // a now means urn:b, so only b:i matches.
    assertEquals(1, XPath.createXPath("count(/*/a:i)", null, vPrefixes, XPath.SELECT).execute(vCtx, vDoc).num());
    // Removing the inner binding brings back a as urn:a.
    vPrefixes.removePrefix("a");
    assertEquals(2, XPath.createXPath("count(/*/a:i)", null, vPrefixes, XPath.SELECT).execute(vCtx, vDoc).num());
  }

  /**
   * serialize writes a compiled expression back as XPath text (what the ZXPath functions do for
   * their arguments), which evaluates as the expression it comes from.
   */
  @Test
  void serializeGivesBackEquivalentXPath() throws Exception {
    DocumentImpl vDoc = xParse("<r xmlns='urn:a' xmlns:b='urn:b'><i n='x'>abc</i><i>it's</i><b:i>fghij</b:i></r>");
    PrefixResolverStatic vPrefixes = new PrefixResolverStatic();
    vPrefixes.parseNsDecl("z:urn:b");
    FunctionTable.installFunction("longueur", new Length());
    XPath vXPath = XPath.createXPath("longueur(//z:i) * 2 - count(/*/*[@n = 'x']) + string-length(concat(\"it's\", /*/*[2]))", null, vPrefixes, XPath.SELECT);
    StringBuilder vText = new StringBuilder();
    vXPath.getExpression().serialize(vText);
    // Prefixed names become namespace-uri() and local-name() tests, so the text compiles with an
    // empty prefix resolver. Every binary operation is parenthesized.
    assertEquals("(((longueur(//*[namespace-uri()='urn:b' and local-name()='i']) * 2) - count(/*/*[(@n = 'x')])) + string-length(concat(\"it's\",/*/*[2])))", vText.toString());
    XPathContext vCtx = new XPathContext();
    // longueur("fghij") * 2 = 10, minus one element with n='x' = 9, plus string-length("it'sit's")
    // = 8, gives 17.
    assertEquals(17, vXPath.execute(vCtx, vDoc).num());
    assertEquals(17, XPath.createXPath(vText.toString(), null, new PrefixResolverStatic(), XPath.SELECT).execute(vCtx, vDoc).num());
  }

  /**
   * An XSL source keeps its namespace declarations in the tree, where the prefixes of its XPath
   * attributes are resolved.
   */
  @Test
  void namespaceDeclarationsKeptAsAttributes() throws Exception {
    String vXsl = "<x:stylesheet xmlns:x='urn:x'><x:t xmlns='urn:d' xmlns:b='urn:b' select='b:i'/></x:stylesheet>";
    Element vT = (Element) xParse(vXsl, true).getDocumentElement().getFirstChild();
    assertEquals("urn:b", vT.getAttribute("xmlns:b"));
    assertEquals("urn:d", vT.getAttribute("xmlns"));
    // The prefix x is found on an ancestor of the element.
    assertEquals("urn:x", new PrefixResolverDefault(vT).getNamespaceForPrefix("x"));
    // Without forcing, the declaration is not kept as an attribute.
    assertNull(((Element) xParse(vXsl, false).getDocumentElement().getFirstChild()).getAttribute("xmlns:b"));
  }
}
