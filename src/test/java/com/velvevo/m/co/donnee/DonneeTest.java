/*
 * Checks the data objects in isolation, without a server. It covers the shared NULL constant and
 * its serialization, volatile values wrapped in HDonneeCalculate and turned into DOM nodes,
 * Beanshell data computed from a script, and a node data that takes over a SAX parse to read its
 * element. Each test builds its objects directly and passes null where a dialog or component type
 * is expected.
 */
package com.velvevo.m.co.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.velvevo.m.co.composant.IHComposantType;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * The data objects the chain hands between agents, services and the XPath functions.
 */
class DonneeTest {

  /** One empty data under every name, read as text or as computed data, kept by serialization. */
  @Test
  void nullDataIsOneEmptyObject() throws Exception {
    // The five NULL constants are one object, so a check by identity against any of them matches
    // all.
    assertSame(IHDonneeCalculate.NULL, IComputedData.NULL);
    assertSame(IHDonneeCalculate.NULL, IHDonnee.NULL);
    assertSame(IHDonneeCalculate.NULL, IWADonnee.NULL);
    assertSame(IHDonneeCalculate.NULL, IWSDonnee.NULL);
    assertEquals("", IComputedData.NULL.getString());
    assertEquals("text/plain", IComputedData.NULL.getMime());
    assertEquals("", IWADonnee.NULL.hGetValue(null, null, null));
    assertSame(IWADonnee.NULL, IWADonnee.NULL.hCalculate(null, null, null));
    assertThrows(Exception.class, () -> IWSDonnee.NULL.hGetUrlRessource(null, null, null));

    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    try (ObjectOutputStream vOut = new ObjectOutputStream(vBytes)) {
      vOut.writeObject(IWADonnee.NULL);
    }
    // Deserialization gives back the very same NULL instance, not a copy, so identity checks still
    // hold for data read back from a stream.
    Object vRead = new ObjectInputStream(new ByteArrayInputStream(vBytes.toByteArray())).readObject();
    assertSame(IHDonnee.NULL, vRead);
  }

  /** A value bound to a dialog reads as text, and as a node built from its mime (xml parsed, text kept). */
  @Test
  void calculatedValueAsTextAndNode() throws Exception {
    HDonneeVolatile vXml = new HDonneeVolatile("<a x='1'><b>t</b></a>");
    // The mime decides how getNode reads the value. With text/xml the value is parsed into a
    // Document whose root is a, whereas the value below, with no mime set, becomes a single text
    // node.
    vXml.hSetMime("text/xml");
    IComputedData vData = new HDonneeCalculate(null, vXml, "agent", "arg");
    assertEquals("<a x='1'><b>t</b></a>", vData.getString());
    Node vNode = vData.getNode();
    assertEquals("a", ((Document) vNode).getDocumentElement().getNodeName());
    assertEquals("t", ((Document) vNode).getDocumentElement().getFirstChild().getFirstChild().getNodeValue());

    IComputedData vText = new HDonneeCalculate(null, new HDonneeVolatile("1 < 2"), null, null);
    assertEquals(Node.TEXT_NODE, vText.getNode().getNodeType());
    StringWriter vOut = new StringWriter();
    vText.writeValue(vOut);
    // writeValue writes the raw text, so the < is not escaped.
    assertEquals("1 < 2", vOut.toString());

    DataVolatileNode vFromNode = new DataVolatileNode(vNode);
    // Rewritten from the node, the attribute's single quotes come out as double quotes.
    assertEquals("<a x=\"1\"><b>t</b></a>", vFromNode.getString());
  }

  /**
   * A Beanshell data runs the script's getString, or else its writeValue; the value is computed
   * again at each read, from the dialog and contexts it is given.
   */
  @Test
  void beanshellDataRunsItsScript() throws Exception {
    WDonneeBeanshellDynamique vData = new WDonneeBeanshellDynamique();
    // The script defines only getString. Its parameters d, ctx and arg receive the three arguments
    // of getString or compute, so ctx a and arg 1 give a-1.
    vData.wSetValue((IHComposantType) null, "String getString(d, ctx, arg) { return ctx + \"-\" + arg; }", null);
    assertEquals("a-1", vData.getString(null, "a", "1"));
    assertEquals("b-2", vData.compute(null, "b", "2", false).getString());
    assertEquals(3, vData.getLevel());

    WDonneeBeanshellDynamique vWriter = new WDonneeBeanshellDynamique();
    vWriter.wSetValue((IHComposantType) null, "void writeValue(out, d, ctx, arg) { out.write(\"<\" + ctx + \">\"); }", null);
    vWriter.wSetMime("text/xml");
    // Only writeValue is defined, so getString gets its text through it: ctx x gives <x>.
    assertEquals("<x>", vWriter.getString(null, "x", null));
    StringWriter vOut = new StringWriter();
    vWriter.writeValue(vOut, null, "y", null);
    assertEquals("<y>", vOut.toString());
    assertEquals("text/xml", vWriter.getMime(null, null, null));
  }

  /** A node data is empty until it reads the content of its element from the declaration's SAX stream. */
  @Test
  void nodeDataReadsItsElement() throws Exception {
    WDonneeNodeFix vData = new WDonneeNodeFix();
    assertEquals("", vData.getString());

    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    StringBuilder vAfter = new StringBuilder();
    FragmentSaxHandlerBase vDecl = new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        // On the donnee element the handler hands the parse to vData and returns whatever
        // wSetValueParSaxHandler returns. The local name of any other element is appended to
        // vAfter.
        if (pLocalName.equals("donnee")) return vData.wSetValueParSaxHandler((IHComposantType) null, this, null);
        vAfter.append(pLocalName);
        return true;
      }
    };
    vDecl.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader("<decl><donnee><p a='1'>t</p></donnee><suite/></decl>")));

    assertEquals("p", vData.getNode().getFirstChild().getNodeName());
    assertEquals("<p a=\"1\">t</p>", vData.getString(null, null, null));
    // declsuite shows that p, inside donnee, never reached this handler, and that the parse came
    // back to it for suite after donnee closed.
    assertEquals("declsuite", vAfter.toString());
  }
}
