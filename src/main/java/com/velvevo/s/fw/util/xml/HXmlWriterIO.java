/*
 * Writes XML text straight into an Appendable through successive calls, with no record of which
 * tags are open, so the caller must pair start, end and close calls itself. Attribute values and
 * text go through HEncodingXml for escaping, while tag names, attribute names and XML fragments
 * are appended unchanged. hClose flushes and then closes the output only when it implements those
 * interfaces.
 */
package com.velvevo.s.fw.util.xml;

import java.io.Closeable;
import java.io.Flushable;
import java.io.Writer;

/**
 * IHXmlWriter qui écrit dans un Writer, sans vérification de l'imbrication des balises. Les valeurs
 * d'attribut et le texte sont échappés par HEncodingXml.
 */
public class HXmlWriterIO implements IHXmlWriter {

  protected Appendable fOut = null;

  public HXmlWriterIO(Writer pWriter) {
    fOut = pWriter;
  }

  /**
   * Accepting any Appendable lets subclasses write to sinks that are not a Writer, such as a
   * StringBuffer, which is neither Flushable nor Closeable, so hClose leaves it untouched.
   */
  protected HXmlWriterIO(Appendable pOut) {
    fOut = pOut;
  }

  public void hWriteHeaderXml(String pEncoding) throws Exception {
    fOut.append("<?xml version=\"1.0\" encoding=\"");
    // A null encoding yields <?xml version="1.0" encoding="UTF-8"?> followed by a newline.
    fOut.append(pEncoding != null ? pEncoding : "UTF-8");
    fOut.append("\"?>\n");
  }

  /**
   * The tag is left unterminated so that attributes can follow, and hWriteEndOpenTag or
   * hWriteEndEmptyTag must finish it.
   */
  public void hWriteStartTag(String pTagName) throws Exception {
    fOut.append('<');
    fOut.append(pTagName);
  }

  public void hWriteAttribut(String pName, String pValue) throws Exception {
    // A null value drops the whole attribute, name included, whereas an empty string still writes
    // name="".
    if (pValue == null)
      return;
    fOut.append(' ');
    fOut.append(pName);
    fOut.append("=\"");
    HEncodingXml.hWriteAttributValue(fOut, pValue);
    fOut.append('"');
  }

  public void hWriteEndOpenTag() throws Exception {
    fOut.append('>');
  }

  public void hWriteEndEmptyTag() throws Exception {
    fOut.append("/>");
  }

  public void hWriteOpenTag(String pTagName) throws Exception {
    fOut.append('<');
    fOut.append(pTagName);
    fOut.append('>');
  }

  public void hWriteCloseTag(String pTagName) throws Exception {
    fOut.append("</");
    fOut.append(pTagName);
    fOut.append('>');
  }

  public void hWriteTag(String pTagName, String pContenu) throws Exception {
    hWriteOpenTag(pTagName);
    hWriteText(pContenu);
    hWriteCloseTag(pTagName);
  }

  public void hWriteEmptyTag(String pTagName) throws Exception {
    fOut.append('<');
    fOut.append(pTagName);
    fOut.append("/>");
  }

  public void hWriteText(CharSequence pText) throws Exception {
    if (pText != null)
      HEncodingXml.hWriteTextValue(fOut, pText);
  }

  public void hWriteText(char[] pChars, int pStart, int pLength) throws Exception {
    HEncodingXml.hWriteTextValue(fOut, pChars, pStart, pLength);
  }

  public void hWriteXmlFragment(CharSequence pXml) throws Exception {
    if (pXml != null)
      fOut.append(pXml);
  }

  public void hClose() throws Exception {
    // Flushing comes before closing so that buffered output reaches the target while it is still
    // open.
    if (fOut instanceof Flushable)
      ((Flushable) fOut).flush();
    if (fOut instanceof Closeable)
      ((Closeable) fOut).close();
  }

}
