package com.velvevo.l10n.scanmeth.properties;

import com.velvevo.l10n.ILocalizer.Stage;
import com.velvevo.l10n.core.Command;
import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.core.ScannerBase;

import java.io.IOException;

/**
 * Scanner d'un fichier properties (ISO-8859-1) : chaque entrée est une commande dont la clef est
 * celle de la propriété et le texte naturel sa valeur décodée. La valeur est remplacée par sa
 * localisation encodée ; les commentaires, lignes vides, clefs et séparateurs sont recopiés.
 */
public class PropertiesScanner extends ScannerBase {

  /** Unités (octets gardés dans un char, ou caractères) de l'entrée logique en cours. */
  protected StringBuilder fEntry = new StringBuilder();

  protected boolean fByteMode = true;

  @Override
  protected String xSourceCharset() {
    return L10nUtils.CHARSET_ISO88591;
  }

  @Override
  public void write(byte pByte) throws IOException {
    fByteMode = true;
    // Masking keeps bytes 0x80-0xFF as chars 128-255 instead of sign-extended values;
    // xUnitsToString casts them back.
    xUnit((char) (pByte & 0xFF));
  }

  @Override
  public Appendable append(char pChar) throws IOException {
    fByteMode = false;
    xUnit(pChar);
    return this;
  }

  protected void xUnit(char pUnit) throws IOException {
    fEntry.append(pUnit);
    // Only '\n' ends a line; the entry is treated once its last line is not continued.
    if (pUnit == '\n') {
      fCurrentLine++;
      if (!xIsContinued()) xTreatEntry();
    }
  }

  @Override
  protected void xEndSource() throws IOException {
    // A last entry with no trailing newline is still treated.
    if (fEntry.length() > 0) xTreatEntry();
  }

  /**
   * Vrai si l'entrée, qui n'est pas un commentaire, se poursuit sur la ligne suivante : sa dernière
   * ligne finit par un nombre impair de barres obliques inverses.
   */
  protected boolean xIsContinued() {
    int vStart = xSkipBlanks(fEntry, 0);
    if (vStart >= fEntry.length() || fEntry.charAt(vStart) == '#' || fEntry.charAt(vStart) == '!') return false;
    int i = fEntry.length() - 1;
    // A CRLF ending is stepped over so the backslashes before '\r' are counted.
    if (i > 0 && fEntry.charAt(i - 1) == '\r') i--;
    int vCount = 0;
    while (--i >= 0 && fEntry.charAt(i) == '\\') vCount++;
    // One backslash before the newline continues the entry; two form an escaped backslash and end
    // it.
    return vCount % 2 == 1;
  }

  protected void xTreatEntry() throws IOException {
    String vEntry = xUnitsToString(fEntry);
    fEntry.setLength(0);
    int vLen = vEntry.length();
    int vEndValue = vLen;
    if (vEndValue > 0 && vEntry.charAt(vEndValue - 1) == '\n') vEndValue--;
    if (vEndValue > 0 && vEntry.charAt(vEndValue - 1) == '\r') vEndValue--;
    int vKeyStart = xSkipBlanks(vEntry, 0);
    // Blank lines and '#' or '!' comments are copied unchanged.
    if (vKeyStart >= vEndValue || vEntry.charAt(vKeyStart) == '#' || vEntry.charAt(vKeyStart) == '!') {
      xWriteText(vEntry);
      return;
    }
    // Clef : jusqu'au premier séparateur non échappé.
    int vKeyEnd = vKeyStart;
    while (vKeyEnd < vEndValue) {
      char vC = vEntry.charAt(vKeyEnd);
      // An escaped char never ends the key, so in "a\=b=c" the key is "a\=b". Adding 2 may pass
      // vEndValue, hence the min below.
      if (vC == '\\') vKeyEnd += 2;
      else if (vC == '=' || vC == ':' || vC == ' ' || vC == '\t' || vC == '\f') break;
      else vKeyEnd++;
    }
    vKeyEnd = Math.min(vKeyEnd, vEndValue);
    int vValueStart = xSkipBlanks(vEntry, vKeyEnd);
    // Blanks, then at most one '=' or ':', then blanks: "k = v", "k:v" and "k v" all start the
    // value at 'v'.
    if (vValueStart < vEndValue && (vEntry.charAt(vValueStart) == '=' || vEntry.charAt(vValueStart) == ':')) vValueStart = xSkipBlanks(vEntry, vValueStart + 1);
    vValueStart = Math.min(vValueStart, vEndValue);
    String vRawValue = vEntry.substring(vValueStart, vEndValue);

    // Everything before the value, key and separator included, is copied as is.
    xWriteText(vEntry.substring(0, vValueStart));
    try {
      Command vCommand = new Command(fLocalizer);
      try {
        vCommand.putParam("key", PropertiesMethod.decodeText(xJoinLines(vEntry.substring(vKeyStart, vKeyEnd))).toString());
        vCommand.setNaturalText(xDecode(xJoinLines(vRawValue), fCharset).toString());
      } catch (Exception e) {
        xCommandError(vRawValue, null, Stage.decoding, e, fCharset);
        return;
      }
      xLocalizeCommand(vRawValue, vCommand, fCharset);
    } finally {
      // The line ending is written even when decoding fails and the method returns early.
      xWriteText(vEntry.substring(vEndValue));
    }
  }

  /**
   * Retire les continuations de ligne (barre oblique inverse, fin de ligne et blancs de la ligne
   * suivante) en gardant les autres échappements.
   */
  protected static StringBuilder xJoinLines(String pRaw) {
    StringBuilder vSb = new StringBuilder(pRaw.length());
    for (int i = 0, l = pRaw.length(); i < l; i++) {
      char vC = pRaw.charAt(i);
      if (vC == '\\' && i + 1 < l) {
        char vNext = pRaw.charAt(i + 1);
        if (vNext == '\r' || vNext == '\n') {
          i++;
          if (vNext == '\r' && i + 1 < l && pRaw.charAt(i + 1) == '\n') i++;
          // The -1 offsets the loop's i++. Example: "a\", newline, "   b" gives "ab".
          i = xSkipBlanks(pRaw, i + 1) - 1;
        } else {
          // Other escapes stay as pairs for the later decoding; a lone backslash at the end is
          // kept too.
          vSb.append(vC).append(vNext);
          i++;
        }
      } else {
        vSb.append(vC);
      }
    }
    return vSb;
  }

  protected static int xSkipBlanks(CharSequence pText, int pStart) {
    int i = pStart;
    while (i < pText.length() && (pText.charAt(i) == ' ' || pText.charAt(i) == '\t' || pText.charAt(i) == '\f')) i++;
    return i;
  }

  protected String xUnitsToString(StringBuilder pUnits) throws IOException {
    // Char input is already text; bytes are decoded with fCharset. The mode of the last unit
    // received decides for the whole entry.
    if (!fByteMode) return pUnits.toString();
    byte[] vBytes = new byte[pUnits.length()];
    for (int i = 0; i < vBytes.length; i++) vBytes[i] = (byte) pUnits.charAt(i);
    return new String(vBytes, fCharset);
  }

}
