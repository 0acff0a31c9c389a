/*
 * Converts between XML-escaped text and plain text: decoding replaces the five named entities and
 * decimal or hexadecimal character references, and encoding escapes the five markup characters
 * and, unless the output charset is UTF-8, writes each non-ASCII code point as a decimal
 * reference.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * Texte ou valeur d'attribut XML : décode les entités lt, gt, amp, quot, apos et les références
 * numériques ; encode &lt; &amp; &gt; " et ', et hors UTF-8 les caractères non ASCII en références
 * numériques.
 */
public class XmlStrMethod extends MethodInlineBase {

  public XmlStrMethod() {
    super("xmlStr");
  }

  /**
   * Lets a subclass reuse this escaping under its own method code; DtdEntitieMethod passes
   * "dtdEntities".
   */
  protected XmlStrMethod(String pCode) {
    super(pCode);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    for (int i = pCommand.indexOf("&"); i >= 0; i = pCommand.indexOf("&", i + 1)) {
      int vEnd = pCommand.indexOf(";", i);
      // Any '&' without a later ';' fails the whole text, and nothing is returned.
      if (vEnd < 0) throw new IOException("Xml string not well formed : " + pCommand);
      String vEntity = pCommand.substring(i + 1, vEnd);
      String vChar;
      switch (vEntity) {
        case "lt": vChar = "<"; break;
        case "gt": vChar = ">"; break;
        case "amp": vChar = "&"; break;
        case "quot": vChar = "\""; break;
        case "apos": vChar = "'"; break;
        default:
          try {
            // Example: "#x41" is parsed in base 16 to 65 and gives "A". A bad number or an invalid
            // code point both raise IllegalArgumentException subclasses, reported as a malformed
            // reference.
            if (vEntity.startsWith("#x")) vChar = new String(Character.toChars(Integer.parseInt(vEntity.substring(2), 16)));
            else if (vEntity.startsWith("#")) vChar = new String(Character.toChars(Integer.parseInt(vEntity.substring(1))));
            else throw new IOException("Entity '&" + vEntity + ";' in Xml string is unknown : " + pCommand);
          } catch (IllegalArgumentException e) {
            throw new IOException("Character reference '&" + vEntity + ";' not well formed : " + pCommand, e);
          }
      }
      // i reste sur le caractère décodé : un '&' décodé n'est pas relu comme une entité.
      pCommand.replace(i, vEnd + 1, vChar);
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // Any charset other than the UTF-8 constant, null included, turns on numeric references.
    boolean vAscii = !L10nUtils.CHARSET_UTF8.equals(pOutputCharset);
    StringBuilder vSb = new StringBuilder(pResult.length() + 16);
    for (int i = 0, l = pResult.length(); i < l; i++) {
      char vC = pResult.charAt(i);
      switch (vC) {
        case '<': vSb.append("&lt;"); break;
        case '>': vSb.append("&gt;"); break;
        case '&': vSb.append("&amp;"); break;
        case '"': vSb.append("&quot;"); break;
        case '\'': vSb.append("&apos;"); break;
        default:
          if (vAscii && vC > 0x7F) {
            // For a surrogate pair, the full code point is written (U+1F600 gives "&#128512;") and
            // i skips the low surrogate, since charCount is 2.
            int vCodePoint = Character.codePointAt(pResult, i);
            vSb.append("&#").append(vCodePoint).append(';');
            i += Character.charCount(vCodePoint) - 1;
          } else {
            vSb.append(vC);
          }
      }
    }
    return vSb;
  }

}
