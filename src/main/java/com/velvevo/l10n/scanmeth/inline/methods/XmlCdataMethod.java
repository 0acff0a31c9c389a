package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * Texte d'une section CDATA : seule la séquence de fin de section est échappée, en fermant la
 * section et en en rouvrant une (<code>]]&gt;</code> s'écrit <code>]]]]&gt;&lt;![CDATA[&gt;</code>).
 */
public class XmlCdataMethod extends MethodInlineBase {

  protected static final String CDATA_END = "]]>";

  protected static final String CDATA_END_ESCAPED = "]]]]><![CDATA[>";

  public XmlCdataMethod() {
    super("xmlCdata");
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // The search restarts right after the "]]>" just put back, so it is never matched again.
    // Example: "a]]]]><![CDATA[>b" gives "a]]>b".
    for (int i = pCommand.indexOf(CDATA_END_ESCAPED); i >= 0; i = pCommand.indexOf(CDATA_END_ESCAPED, i + CDATA_END.length())) {
      pCommand.replace(i, i + CDATA_END_ESCAPED.length(), CDATA_END);
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // The search restarts after the whole escaped sequence, which itself holds "]]>" at its third
    // char; restarting at i would match it again without end.
    for (int i = pResult.indexOf(CDATA_END); i >= 0; i = pResult.indexOf(CDATA_END, i + CDATA_END_ESCAPED.length())) {
      pResult.replace(i, i + CDATA_END.length(), CDATA_END_ESCAPED);
    }
    return pResult;
  }

}
