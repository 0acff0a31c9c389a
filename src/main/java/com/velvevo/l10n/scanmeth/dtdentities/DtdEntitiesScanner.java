package com.velvevo.l10n.scanmeth.dtdentities;

import com.velvevo.l10n.ILocalizer.Stage;
import com.velvevo.l10n.core.Command;
import com.velvevo.l10n.core.ScannerBase;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanner d'une DTD d'entités (catalogue de textes) : chaque déclaration
 * <code>&lt;!ENTITY nom "valeur"&gt;</code> est une commande de clef nom et de texte naturel la
 * valeur décodée, remplacée par sa localisation. Commentaires, entités paramètres ou externes et
 * autres déclarations sont recopiés. La source est lue en entier avant d'être traitée.
 */
public class DtdEntitiesScanner extends ScannerBase {

  /**
   * Groups: 1 comment; 2 head up to the opening quote; 3 name; 4 quote; 5 value; 6 same quote then
   * '>'. Comments match first, so declarations inside them are skipped. A '%' cannot be in the
   * name, so parameter entities never match.
   */
  protected static final Pattern ENTITY = Pattern.compile("(<!--.*?-->)|(<!ENTITY\\s+([^\\s%\"'>]+)\\s+([\"']))(.*?)(\\4\\s*>)", Pattern.DOTALL);

  /** Octets (gardés dans un char) ou caractères de la source. */
  protected StringBuilder fSource = new StringBuilder();

  protected boolean fByteMode = true;

  @Override
  public void write(byte pByte) throws IOException {
    fByteMode = true;
    fSource.append((char) (pByte & 0xFF));
  }

  @Override
  public Appendable append(char pChar) throws IOException {
    fByteMode = false;
    fSource.append(pChar);
    return this;
  }

  @Override
  protected void xEndSource() throws IOException {
    String vText;
    if (fByteMode) {
      byte[] vBytes = new byte[fSource.length()];
      for (int i = 0; i < vBytes.length; i++) vBytes[i] = (byte) fSource.charAt(i);
      // Bytes are decoded only once the source is whole, so a multi-byte character split across
      // writes stays intact.
      vText = new String(vBytes, fCharset);
    } else {
      vText = fSource.toString();
    }
    fSource.setLength(0);
    Matcher vMatcher = ENTITY.matcher(vText);
    int vDone = 0;
    while (vMatcher.find()) {
      // A comment is copied later with the surrounding text.
      if (vMatcher.group(1) != null) continue;
      // Writes up to and including the opening quote. The value is replaced, and vDone at the
      // closing quote keeps that quote for the next write.
      xWriteText(vText.substring(vDone, vMatcher.end(2)));
      vDone = vMatcher.start(6);
      String vRawValue = vMatcher.group(5);
      Command vCommand = new Command(fLocalizer);
      vCommand.putParam("key", vMatcher.group(3));
      try {
        vCommand.setNaturalText(xDecode(new StringBuilder(vRawValue), fCharset).toString());
      } catch (Exception e) {
        // vDone is already past the value, so on failure the raw value appears only if the error
        // handler publishes it.
        xCommandError(vRawValue, null, Stage.decoding, e, fCharset);
        continue;
      }
      xLocalizeCommand(vRawValue, vCommand, fCharset);
    }
    xWriteText(vText.substring(vDone));
  }

}
