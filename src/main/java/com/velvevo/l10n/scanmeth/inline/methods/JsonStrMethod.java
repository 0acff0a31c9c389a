/*
 * Converts text between JSON string-literal escaping and plain characters: xDecodeCommand strips
 * JSON escapes from the command text in place, and xEncodeResult escapes a result so that it can
 * sit between JSON double quotes again. The constructors pass the base class the code name
 * jsonStrAscii or jsonStr, chosen by the strict flag. In xEncodeResult that flag decides whether
 * chars above 0x7F become backslash-u escapes or are left as they are.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

public class JsonStrMethod extends MethodInlineBase {

  /**
   * When true, xEncodeResult takes the full-escaping branch whatever the output charset is.
   */
  protected boolean fAscciiStrict = false;

  public JsonStrMethod(boolean pAsciiStrict) {
    super(pAsciiStrict ? "jsonStrAscii" : "jsonStr");
    fAscciiStrict = pAsciiStrict;
  }

  public JsonStrMethod(boolean pAsciiStrict, IL10nMethodInline pPrevious) {
    super(pAsciiStrict ? "jsonStrAscii" : "jsonStr", pPrevious);
    fAscciiStrict = pAsciiStrict;
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // Each replacement shrinks an escape to one char at vIdx - 1, so searching again from vIdx
    // starts just past the decoded char. An escaped backslash is therefore never read as the start
    // of another escape: backslash, backslash, n gives a literal backslash followed by n, not a
    // newline.
    for (int vIdx = pCommand.indexOf("\\"); vIdx >= 0; vIdx = pCommand.indexOf("\\", vIdx)) {
      vIdx++; // On passe le "\"
      // A trailing backslash has no char after it to read, so the text is rejected.
      if (vIdx == pCommand.length()) throw new IOException("JsonStr ending by a back-slash not allowed.");
      char vC = pCommand.charAt(vIdx);
      switch (vC) {
        case '"':
          pCommand.replace(vIdx - 1, vIdx + 1, "\"");
          break;
        case '\\':
          pCommand.replace(vIdx - 1, vIdx + 1, "\\");
          break;
        case '/':
          pCommand.replace(vIdx - 1, vIdx + 1, "/");
          break;
        case 'b':
          pCommand.replace(vIdx - 1, vIdx + 1, "\b");
          break;
        case 'f':
          pCommand.replace(vIdx - 1, vIdx + 1, "\f");
          break;
        case 'n':
          pCommand.replace(vIdx - 1, vIdx + 1, "\n");
          break;
        case 'r':
          pCommand.replace(vIdx - 1, vIdx + 1, "\r");
          break;
        case 't':
          pCommand.replace(vIdx - 1, vIdx + 1, "\t");
          break;
        case 'u':
          // Si c'est un unicode (4 hexa)
          if (vIdx + 4 >= pCommand.length()) {
            throw new IOException("JsonStr : \\uXXXX escaping not well formed.");
          }
          int vOffs = vIdx + 1;
          int vUniCodeChar = L10nUtils.decodeHexa(pCommand.charAt(vOffs++), pCommand.charAt(vOffs++), pCommand.charAt(vOffs++), pCommand.charAt(vOffs++));
          // The decoded char overwrites the backslash, then the u and its four digits (vIdx up to
          // vOffs, which is vIdx + 5) are deleted, leaving one char where there were six.
          pCommand.setCharAt(vIdx - 1, (char) vUniCodeChar);
          // Le init est un builder, donc on peut supprimer direct.
          pCommand.delete(vIdx, vOffs);
          break;
        default:
          // Any other escaped char is kept and only its backslash is dropped, so backslash-x gives
          // x.
          pCommand.replace(vIdx - 1, vIdx + 1, Character.toString(vC));
          break;
      }
    }
    return pCommand;
  };

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // En mode ASCII strict ou si le flux de sortie n'est pas UTF-8, on revient à un échappement strict
    if (fAscciiStrict || pOutputCharset != "UTF-8") {
      StringBuilder vResult = new StringBuilder(pResult.length() * 2);
      for (int i = 0, l = pResult.length(); i < l; i++) {
        char vC = pResult.charAt(i);
        // Chars above 0x7F are written as backslash, u and the hex digits that encodeHexa4Chars
        // appends, so this output holds only ASCII. The slash is not escaped in either branch.
        if (vC > 0x7F) {
          vResult.append('\\');
          vResult.append('u');
          L10nUtils.encodeHexa4Chars(vC, vResult);
        } else
          switch (vC) {
            case '"':
              vResult.append("\\\"");
              break;
            case '\\':
              vResult.append("\\\\");
              break;
            case '\b': // \b 8: Back space
              vResult.append("\\b");
              break;
            case '\f': // \f 12: Form feed
              vResult.append("\\f");
              break;
            case '\n': // \n 10: New line
              vResult.append("\\n");
              break;
            case '\r': // \r 13: Carriage return
              vResult.append("\\r");
              break;
            case '\t': // \t 9:Tab
              vResult.append("\\t");
              break;
            default: {
              // Control chars below 0x20 that have no short escape also take the backslash-u form.
              if (vC < 0x20) {
                vResult.append('\\');
                vResult.append('u');
                L10nUtils.encodeHexa4Chars(vC, vResult);
              } else
                vResult.append(vC);
            }
              break;
          }
      }
      return vResult;
    } else {
      // On fait le strict minimum pour rester UTF-8. Le reste sera conservé en Unicode.
      StringBuilder vSb = null;
      for (int i = 0; i < pResult.length(); i++) {
        char vC = pResult.charAt(i);
        switch (vC) {
          case '"':
            // replace(i++, i, ...) evaluates to replace(old i, old i + 1), so the single char is
            // swapped in place for its two-char escape. i is left on the escape's second char, and
            // the loop's own increment then steps past the whole escape.
            pResult.replace(i++, i, "\\\"");
            break;
          case '\\':
            pResult.replace(i++, i, "\\\\");
            break;
          case '\b':
            pResult.replace(i++, i, "\\b");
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
          default:
            // Si c'est un caractere de contrôle
            if (vC < 0x20) {
              // On réutilise le stringBuilder s'il est disponible
              if (vSb == null) {
                vSb = new StringBuilder();
                vSb.append("\\u");
              } else
                vSb.setLength(2);
              L10nUtils.encodeHexa4Chars(vC, vSb);
              // Here one char becomes six, and after the loop increments, i lands on the first hex
              // digit. The digits still to be scanned are not special chars, so they pass through
              // unchanged.
              pResult.replace(i++, i, vSb.toString());
            }
        }
      }
      return pResult;
    }
  };

}
