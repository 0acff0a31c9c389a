package com.velvevo.m.co.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The data objects the chain hands between agents, services and the XPath functions.
 */
class DonneeTest {

  /** One empty data under every name, read as text or as computed data, kept by serialization. */
  @Test
  void nullDataIsOneEmptyObject() throws Exception {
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
    Object vRead = new ObjectInputStream(new ByteArrayInputStream(vBytes.toByteArray())).readObject();
    assertSame(IHDonnee.NULL, vRead);
  }

  /** A value bound to a dialog reads as text, and as a node built from its mime (xml parsed, text kept). */
  @Test
  void calculatedValueAsTextAndNode() throws Exception {
    HDonneeVolatile vXml = new HDonneeVolatile("<a x='1'><b>t</b></a>");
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
    assertEquals("1 < 2", vOut.toString());

    DataVolatileNode vFromNode = new DataVolatileNode(vNode);
    assertEquals("<a x=\"1\"><b>t</b></a>", vFromNode.getString());
  }
}
