/*
 * Drives XMLSerializer with handler events, with a DOM element written mid-stream and with a whole
 * DOM document. Each test compares the full output string with the expected text, so escaping,
 * namespace declarations and the XML header are all checked at once.
 */
package eu.velvevo.xml.serializer.xerces.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.utils.SaxAttributes;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Xerces serializer as its callers drive it: SAX events with namespaces it must declare itself
 * and a DOM element written in the middle (task save), a DOM document built without xmlns
 * attributes (comments), and a plain capture into a writer (batch request).
 */
class XMLSerializerTest {

  static final String NS = "velvevo.eu:task:1.0";

  @Test
  void saxWithAutoDeclaredNamespacesAndDomInside() throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    XMLSerializer vSer = new XMLSerializer();
    // Without this, nothing would declare stk, since no attribute in vAtts carries an xmlns.
    vSer.autoDeclareNamespaces(true);
    vSer.setOutputByteStream(vOut);
    ISerializerHandler vHandler = vSer;
    SaxAttributes vAtts = new SaxAttributes(2);
    vHandler.startDocument();
    vHandler.startElement(NS, "task", "stk:task", vAtts);
    // vAtts was empty for task and is now reused for update. Its value must come out with <, & and
    // double quotes escaped.
    vAtts.add("by", "a<b & \"c\"");
    vHandler.startElement(NS, "update", "stk:update", vAtts);
    vHandler.characters("1 < 2 & 3 > 2");
    vHandler.comment("note");
    Document vDesc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element vDescElt = vDesc.createElementNS(NS, "stk:setDescription");
    vDescElt.appendChild(vDesc.createElementNS("urn:x", "x:p")).setTextContent("é");
    // The expected text shows that the element written here reuses the xmlns:stk already open.
    // x:p, in a new namespace, declares urn:x itself.
    vSer.serializeNode(vDescElt);
    vHandler.endElement(NS, "update", "stk:update");
    vHandler.endElement(NS, "task", "stk:task");
    vHandler.endDocument();
    // The default header has no encoding attribute, yet é is read back correctly from the bytes as
    // UTF-8.
    assertEquals("<?xml version=\"1.0\"?>\n<stk:task xmlns:stk=\"" + NS + "\">"
        + "<stk:update by=\"a&lt;b &amp; &quot;c&quot;\">1 &lt; 2 &amp; 3 &gt; 2<!--note-->"
        + "<stk:setDescription><x:p xmlns:x=\"urn:x\">é</x:p></stk:setDescription></stk:update></stk:task>",
        vOut.toString("UTF-8"));
  }

  @Test
  void domDocumentWithoutXmlnsAndPlainCapture() throws Exception {
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element vRoot = (Element) vDoc.appendChild(vDoc.createElementNS("urn:c", "c:comments"));
    vRoot.appendChild(vDoc.createTextNode("  "));
    Element vComment = (Element) vRoot.appendChild(vDoc.createElementNS("urn:c", "c:comment"));
    vComment.setAttributeNS("urn:d", "d:by", "x&y");
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    OutputFormat vFormat = new OutputFormat("xml", "UTF-8", false);
    // This keeps the two-space text node in the output, between the root's start tag and
    // c:comment.
    vFormat.setPreserveSpace(true);
    XMLSerializer vSer = new XMLSerializer(vOut, vFormat);
    vSer.autoDeclareNamespaces(true);
    vSer.asDOMSerializer().serialize(vDoc);
    // The header names UTF-8 here because the format carries it, and the childless c:comment comes
    // out self-closing.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c:comments xmlns:c=\"urn:c\">  <c:comment xmlns:d=\"urn:d\" d:by=\"x&amp;y\"/></c:comments>",
        vOut.toString("UTF-8"));

    StringWriter vWriter = new StringWriter();
    XMLSerializer vCapture = new XMLSerializer(vWriter, XMLSerializer.XML_OUTPUT);
    vCapture.startDocument();
    SaxAttributes vAtts = new SaxAttributes(1);
    vAtts.add("q", "'$v'");
    // A null namespace adds no xmlns. The single quotes and the $ stay as written, since only
    // double quotes delimit the attribute.
    vCapture.startElement(null, "request", "request", vAtts);
    vCapture.endElement(null, "request", "request");
    assertEquals("<?xml version=\"1.0\"?>\n<request q=\"'$v'\"/>", vWriter.toString());
  }
}
