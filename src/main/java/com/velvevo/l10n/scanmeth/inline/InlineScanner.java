package com.velvevo.l10n.scanmeth.inline;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.ILocalizer.Stage;
import com.velvevo.l10n.core.ScannerBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scanner des commandes écrites dans le texte de la source entre un identifiant de début et un
 * identifiant de fin (par défaut <code>~{</code> et <code>}~</code>) ; le reste de la source est
 * recopié tel quel.
 * <p>
 * Le texte d'une commande est décodé par les méthodes de la pile (par exemple xmlStr dans un fichier
 * XML), lu par MethodInlineBase.defaultParseCommand (<code>?key=k&amp;uri=u;texte</code>,
 * <code>§uri&amp;key=k;texte</code> ou le texte seul, <code>;texte</code> pour un texte qui commencerait
 * par un caractère réservé), localisé, puis encodé par les mêmes méthodes en ordre inverse.
 * </p>
 * <p>
 * Une commande qui commence par l'identifiant de méthode (par défaut <code>#</code>) change la pile :
 * <code>~{#jsStr}~</code> empile la méthode jsStr pour la suite de la source (plusieurs codes se
 * séparent par des points), <code>~{#}~</code> dépile la dernière, et <code>~{#jsStr#?key=k;texte}~</code>
 * localise une seule commande avec jsStr empilée. Les codes sont ceux des méthodes disponibles du
 * format.
 * </p>
 */
public class InlineScanner extends ScannerBase {

  public static final IL10nFormat.InlineIdentifiers DEFAULT_IDENTIFIERS = new IL10nFormat.InlineIdentifiers("~{", "}~");

  public static final char DEFAULT_METHOD_IDENTIFIER = '#';

  /** Identifiants en vigueur, selon la pile des méthodes. */
  protected IL10nFormat.InlineIdentifiers fIdentifiers = DEFAULT_IDENTIFIERS;

  protected char fMethodIdentifier = DEFAULT_METHOD_IDENTIFIER;

  /**
   * Les unités reçues sont des octets (write) ou des caractères (append) ; un octet est gardé dans un
   * char de 0 à 255.
   */
  protected boolean fByteMode = true;

  /** Identifiants de début et de fin dans les unités du mode en cours. */
  protected char[] fStartUnits;

  protected char[] fEndUnits;

  /** Unités hors commande qui commencent peut-être l'identifiant de début. */
  protected StringBuilder fPending = new StringBuilder();

  /** Unités de la commande ouverte, null hors commande. */
  protected StringBuilder fCommand;

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParamsDefault) throws Exception {
    super.initSource(pFormat, pParamsDefault);
    // Drops the pending units and any open command left from a previous source.
    fPending.setLength(0);
    fCommand = null;
    // Identifiers are recomputed for this source's format and method stack.
    xUpdateFromStack();
  }

  @Override
  public void write(byte pByte) throws IOException {
    if (!fByteMode) xSetByteMode(true);
    xUnit((char) (pByte & 0xFF));
  }

  @Override
  public Appendable append(char pChar) throws IOException {
    if (fByteMode) xSetByteMode(false);
    xUnit(pChar);
    return this;
  }

  protected void xSetByteMode(boolean pByteMode) throws IOException {
    // Pending units must be written in the mode they were received in.
    xFlushPendingUnits();
    fByteMode = pByteMode;
    xUpdateUnits();
  }

  protected void xUnit(char pUnit) throws IOException {
    // In byte mode this counts 0x0A bytes. Units inside commands are counted too.
    if (pUnit == '\n') fCurrentLine++;
    if (fCommand == null) {
      fPending.append(pUnit);
      // Seules restent en attente les unités qui peuvent encore commencer l'identifiant.
      while (fPending.length() > 0 && !xStartsWith(fStartUnits, fPending)) {
        xOutUnit(fPending.charAt(0));
        fPending.deleteCharAt(0);
      }
      // Pending is always a prefix, so equal length means the whole identifier. It is dropped, not
      // output, and a command opens.
      if (fPending.length() == fStartUnits.length) {
        fPending.setLength(0);
        fCommand = new StringBuilder();
      }
    } else {
      fCommand.append(pUnit);
      // Checked after each unit, so the first end identifier closes the command: "a}~" gives the
      // content "a". Commands don't nest; a start identifier inside one stays as content.
      if (xEndsWith(fCommand, fEndUnits)) {
        fCommand.setLength(fCommand.length() - fEndUnits.length);
        String vContent = xUnitsToString(fCommand);
        fCommand = null;
        xTreatInlineCommand(vContent);
      }
    }
  }

  @Override
  protected void xEndSource() throws IOException {
    if (fCommand != null) {
      // Commande non fermée : son handler d'erreur peut la publier telle qu'elle est.
      String vRaw = fIdentifiers.getStartIdentifier() + xUnitsToString(fCommand);
      fCommand = null;
      xCommandError(vRaw, null, Stage.endSource, new IOException("Command not closed at the end of the source."), fCharset);
    }
    // Flushed last, so a trailing partial start identifier, such as a final '~', is output as
    // text.
    xFlushPendingUnits();
  }

  /**
   * Traite le contenu d'une commande (sans ses identifiants).
   */
  protected void xTreatInlineCommand(String pContent) throws IOException {
    // Uses the identifiers in force before this command, which may change them.
    String vRaw = fIdentifiers.getStartIdentifier() + pContent + fIdentifiers.getEndIdentifier();
    String vText = pContent;
    List<IL10nMethod> vOneShot = null;
    if (pContent.length() > 0 && pContent.charAt(0) == fMethodIdentifier) {
      int vEnd = pContent.indexOf(fMethodIdentifier, 1);
      List<IL10nMethod> vMethods;
      try {
        vMethods = xResolveMethods(vEnd < 0 ? pContent.substring(1) : pContent.substring(1, vEnd));
        // A pop that would empty the stack to fewer than one method is an error. "##text" is a
        // one-shot with no methods and is allowed.
        if (vEnd < 0 && vMethods.isEmpty() && fCurrentStackMethods.size() < 2) throw new IOException("No method to close.");
      } catch (IOException e) {
        xCommandError(vRaw, null, Stage.methodUpdate, e, fCharset);
        return;
      }
      if (vEnd < 0) {
        // Each pop removes one method, so "#a.b" needs two pops.
        if (vMethods.isEmpty()) fCurrentStackMethods.remove(fCurrentStackMethods.size() - 1);
        else fCurrentStackMethods.addAll(vMethods);
        // The change applies to the identifiers for the rest of the source.
        xUpdateFromStack();
        return;
      }
      vOneShot = vMethods;
      // "#jsStr#?key=k;texte" leaves "?key=k;texte".
      vText = pContent.substring(vEnd + 1);
    }
    // Holds the stack for this command only. It is cleared in finally, even on an error or early
    // return.
    fCommandStackMethods.addAll(fCurrentStackMethods);
    if (vOneShot != null) fCommandStackMethods.addAll(vOneShot);
    try {
      String vCharset = fCharset;
      IL10nMethodInline vTop = null;
      // From the top down: the highest inline method is the parser. The highest one imposing a
      // charset gives the charset, and the scan stops there.
      for (int i = fCommandStackMethods.size() - 1; i >= 0; i--) {
        IL10nMethod vMethod = fCommandStackMethods.get(i);
        if (vMethod instanceof IL10nMethodInline) {
          if (vTop == null) vTop = (IL10nMethodInline) vMethod;
          if (((IL10nMethodInline) vMethod).overrideCharset() != null) {
            vCharset = ((IL10nMethodInline) vMethod).overrideCharset();
            break;
          }
        }
      }
      StringBuilder vDecoded;
      try {
        // The stack charset can differ from fCharset.
        vDecoded = xDecode(new StringBuilder(vText), vCharset);
      } catch (Exception e) {
        xCommandError(vRaw, null, Stage.decoding, e, vCharset);
        return;
      }
      IL10nCommand vCommand;
      try {
        // No inline method, or a null result from it, falls back to the default parsing.
        vCommand = vTop != null ? vTop.overrideParseCommand(vDecoded, fLocalizer) : null;
        if (vCommand == null) vCommand = MethodInlineBase.defaultParseCommand(vDecoded, fLocalizer);
      } catch (Exception e) {
        xCommandError(vRaw, null, Stage.parsing, e, vCharset);
        return;
      }
      xLocalizeCommand(vRaw, vCommand, vCharset);
    } finally {
      fCommandStackMethods.clear();
    }
  }

  /**
   * @param pCodes codes de méthodes séparés par des points, vide pour aucune
   */
  protected List<IL10nMethod> xResolveMethods(String pCodes) throws IOException {
    List<IL10nMethod> vMethods = new ArrayList<>();
    if (pCodes.isEmpty()) return vMethods;
    Map<String, IL10nMethod> vAvailable = fFormat.getAvailableMethods();
    // Any unknown code rejects the whole list, so nothing is pushed.
    for (String vCode : pCodes.split("\\.")) {
      IL10nMethod vMethod = vAvailable != null ? vAvailable.get(vCode) : null;
      if (vMethod == null) throw new IOException("Unknown method '" + vCode + "' in format " + fFormat.getCode() + ".");
      vMethods.add(vMethod);
    }
    return vMethods;
  }

  /**
   * Identifiants et identifiant de méthode : ceux imposés par la méthode la plus haute de la pile
   * qui en impose, sinon ceux du format, sinon ceux par défaut.
   */
  protected void xUpdateFromStack() {
    IL10nFormat.InlineIdentifiers vIdentifiers = null;
    char vMethodIdentifier = 0;
    // Each property comes from the highest method imposing it, independently. Identifiers and
    // method identifier may come from different methods.
    for (int i = fCurrentStackMethods.size() - 1; i >= 0; i--) {
      IL10nMethod vMethod = fCurrentStackMethods.get(i);
      if (vMethod instanceof IL10nMethodInline) {
        if (vIdentifiers == null) vIdentifiers = ((IL10nMethodInline) vMethod).overrideInlineIdentifiers();
        if (vMethodIdentifier == 0) vMethodIdentifier = ((IL10nMethodInline) vMethod).overrideMethodIdentifier();
      }
    }
    if (vIdentifiers == null) vIdentifiers = fFormat.getInlineIdentifiers();
    fIdentifiers = vIdentifiers != null ? vIdentifiers : DEFAULT_IDENTIFIERS;
    // The format is not consulted for the method identifier.
    fMethodIdentifier = vMethodIdentifier != 0 ? vMethodIdentifier : DEFAULT_METHOD_IDENTIFIER;
    xUpdateUnits();
  }

  protected void xUpdateUnits() {
    if (fByteMode) {
      // In byte mode the identifiers are compared as encoded bytes, widened like received units.
      fStartUnits = xBytesAsUnits(fIdentifiers.getStartIdentifierBytes());
      fEndUnits = xBytesAsUnits(fIdentifiers.getEndIdentifierBytes());
    } else {
      fStartUnits = fIdentifiers.getStartIdentifierChars();
      fEndUnits = fIdentifiers.getEndIdentifierChars();
    }
  }

  protected static char[] xBytesAsUnits(byte[] pBytes) {
    char[] vUnits = new char[pBytes.length];
    // & 0xFF keeps bytes 0x80-0xFF as 128-255. Without it, byte -1 would become char 0xFFFF.
    for (int i = 0; i < pBytes.length; i++) vUnits[i] = (char) (pBytes[i] & 0xFF);
    return vUnits;
  }

  /** Vrai si pUnits commence par pPrefix. */
  protected static boolean xStartsWith(char[] pUnits, CharSequence pPrefix) {
    // An empty prefix matches.
    if (pPrefix.length() > pUnits.length) return false;
    for (int i = 0; i < pPrefix.length(); i++) {
      if (pUnits[i] != pPrefix.charAt(i)) return false;
    }
    return true;
  }

  /** Vrai si pUnits finit par pSuffix. */
  protected static boolean xEndsWith(StringBuilder pUnits, char[] pSuffix) {
    // Only the tail is compared, so each unit costs at most the identifier length.
    int vOffset = pUnits.length() - pSuffix.length;
    if (vOffset < 0) return false;
    for (int i = 0; i < pSuffix.length; i++) {
      if (pUnits.charAt(vOffset + i) != pSuffix[i]) return false;
    }
    return true;
  }

  protected String xUnitsToString(StringBuilder pUnits) throws IOException {
    if (!fByteMode) return pUnits.toString();
    byte[] vBytes = new byte[pUnits.length()];
    // The cast undoes the widening: char 233 gives byte 0xE9.
    for (int i = 0; i < vBytes.length; i++) vBytes[i] = (byte) pUnits.charAt(i);
    return new String(vBytes, fCharset);
  }

  protected void xOutUnit(char pUnit) throws IOException {
    if (fByteMode) xWriteByte(pUnit);
    else xWriteChar(pUnit);
  }

  protected void xFlushPendingUnits() throws IOException {
    for (int i = 0; i < fPending.length(); i++) xOutUnit(fPending.charAt(i));
    fPending.setLength(0);
  }

}
