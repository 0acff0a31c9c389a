package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

public class HtmlStrMethod extends MethodInlineBase {

  public HtmlStrMethod() {
    super("htmlStr");
  }
  public HtmlStrMethod(IL10nMethodInline pPrevious) {
    super("htmlStr", pPrevious);
  }

  /**
   * Décode les entités gt, lt, amp, quot, apos et les références numériques.
   */
  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    for (int i = 0; i < pCommand.length(); i++) {
      if (pCommand.charAt(i) == '&') {
        // An '&' with no later ';' is rejected, not copied through.
        int vEnd = pCommand.indexOf(";", i);
        if (vEnd < 0) throw new IOException("Xml string not well formed : " + pCommand);
        int vIdx = i + 1;
        if (vIdx < vEnd) {
          // Reads two chars at once. When only one char sits before ';', the second read is the
          // ';' itself, so "&a;" falls through to the unknown-entity error.
          char vC1 = pCommand.charAt(vIdx++), vC2 = pCommand.charAt(vIdx++);
          if (vC1 == 'g' && vC2 == 't') {
            pCommand.replace(i, vEnd + 1, ">");
            continue;
          } else if (vC1 == 'l' && vC2 == 't') {
            pCommand.replace(i, vEnd + 1, "<");
            continue;
          } else if (vC1 == '#') {
            if (vC2 == 'x') {
              // Numeric reference: "&#x41;" parses "41" in base 16, giving 'A'. The value is cast
              // to char, so code points above U+FFFF are truncated.
              pCommand.setCharAt(i, (char) Integer.parseInt(pCommand.substring(i + 3, vEnd), 16));
              pCommand.delete(i + 1, vEnd + 1);
            } else {
              pCommand.setCharAt(i, (char) Integer.parseInt(pCommand.substring(i + 2, vEnd)));
              pCommand.delete(i + 1, vEnd + 1);
            }
            // After each replacement, i points at the decoded char. A decoded '&' is then skipped
            // by the loop increment instead of being read as a new entity.
            continue;
          } else if (vIdx < vEnd) {
            char vC3 = pCommand.charAt(vIdx++);
            if (vC1 == 'a' && vC2 == 'm' && vC3 == 'p') {
              pCommand.replace(i, vEnd + 1, "&");
              continue;
            } else if (vIdx < vEnd) {
              char vC4 = pCommand.charAt(vIdx++);
              if (vC1 == 'q' && vC2 == 'u' && vC3 == 'o' && vC4 == 't') {
                pCommand.replace(i, vEnd + 1, "\"");
                continue;
              } else if (vC1 == 'a' && vC2 == 'p' && vC3 == 'o' && vC4 == 's') {
                pCommand.replace(i, vEnd + 1, "'");
                continue;
              }
            }
          }
        }
        throw new IOException("Entity '" + pCommand.substring(i, vEnd + 1) + "' in Html string is unknown : " + pCommand);
      }
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // Only UTF-8 output is supported, so every other charset throws. Apostrophes are not escaped
    // here, although decoding accepts &apos;.
    if ("UTF-8".equals(pOutputCharset)) {
      for (int i = 0; i < pResult.length(); i++) {
        switch (pResult.charAt(i)) {
          case '<':
            pResult.replace(i, i + 1, "&lt;");
            // Skips past the inserted entity: "&lt;" is 4 chars, so 3 here plus the loop's 1 lands
            // after it.
            i += 3;
            break;
          case '&':
            pResult.replace(i, i + 1, "&amp;");
            i += 4;
            break;
          case '>':
            pResult.replace(i, i + 1, "&gt;");
            i += 3;
            break;
          case '"':
            pResult.replace(i, i + 1, "&quot;");
            i += 5;
            break;
        }
      }
    } else {
      throw new IOException("htmlStr : encodeResult with outputCharset not UTF-8 is not implemented.");
    }
    return pResult;
  }

}
