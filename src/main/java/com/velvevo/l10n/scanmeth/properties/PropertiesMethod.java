/*
 * Handles Java properties-file escaping: the static decodeText turns backslash escapes into their
 * chars, and the static encodeResult escapes text for use as a key or value. The IL10nMethod
 * instance methods call these helpers and pass commands through unchanged. Every result is encoded
 * as a value, and fIsUtf8 decides which non-ASCII chars stay literal; the charset arguments are
 * not used.
 */
package com.velvevo.l10n.scanmeth.properties;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;

public class PropertiesMethod implements IL10nMethod {

  public static StringBuilder decodeText(StringBuilder pText) throws IOException {
    // Text without a backslash comes back as the same builder, and otherwise a new one is built,
    // so callers must use the returned object.
    if (pText.indexOf("\\") < 0) return pText;
    StringBuilder vResult = new StringBuilder(pText.length());
    for (int i = 0, l = pText.length(); i < l; i++) {
      char vC = pText.charAt(i);
      if (vC == '\\') {
        // A backslash as the last char is dropped, and the text decoded so far is returned.
        if (i + 1 == l)
          return vResult;
        i++;
        char vC2 = pText.charAt(i);
        switch (vC2) {
          case 't':
            vResult.append('\t');
            break;
          case 'n':
            vResult.append('\n');
            break;
          case 'f':
            vResult.append('\f');
            break;
          case 'r':
            vResult.append('\r');
            break;
          case 'u':
            // Si c'est un unicode (4 hexa)
            if (i + 4 >= l) {
              throw new IOException("Premature end of string for decoding \\uXXXX.");
            }
            char vHex1 = pText.charAt(++i);
            char vHex2 = pText.charAt(++i);
            char vHex3 = pText.charAt(++i);
            char vHex4 = pText.charAt(++i);
            char vChar = (char) L10nUtils.decodeHexa(vHex1, vHex2, vHex3, vHex4);
            vResult.append(vChar);
            break;
          default:
            // Any other escaped char is kept without its backslash: a doubled backslash gives one
            // backslash, and backslash-= gives =.
            vResult.append(vC2);
            break;
        }
      } else
        vResult.append(vC);
    }
    return vResult;
  }

  public static StringBuilder encodeResult(StringBuilder pText, boolean pIsKey, boolean pIsUtf8) throws IOException {
    StringBuilder vResult = new StringBuilder((int) (pText.length() * 1.2));
    for (int i = 0, l = pText.length(); i < l; i++) {
      char vC = pText.charAt(i);
      // Chars from '>' to '~' need no escaping, except the backslash, which is doubled. Letters
      // and most punctuation fall in this range.
      if ((vC > '=') && (vC < 127)) {
        if (vC == '\\') {
          vResult.append('\\');
          vResult.append('\\');
        } else
          vResult.append(vC);
      } else {
        switch (vC) {
          case '\t':
            vResult.append('\\');
            vResult.append('t');
            break;
          case '\r':
            vResult.append('\\');
            vResult.append('r');
            break;
          case '\n':
            vResult.append('\\');
            vResult.append('n');
            break;
          case '\f':
            vResult.append('\\');
            vResult.append('f');
            break;
          case ' ':
            if ((i == 0) || pIsKey) // Les espaces ne sont échappés qu'en début de chaîne ou dans une clef
              vResult.append('\\');
            vResult.append(' ');
            break;
          case '#':
          case '!':
          case '=':
          case ':':
            vResult.append('\\');
            vResult.append(vC);
            break;
          default: // Caractères de contrôle, hors ASCII si pIsUtf8 et hors ISO-8859-1 sinon, encodés en Unicode
            // Example: é (0xE9) stays literal when pIsUtf8 is false, but it is escaped when
            // pIsUtf8 is true because it is above '~'.
            if ((vC < ' ') || (vC > (pIsUtf8 ? '~' : 0xFF))) {
              vResult.append('\\');
              vResult.append('u');
              L10nUtils.encodeHexa4Chars(vC, vResult);
            } else
              vResult.append(vC);
        }
      }
    }
    return vResult;
  }

  /**
   * Wraps the text in a builder and returns the builder overload's result as a String.
   */
  public static String encodeResult(String pText, boolean pIsKey, boolean pIsUtf8) throws IOException {
    return encodeResult(new StringBuilder(pText), pIsKey, pIsUtf8).toString();
  }

  protected String fCode;
  /**
   * False unless the three-argument constructor sets it; only the instance encodeResult reads it.
   */
  protected boolean fIsUtf8 = false;

  public PropertiesMethod() {
    fCode = "properties";
  }

  public PropertiesMethod(String pCode) {
    fCode = pCode;
  }

  public PropertiesMethod(String pCode, boolean pIsUtf8) {
    fCode = pCode;
    fIsUtf8 = pIsUtf8;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  @Override
  public StringBuilder decodeText(StringBuilder pText, String pInputCharset) throws IOException {
    return decodeText(pText);
  }

  @Override
  public IL10nCommand visitCommand(IL10nCommand pCommand) throws IOException {
    return pCommand;
  }

  @Override
  public StringBuilder encodeResult(StringBuilder pText, String pOutputCharset) throws IOException {
    // Always encodes as a value, so only a leading space gets a backslash. pOutputCharset is
    // ignored in favour of fIsUtf8.
    return encodeResult(pText, false, fIsUtf8);
  }

}
