package org.apache.xml.serializer;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.xml.transform.Transformer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;

/**
 * The serialization handler interface of Xalan 2.5.1 (same members), which the build takes from
 * this source instead of the library jar to give it getAttrOnCurrentElt: the XPath functions of
 * the generators read there the attributes of the element being written.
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
   * Attributes of the element whose start tag is still open (the attributes added so far); empty
   * once the start tag is written. A handler that waits for the first element to choose the
   * output method (ToUnknownStream) answers for the handler it has chosen.
   */
  public default Attributes getAttrOnCurrentElt() {
    if (this instanceof ToUnknownStream) {
      try {
        Field vHandler = ToUnknownStream.class.getDeclaredField("m_handler");
        vHandler.setAccessible(true);
        return ((SerializationHandler) vHandler.get(this)).getAttrOnCurrentElt();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    return this instanceof SerializerBase ? ((SerializerBase) this).m_attributes : null;
  }
}
