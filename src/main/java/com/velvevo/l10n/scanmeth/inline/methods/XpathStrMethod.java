/*
 * Converts text to and from the body of a quoted XPath literal, where the quote character appears
 * doubled; decoding collapses each pair and encoding doubles each quote.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * Littéral XPath entre apostrophes : une apostrophe du texte y est doublée.
 */
public class XpathStrMethod extends MethodInlineBase {

  protected final char fQuote;

  public XpathStrMethod() {
    this("xpathStr", '\'');
  }

  protected XpathStrMethod(String pCode, char pQuote) {
    super(pCode);
    fQuote = pQuote;
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    for (int i = 0; i < pCommand.length(); i++) {
      if (pCommand.charAt(i) == fQuote) {
        // A lone quote, or one ending the text, is rejected; after deletion the loop's increment
        // skips the kept quote, so a''b becomes a'b.
        if (i + 1 >= pCommand.length() || pCommand.charAt(i + 1) != fQuote) throw new IOException(getCode() + " : single " + fQuote + " not allowed in " + pCommand);
        pCommand.deleteCharAt(i);
      }
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    for (int i = 0; i < pResult.length(); i++) {
      // Post-increment plus the loop step moves past both copies, so it's becomes it''s.
      if (pResult.charAt(i) == fQuote) pResult.insert(i++, fQuote);
    }
    return pResult;
  }

}
