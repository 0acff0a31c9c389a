package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

public class JsStrMethod extends MethodInlineBase {

  /**
   * Besides choosing the encoding path, this flag selects the code returned by getCode:
   * "jsStrAscii" when set, "jsStr" otherwise.
   */
  protected boolean fAscciiStrict = false;

  /**
   * \u00BF = \xBF = \277 = ¿
   */
  public JsStrMethod(boolean pAsciiStrict) {
    super(pAsciiStrict ? "jsStrAscii" : "jsStr");
    fAscciiStrict = pAsciiStrict;
  }
  public JsStrMethod(boolean pAsciiStrict, IL10nMethodInline pPrevious) {
    super(pAsciiStrict ? "jsStrAscii" : "jsStr", pPrevious);
    fAscciiStrict = pAsciiStrict;
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // The next search starts at vIdx, just past the char an escape was reduced to, so a decoded
    // backslash is not taken as the start of another escape.
    for (int vIdx = pCommand.indexOf("\\"); vIdx >= 0; vIdx = pCommand.indexOf("\\", vIdx)) {
      vIdx++;
      if (vIdx == pCommand.length()) {
        throw new IOException("JsStr ending by a back-slash not allowed.");
      }
      char vC = pCommand.charAt(vIdx);
      switch (vC) {
        case '\"':
          pCommand.replace(vIdx - 1, vIdx + 1, "\"");
          break;
        case '\\':
          pCommand.replace(vIdx - 1, vIdx + 1, "\\");
          break;
        case '\'':
          pCommand.replace(vIdx - 1, vIdx + 1, "\'");
          break;
        case 'f': // Form feed
          pCommand.replace(vIdx - 1, vIdx + 1, "\f");
          break;
        case 'n': // New line
          pCommand.replace(vIdx - 1, vIdx + 1, "\n");
          break;
        case 'b': // Backspace
          pCommand.replace(vIdx - 1, vIdx + 1, "\b");
          break;
        case 'r': // Carriage return
          pCommand.replace(vIdx - 1, vIdx + 1, "\r");
          break;
        case 't': // Horizontal tab
          pCommand.replace(vIdx - 1, vIdx + 1, "\t");
          break;
        case 'x': {// HexaChar 0 xFF
          // \xHH needs chars at vIdx+1 and vIdx+2, so vIdx+2 must be inside the builder. For
          // example, a trailing "\x4" throws here.
          if (vIdx + 2 >= pCommand.length()) {
            throw new IOException("JsStr : \\xXX escaping not well formed.");
          }
          int vOffs = vIdx + 1;
          // vOffs ends just past the two digits, so delete(vIdx, vOffs) removes the 'x' and both
          // digits, while the backslash slot keeps the decoded char.
          int vIsoLatin1Char = L10nUtils.decodeHexa(pCommand.charAt(vOffs++), pCommand.charAt(vOffs++));
          pCommand.setCharAt(vIdx - 1, (char) vIsoLatin1Char);
          pCommand.delete(vIdx, vOffs);
          break;
        }
        case 'u': {// UnicodeChar 0 U+FFFF
          // Same rule with four digits: vIdx+4 must be an index inside the builder, or the escape
          // is rejected.
          if (vIdx + 4 >= pCommand.length()) {
            throw new IOException("JsStr : \\uXXXX escaping not well formed.");
          }
          int vOffs = vIdx + 1;
          int vUniCodeChar = L10nUtils.decodeHexa(pCommand.charAt(vOffs++), pCommand.charAt(vOffs++), pCommand.charAt(vOffs++), pCommand.charAt(vOffs++));
          pCommand.setCharAt(vIdx - 1, (char) vUniCodeChar);
          pCommand.delete(vIdx, vOffs);
          break;
        }
        case 'v':
          // "\013" is the octal literal for the vertical tab char that JavaScript writes as \v.
          pCommand.replace(vIdx - 1, vIdx + 1, "\013");
          break;
        default:
          // Exactly three octal digits are required, the first already in vC. For example, "\101"
          // gives (1<<6)+(0<<3)+1 = 65. A first digit up to 7 allows values up to 511.
          if (vC >= '0' && vC <= '7') { // Octal 0 7 7 7
            if (vIdx + 2 >= pCommand.length()) {
              throw new IOException("JsStr : \\XXX escaping not well formed.");
            }
            int v1 = vC - 48;
            int vOffs = vIdx + 1, v2, v3;
            // Short-circuit order matters: v3 is read only after v2 has passed both range tests.
            // Subtracting 48 ('0') maps digits to 0..7, and anything below '0' goes negative.
            if ((v2 = pCommand.charAt(vOffs++) - 48) < 0 || v2 > 7 || (v3 = pCommand.charAt(vOffs++) - 48) < 0 || v3 > 7) {
              throw new IOException("JsStr : \\XXX escaping not well formed (illegal character).");
            }
            int vIsoLatin1 = (v1 << 6) + (v2 << 3) + v3;
            pCommand.setCharAt(vIdx - 1, (char) vIsoLatin1);
            pCommand.delete(vIdx, vOffs);
          } else {
            // Any other escaped char, such as "\q" or "\/", is kept as the char alone, without its
            // backslash.
            pCommand.replace(vIdx - 1, vIdx + 1, Character.toString(vC));
          }
          break;
      }
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // Chooses the copying path unless the output is UTF-8 and the ASCII flag is off.
    if (fAscciiStrict || !"UTF-8".equals(pOutputCharset)) {
      StringBuilder vSb = new StringBuilder(pResult.length() * 2);
      int l = pResult.length();
      for (int i = 0; i < l; i++) {
        char vC = pResult.charAt(i);
        if (vC > 0x7F) {
          // Caractère 0xAA devient "\u00AA"
          vSb.append('\\');
          vSb.append('u');
          L10nUtils.encodeHexa4Chars(vC, vSb);
        } else {
          switch (vC) {
            case '\"':
              vSb.append('\\');
              vSb.append('\"');
              break;
            case '\\':
              vSb.append('\\');
              vSb.append('\\');
              break;
            case '\'':
              vSb.append('\\');
              vSb.append('\'');
              break;
            case '\f':
              vSb.append('\\');
              vSb.append('f');
              break;
            case '\n':
              vSb.append('\\');
              vSb.append('n');
              break;
            case '\r':
              vSb.append('\\');
              vSb.append('r');
              break;
            case '\t':
              vSb.append('\\');
              vSb.append('t');
              break;
            case '\b':
              vSb.append('\\');
              vSb.append('b');
              break;
            case '\013':
              vSb.append('\\');
              vSb.append('v');
              break;
            default:
              if (vC < 32) {
                vSb.append('\\');
                vSb.append('u');
                L10nUtils.encodeHexa4Chars(vC, vSb);
              } else {
                vSb.append(vC);
              }
          }
        }
      }
      return vSb;
    } else {
      // Detect special chars
      StringBuilder vSb = null;
      for (int i = 0; i < pResult.length(); i++) {
        char vC = pResult.charAt(i);
        switch (vC) {
          case '\"':
            // The i++ is evaluated before the second argument, so this is replace(i, i+1, ...):
            // one char becomes two. With the loop's own increment, i lands past both. For example,
            // at i=3 the quote becomes backslash-quote at 3 and 4, and the next char checked is at
            // 5.
            pResult.replace(i++, i, "\\\"");
            break;
          case '\\':
            pResult.replace(i++, i, "\\\\");
            break;
          case '\'':
            pResult.replace(i++, i, "\\\'");
            break;
          case '\f':
            pResult.replace(i++, i, "\\f");
            break;
          case '\n':
            pResult.replace(i++, i, "\\n");
            break;
          case '\r':
            pResult.replace(i++, i, "\\r");
            break;
          case '\t':
            pResult.replace(i++, i, "\\t");
            break;
          case '\b':
            pResult.replace(i++, i, "\\b");
            break;
          case '\013':
            pResult.replace(i++, i, "\\v");
            break;
          default:
            if (vC < 32) {
              if (vSb == null) {
                vSb = new StringBuilder();
                vSb.append("\\u");
              } else vSb.setLength(2);
              L10nUtils.encodeHexa4Chars(vC, vSb);
              // Six chars replace one, but i advances by only two. The scan then walks over the
              // 'u' and the four hex digits, none of which is special, so they stay unchanged.
              pResult.replace(i++, i, vSb.toString());
            }
            break;
        }
      }
      return pResult;
    }
  }

}
