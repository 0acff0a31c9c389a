/*
 * Decodes and encodes CSS string-literal escapes as one link in a chain of inline methods.
 * Decoding rewrites the builder in place. A backslash-newline continuation is removed. A backslash
 * before a quote or backslash leaves the bare char. A backslash plus up to four hex digits becomes
 * one char. Any other escape, or a trailing backslash, throws IOException. Encoding builds a new
 * ASCII-only builder: non-ASCII chars, newlines, carriage returns and backslashes become
 * four-digit hex escapes, and quotes become backslash-quote.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * string1 = \" ([^\n\r\f\\"] | \\{nl} | \\[0-9a-f]{1,6} {w} | \\[^\n\r\f0-9a-f])* \"
 * string2 = \' ([^\n\r\f\\'] | \\{nl} | \\[0-9a-f]{1,6} {w} | \\[^\n\r\f0-9a-f])* \'
 * nl : LFRF| [\n\r\f] | CR
 * w : [ \t\r\n\f]*
 */
public class CssMethod extends MethodInlineBase {

  public CssMethod() {
    super("css");
  }
  public CssMethod(IL10nMethodInline pPrevious) {
    super("css", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // After a quote, backslash or hex escape, the next search starts just past the decoded char,
    // so a decoded backslash is not read again as the start of a new escape.
    for (int vIdx = pCommand.indexOf("\\"); vIdx >= 0; vIdx = pCommand.indexOf("\\", vIdx)) {
      vIdx++;
      if (vIdx == pCommand.length()) {
        throw new IOException("css ending by a back-slash not allowed.");
      }
      char vC = pCommand.charAt(vIdx);
      switch (vC) {
        case '\n':
        case '\r':{
          // One more CR or LF directly after the first is removed too, so a CRLF pair disappears
          // together with its backslash.
          int vEnd = vIdx + 1;
          if (vIdx + 1 < pCommand.length()) {
            char vC2 = pCommand.charAt(vIdx + 1);
            if (vC2 == '\n' || vC2 == '\r') {
              vEnd++;
            }
          }
          pCommand.delete(vIdx - 1, vEnd);
          break;
        }
        case '"':
          pCommand.replace(vIdx - 1, vIdx + 1, "\"");
          break;
        case '\'':
          pCommand.replace(vIdx - 1, vIdx + 1, "'");
          break;
        case '\\':
          pCommand.replace(vIdx - 1, vIdx + 1, "\\");
          break;
        default:{
          if (!L10nUtils.isHexaChar(vC)) {
            throw new IOException("Css escaping unknonwn: \\" + vC);
          }
          // Digits shift left through vC0..vC3 as more are read, so absent leading digits stay
          // '0'. For example, "\41" gives 0,0,4,1 and "\e9" gives 0,0,e,9. At most four digits are
          // consumed.
          char vC0 = '0', vC1 = '0', vC2 = '0', vC3 = '0';
          vC3 = vC;
          int vEnd = vIdx + 1;
          if (vEnd < pCommand.length() && L10nUtils.isHexaChar(pCommand.charAt(vEnd))) {
            vC2 = vC3;
            vC3 = pCommand.charAt(vEnd++);
            if (vEnd < pCommand.length() && L10nUtils.isHexaChar(pCommand.charAt(vEnd))) {
              vC1 = vC2;
              vC2 = vC3;
              vC3 = pCommand.charAt(vEnd++);
              if (vEnd < pCommand.length() && L10nUtils.isHexaChar(pCommand.charAt(vEnd))) {
                vC0 = vC1;
                vC1 = vC2;
                vC2 = vC3;
                vC3 = pCommand.charAt(vEnd++);
              }
            }
          }
          int vUniCodeChar = L10nUtils.decodeHexa(vC0, vC1, vC2, vC3);
          // The backslash slot receives the decoded char, then the escape letter and remaining
          // digits after it are deleted.
          pCommand.setCharAt(vIdx - 1, (char) vUniCodeChar);
          pCommand.delete(vIdx, vEnd);
        }
      }
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    StringBuilder vSb = new StringBuilder(pResult.length() * 2);
    int l = pResult.length();
    boolean vHexEscaped = false;
    for (int i = 0; i < l; i++) {
      char vC = pResult.charAt(i);
      // Every non-ASCII char becomes a four-digit hex escape, so the output is pure ASCII whatever
      // the charset. A hex digit or a blank right after a hex escape is escaped too, so it is
      // neither read as part of that escape nor taken as its end.
      if (vC > 0x7F || (vHexEscaped && (Character.digit(vC, 16) >= 0 || vC == ' ' || vC == '\t' || vC == '\f'))) {
        // Caractère 0xAA devient "\00AA"
        vSb.append('\\');
        L10nUtils.encodeHexa4Chars(vC, vSb);
        vHexEscaped = true;
      } else {
        // Only these three are written as hex escapes in the switch below, so only they arm the
        // check for a following hex digit or blank. Quotes use the backslash-char form, which
        // needs no terminator.
        vHexEscaped = vC == '\n' || vC == '\r' || vC == '\\';
        switch (vC) {
          case '\n':
            vSb.append("\\000a");
            break;
          case '\r':
            vSb.append("\\000d");
            break;
          case '"':
            vSb.append("\\\"");
            break;
          case '\'':
            vSb.append("\\'");
            break;
          case '\\':
            vSb.append("\\005c");
            break;
          default:
            vSb.append(vC);
            break;
        }
      }
    }
    return vSb;
  }

  /**
   * String convenience wrapper. Its charset argument is passed on to xEncodeResult, which in this
   * class does not read it.
   */
  public String encodeResult(String pText, String pInputCharset) throws IOException {
    return xEncodeResult(new StringBuilder(pText), pInputCharset).toString();
  }

}
