package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.IL10nScanner;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.ILocalizer.Stage;
import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base des scanners : état de la source en cours (format, pile des méthodes, paramètres, sortie),
 * écriture dans la sortie, et traitement d'une commande lue jusqu'à l'écriture de sa localisation.
 * <p>
 * Les octets reçus hors des commandes sont recopiés tels quels dans une sortie OutputStream ;
 * les textes (localisations, caractères reçus) y sont écrits dans le charset de la source.
 * Vers une sortie Appendable, les octets sont décodés dans ce charset.
 * </p>
 */
public abstract class ScannerBase implements IL10nScanner.IScannerForLocalizer {

  /**
   * Une seule instance : sa pile est celle du chargement de la classe, pas celle du lieu de l'erreur.
   */
  protected static final IOException EXCEPTION_NOENTRYDICTIONARY = new IOException("No entry found in dictionary.");

  protected ILocalizer.ILocalizerForScanner fLocalizer;

  protected IL10nFormat fFormat;

  /** Pile des méthodes de la source, la méthode de départ en bas. */
  protected List<IL10nMethod> fCurrentStackMethods = new ArrayList<>();

  /** Pile des méthodes de la commande en cours de traitement, vide entre deux commandes. */
  protected List<IL10nMethod> fCommandStackMethods = new ArrayList<>();

  protected Map<String, Object> fCurrentParams = new HashMap<>();

  protected OutputStream fResultOutputStream;

  protected Appendable fResultAppendable;

  /** Écrit les textes dans fResultOutputStream, créé au premier texte. */
  protected Writer fStreamWriter;

  /** Octets en attente de décodage vers fResultAppendable. */
  protected ByteArrayOutputStream fPendingBytes = new ByteArrayOutputStream();

  /** Charset de la source. */
  protected String fCharset = L10nUtils.CHARSET_UTF8;

  protected int fCurrentLine;

  protected byte[] fParseStreamBuf;

  protected char[] fParseStreamCharBuf;

  @Override
  public void initScanner(ILocalizer.ILocalizerForScanner pLocalizer, IL10nFormat pFormat) {
    fLocalizer = pLocalizer;
    fFormat = pFormat;
  }

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParamsDefault) throws Exception {
    // This is checked before any reset, so a rejected call leaves the previous state intact.
    if (pFormat == null) throw new Exception("pFormat must be not null");
    fFormat = pFormat;
    fCurrentStackMethods.clear();
    // The start method stays at the bottom of the stack for the whole source.
    fCurrentStackMethods.add(pFormat.getStartMethod());
    fCommandStackMethods.clear();
    fCurrentParams.clear();
    if (pParamsDefault != null) fCurrentParams.putAll(pParamsDefault);
    // The output is cleared here and set by the overloads afterwards. Without an output,
    // everything written is dropped.
    fResultOutputStream = null;
    fResultAppendable = null;
    fStreamWriter = null;
    // Bytes left over from the previous source must not be decoded into the new output.
    fPendingBytes.reset();
    fCurrentLine = 1;
    // This must come after fFormat is assigned, since xSourceCharset reads it.
    fCharset = xSourceCharset();
  }

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParamsDefault, OutputStream pOutput) throws Exception {
    initSource(pFormat, pParamsDefault);
    // The output is set after initSource, which clears it.
    fResultOutputStream = pOutput;
  }

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParamsDefault, Appendable pOutput) throws Exception {
    initSource(pFormat, pParamsDefault);
    fResultAppendable = pOutput;
  }

  /**
   * Charset de la source : celui qu'impose la méthode de départ, sinon UTF-8.
   */
  protected String xSourceCharset() {
    IL10nMethod vStart = fFormat.getStartMethod();
    String vCharset = vStart instanceof IL10nMethodInline ? ((IL10nMethodInline) vStart).overrideCharset() : null;
    return vCharset != null ? vCharset : L10nUtils.CHARSET_UTF8;
  }

  @Override
  public List<IL10nMethod> getCurrentStackMethods() {
    return fCurrentStackMethods;
  }

  @Override
  public List<IL10nMethod> getCommandStackMethods() {
    // Outside a command, the source stack is used, so xDecode and xEncode work in both cases.
    return fCommandStackMethods.size() > 0 ? fCommandStackMethods : fCurrentStackMethods;
  }

  @Override
  public Map<String, Object> getCurrentParams() {
    return fCurrentParams;
  }

  @Override
  public int getCurrentLine() {
    return fCurrentLine;
  }

  @Override
  public void parseStream(InputStream pStream) throws IOException {
    try {
      // The buffer is allocated once and reused for every source.
      if (fParseStreamBuf == null) fParseStreamBuf = new byte[8192];
      int vRead = 0;
      // The loop ends on -1; a read of 0 writes nothing and reads again.
      while (vRead >= 0) {
        vRead = pStream.read(fParseStreamBuf);
        if (vRead > 0) write(fParseStreamBuf, 0, vRead);
      }
    } finally {
      // The stream is closed even on failure. sourceEnded is not called from here.
      pStream.close();
    }
  }

  @Override
  public void parseStream(Reader pReader) throws IOException {
    try {
      if (fParseStreamCharBuf == null) fParseStreamCharBuf = new char[4096];
      int vRead = 0;
      while (vRead >= 0) {
        vRead = pReader.read(fParseStreamCharBuf);
        if (vRead > 0) write(fParseStreamCharBuf, 0, vRead);
      }
    } finally {
      pReader.close();
    }
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLen) throws IOException {
    for (int i = pOffset, vEnd = pOffset + pLen; i < vEnd; i++) write(pBytes[i]);
  }

  @Override
  public void write(char[] pChars, int pOffset, int pLen) throws IOException {
    // Characters go through append(char) one by one, not through the byte path.
    for (int i = pOffset, vEnd = pOffset + pLen; i < vEnd; i++) append(pChars[i]);
  }

  @Override
  public Appendable append(CharSequence pCsq) throws IOException {
    return append(pCsq, 0, pCsq.length());
  }

  @Override
  public Appendable append(CharSequence pCsq, int pStart, int pEnd) throws IOException {
    for (int i = pStart; i < pEnd; i++) append(pCsq.charAt(i));
    return this;
  }

  /**
   * Termine la source (xEndSource), vide les tampons puis ferme la sortie : un flux est fermé, un
   * Appendable seulement s'il est un Writer.
   */
  @Override
  public void sourceEnded() throws IOException {
    try {
      // xEndSource runs first because it may still write. Pending bytes and buffered text are
      // flushed after it, before the output is closed.
      xEndSource();
      xFlushPendingBytes();
      if (fStreamWriter != null) fStreamWriter.flush();
    } finally {
      // The outputs are closed and dropped even when ending the source fails.
      if (fResultOutputStream != null) {
        fResultOutputStream.close();
        fResultOutputStream = null;
      }
      if (fResultAppendable != null) {
        // An Appendable that is not a Writer is left open for the caller.
        if (fResultAppendable instanceof Writer) ((Writer) fResultAppendable).close();
        fResultAppendable = null;
      }
      fStreamWriter = null;
      // The command stack is emptied so that getCommandStackMethods falls back to the source
      // stack.
      fCommandStackMethods.clear();
    }
  }

  /**
   * Fin de la source : traite ce que le scanner garde encore.
   */
  protected abstract void xEndSource() throws IOException;

  // ***************
  // Sortie
  // ***************

  protected boolean xHasOutput() {
    return fResultOutputStream != null || fResultAppendable != null;
  }

  /** Écrit un octet lu dans la source. */
  protected void xWriteByte(int pByte) throws IOException {
    if (fResultOutputStream != null) {
      // Flushing first keeps the order: text still buffered in the writer would otherwise land
      // after this byte.
      if (fStreamWriter != null) fStreamWriter.flush();
      fResultOutputStream.write(pByte);
    } else if (fResultAppendable != null) {
      // Bytes are kept until text follows or the source ends, so that a character spread over
      // several bytes is decoded whole.
      fPendingBytes.write(pByte);
    }
  }

  /** Écrit un texte. */
  protected void xWriteText(CharSequence pText) throws IOException {
    if (fResultOutputStream != null) {
      // The writer is created on the first text, in the source charset. It is only flushed, never
      // closed itself.
      if (fStreamWriter == null) fStreamWriter = new OutputStreamWriter(fResultOutputStream, fCharset);
      fStreamWriter.append(pText);
    } else if (fResultAppendable != null) {
      // Pending bytes are decoded first so they precede this text.
      xFlushPendingBytes();
      fResultAppendable.append(pText);
    }
  }

  protected void xWriteChar(char pChar) throws IOException {
    // The direct path is taken only when no bytes are pending; otherwise the character would come
    // before them.
    if (fResultAppendable != null && fPendingBytes.size() == 0) {
      fResultAppendable.append(pChar);
    } else {
      xWriteText(String.valueOf(pChar));
    }
  }

  protected void xFlushPendingBytes() throws IOException {
    if (fPendingBytes.size() > 0) {
      String vText = fPendingBytes.toString(fCharset);
      fPendingBytes.reset();
      // Bytes are pending only when the output is an Appendable, so fResultAppendable is set here.
      fResultAppendable.append(vText);
    }
  }

  // ***************
  // Traitement des commandes
  // ***************

  /**
   * Décode le texte d'une commande par les méthodes de sa pile, de la méthode de départ à la
   * dernière empilée.
   */
  protected StringBuilder xDecode(StringBuilder pText, String pCharset) throws IOException {
    List<IL10nMethod> vStack = getCommandStackMethods();
    // With a stack [start, m1], start decodes first and then m1. xEncode runs m1 first and then
    // start.
    for (int i = 0; i < vStack.size(); i++) pText = vStack.get(i).decodeText(pText, pCharset);
    return pText;
  }

  /**
   * Encode un résultat par les méthodes de la pile, de la dernière empilée à la méthode de départ.
   */
  protected StringBuilder xEncode(StringBuilder pResult, String pCharset) throws IOException {
    List<IL10nMethod> vStack = getCommandStackMethods();
    for (int i = vStack.size() - 1; i >= 0; i--) pResult = vStack.get(i).encodeResult(pResult, pCharset);
    return pResult;
  }

  /**
   * Localise une commande lue : visite par les méthodes, handler du localiseur, dictionnaire, encodage
   * et écriture du résultat. Chaque échec passe par xCommandError avec son étape.
   * 
   * @param pRaw la commande telle qu'elle est écrite dans la source
   */
  protected void xLocalizeCommand(String pRaw, IL10nCommand pCommand, String pCharset) throws IOException {
    IL10nCommand vCommand = pCommand;
    Stage vStage = Stage.visiting;
    CharSequence vText = null;
    try {
      List<IL10nMethod> vStack = getCommandStackMethods();
      // Each visit may replace the command, and the later methods, the handler and the dictionary
      // see the replacement.
      for (int i = 0; i < vStack.size(); i++) vCommand = vStack.get(i).visitCommand(vCommand);
      // vStage is advanced before each step so that the catch reports the step that failed.
      vStage = Stage.localizerHandler;
      ILocalizer.ILocalizerHandler vHandler = fLocalizer.getLocalizerHandler();
      if (vHandler != null) vHandler.handleCommand(vCommand);
      vStage = Stage.dictionaryResolving;
      IL10nDictionary vDictionary = fLocalizer.getDictionary();
      if (vDictionary != null) vText = vDictionary.getLocalizedText(vCommand);
      // A null text skips encoding and writing, and is reported below.
      if (vText != null) {
        vStage = Stage.encoding;
        StringBuilder vResult = xEncode(new StringBuilder(vText), pCharset);
        vStage = Stage.serializing;
        xWriteText(vResult);
      }
    } catch (Exception e) {
      // The command passed is the last one returned by the visits that succeeded.
      xCommandError(pRaw, vCommand, vStage, e, pCharset);
      return;
    }
    // This is outside the try, so an exception raised for a missing entry is not caught and
    // reported a second time.
    if (vText == null) xCommandError(pRaw, vCommand, Stage.dictionaryNoEntry, EXCEPTION_NOENTRYDICTIONARY, pCharset);
  }

  /**
   * Erreur sur une commande : une exception si l'étape est dans le masque du localiseur, sinon
   * l'appel de son handler d'erreur. Ce que ce handler écrit est encodé par les méthodes de la
   * commande quand elle a pu être lue (son texte naturel), écrit tel quel sinon (la commande brute).
   * 
   * @param pCommand null si la commande n'a pas pu être lue
   */
  protected void xCommandError(String pRaw, IL10nCommand pCommand, Stage pStage, Exception pExc, String pCharset) throws IOException {
    // The stage is tested against the localizer's bit mask; when its bit is set, the failure is
    // thrown with the original exception as cause.
    if ((fLocalizer.getThrowExceptionOnError() & pStage.getBit()) != 0) {
      throw new IOException("Localization of " + pRaw + " in " + fLocalizer.getUriSource() + " failed at stage " + pStage + ": " + pExc.getMessage(), pExc);
    }
    ILocalizer.ICommandErrorHandler vHandler = fLocalizer.getCommandErrorHandler();
    if (vHandler == null) return;
    // Without an output the handler receives null, and nothing is written.
    StringBuilder vOut = xHasOutput() ? new StringBuilder() : null;
    vHandler.handleCommandError(fLocalizer, new StringBuilder(pRaw), pCommand, pStage, pExc, vOut);
    if (vOut == null || vOut.length() == 0) return;
    StringBuilder vText = vOut;
    // The output is not re-encoded when encoding is the stage that failed, nor when the command
    // could not be read.
    if (pCommand != null && pStage != Stage.encoding) {
      try {
        vText = xEncode(new StringBuilder(vOut), pCharset);
      } catch (IOException e) {
        // If encoding fails, the handler's output is written as it is.
        vText = vOut;
      }
    }
    xWriteText(vText);
  }

}
