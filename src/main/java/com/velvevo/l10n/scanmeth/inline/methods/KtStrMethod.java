/*
 * Converts text between the escaped form used by the "ktStr" inline method and its plain form.
 * Decoding turns back-slash escapes into the characters they stand for, and encoding escapes
 * special and control characters. Both methods change the given builder in place and return that
 * same builder. Neither method uses its charset parameter.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

public class KtStrMethod extends MethodInlineBase {

   public KtStrMethod() {
      super("ktStr");
   }

   @Override
   protected StringBuilder xDecodeCommand(final StringBuilder pCommand, final String pInputCharset) throws IOException {
      int vIdx = pCommand.indexOf("\\");
      char vC;
      while (vIdx >= 0) {
         // vIdx now points at the char after the back-slash, so each replacement below spans
         // vIdx-1 to vIdx+1.
         vIdx++;
         if (vIdx == pCommand.length()) {
            throw new IOException("ktStr ending by a back-slash not allowed.");
         }
         vC = pCommand.charAt(vIdx);
         switch (vC) {
         case 't':
            pCommand.replace(vIdx - 1, vIdx + 1, "\t");
            break;
         case 'b':
            pCommand.replace(vIdx - 1, vIdx + 1, "\b");
            break;
         case 'n':
            pCommand.replace(vIdx - 1, vIdx + 1, "\n");
            break;
         case 'r':
            pCommand.replace(vIdx - 1, vIdx + 1, "\r");
            break;
         case '"':
            pCommand.replace(vIdx - 1, vIdx + 1, "\"");
            break;
         case '$':
            pCommand.replace(vIdx - 1, vIdx + 1, "$");
            break;
         case '\\':
            pCommand.replace(vIdx - 1, vIdx + 1, "\\");
            break;
         case 'u':
            // The four hex digits sit at vIdx+1 to vIdx+4, so vIdx+4 must be below the length;
            // with a length of 6 and vIdx at 1, 5 is below 6 and the escape is accepted.
            if (vIdx + 4 >= pCommand.length()) {
               throw new IOException("JsonStr : \\uXXXX escaping not well formed.");
            }
            int vOffs = vIdx + 1;
            int vUniCodeChar = L10nUtils.decodeHexa(pCommand.charAt(vOffs++), pCommand.charAt(vOffs++), pCommand.charAt(vOffs++), pCommand.charAt(vOffs++));
            // The decoded char takes the back-slash's place; the 'u' and the 4 hex digits are removed.
            pCommand.setCharAt(vIdx - 1, (char) vUniCodeChar);
            pCommand.delete(vIdx, vOffs);
            break;
         default:
            // Any other escaped char is kept without its back-slash, so "\q" becomes "q".
            pCommand.replace(vIdx - 1, vIdx + 1, Character.toString(vC));
            break;
         }
         // The search restarts just past the char that replaced the escape, so a back-slash
         // produced by a doubled one is not read as a new escape.
         vIdx = pCommand.indexOf("\\", vIdx);
      }
      return pCommand;
   }

   @Override
   protected StringBuilder xEncodeResult(final StringBuilder pResult, final String pOutputCharset) throws IOException {
      StringBuilder vSb = null;
      char vC;
      // replace(i++, i, ...) replaces the single char at i and skips the added back-slash.
      for (int i = 0; i < pResult.length(); i++) {
         vC = pResult.charAt(i);
         switch (vC) {
         case '\t':
            pResult.replace(i++, i, "\\t");
            break;
         case '\n':
            pResult.replace(i++, i, "\\n");
            break;
         case '\r':
            pResult.replace(i++, i, "\\r");
            break;
         case '"':
            pResult.replace(i++, i, "\\\"");
            break;
         case '$':
            pResult.replace(i++, i, "\\$");
            break;
         case '\\':
            pResult.replace(i++, i, "\\\\");
            break;
         default:
            if (vC < 32) {
               if (vSb == null) {
                  vSb = new StringBuilder();
                  vSb.append("\\u");
               } else {
                  vSb.setLength(2);
               }
               L10nUtils.encodeHexa4Chars(vC, vSb);
               pResult.replace(i++, i, vSb.toString());
            }
            break;
         }
      }
      return pResult;
   }

}
