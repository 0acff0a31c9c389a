package org.apache.xml.serializer;

import java.io.IOException;

import javax.xml.transform.Transformer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;

/**
 * Xalan 2.5.1's SerializationHandler (its members as the xalan-2.5.1 jar holds them), compiled before the jar,
 * plus getAttrOnCurrentElt(), which the callers (HDialogPages, ZXPathGetAttrOnCurrentElt) read on the serializer.
 */
public interface SerializationHandler extends ExtendedContentHandler, ExtendedLexicalHandler, XSLOutputAttributes, DeclHandler, ErrorHandler, DOMSerializer, Serializer {

  public void setContentHandler(ContentHandler ch);

  public void close();

  public void serialize(Node node) throws IOException;

  public boolean setEscaping(boolean escape) throws SAXException;

  public void setIndentAmount(int spaces);

  public void setTransformer(Transformer transformer);

  public Transformer getTransformer();

  public void setNamespaceMappings(NamespaceMappings mappings);

  public void flushPending();

  /**
   * Attributes of the element that the serializer holds open (not yet written).
   */
  public default Attributes getAttrOnCurrentElt() {
    try {
      // ToUnknownStream keeps the open element in its private m_handler, so that field is read by
      // reflection and the call is repeated on it.
      if (this instanceof ToUnknownStream) {
        java.lang.reflect.Field vHandler = ToUnknownStream.class.getDeclaredField("m_handler");
        vHandler.setAccessible(true);
        return ((SerializationHandler) vHandler.get(this)).getAttrOnCurrentElt();
      }
    } catch (ReflectiveOperationException e) {
      // A missing field or denied access is reported as an unchecked exception.
      throw new IllegalStateException(e);
    }
    // A SerializerBase keeps the pending attributes in m_attributes. Any other implementation
    // gives null.
    return this instanceof SerializerBase ? ((SerializerBase) this).m_attributes : null;
  }
}
