/*
 * Escapes and unescapes four chars with a backslash: double quote, single quote, backslash and
 * dollar, as used in shell-style strings. Decoding and encoding both change the caller's builder
 * in place.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

public class ShMethod extends MethodInlineBase {

  protected boolean fAscciiStrict = false;

  public ShMethod() {
    super("sh");
  }

  public ShMethod(IL10nMethodInline pPrevious) {
    super("sh", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // A backslash followed by one of the four handled chars is replaced by that char, and the next
    // search starts right after it. Any other escape, such as backslash-n, is left as it is,
    // backslash included.
    for (int vIdx = pCommand.indexOf("\\"); vIdx >= 0; vIdx = pCommand.indexOf("\\", vIdx)) {
      vIdx++; // On passe le "\"
      char vC = pCommand.charAt(vIdx);
      switch (vC) {
        case '"':
          pCommand.replace(vIdx - 1, vIdx + 1, "\"");
          break;
        case '\'':
          pCommand.replace(vIdx - 1, vIdx + 1, "'");
          break;
        case '\\':
          pCommand.replace(vIdx - 1, vIdx + 1, "\\");
          break;
        case '$':
          pCommand.replace(vIdx - 1, vIdx + 1, "$");
          break;
        default:
          break;
      }
    }
    return pCommand;
  };

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    for (int i = 0; i < pResult.length(); i++) {
      char vC = pResult.charAt(i);
      switch (vC) {
        case '"':
          // replace(i++, i, ...) swaps the char at the old i for its two-char escape and leaves i
          // on the escaped char. The loop's increment then moves past it, so the inserted
          // backslash is not escaped again.
          pResult.replace(i++, i, "\\\"");
          break;
        case '\'':
          pResult.replace(i++, i, "\\'");
          break;
        case '\\':
          pResult.replace(i++, i, "\\\\");
          break;
        case '$':
          pResult.replace(i++, i, "\\$");
          break;
      }
    }
    return pResult;
  };

}
