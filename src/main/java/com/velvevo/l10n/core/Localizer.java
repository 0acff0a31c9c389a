package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nScanner;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Localiseur : il passe chaque octet et caractère reçu au scanner du format de la source en cours,
 * qui localise les commandes avec le dictionnaire et les handlers du localiseur. Une instance sert
 * une source à la fois ; initSource rend un clone (mis en pool à la fin de sa source) quand elle
 * est occupée ou qu'un pool existe déjà.
 */
public class Localizer extends OutputStream implements ILocalizer.ILocalizerForScanner, Appendable {

  protected IL10nDictionary fDictionary;

  protected ILocalizer.ILocalizerHandler fLocHandler;

  protected ILocalizer.ICommandErrorHandler fErrorHandler;

  /** Étapes où une erreur de commande lève une exception, toutes par défaut. */
  protected int fThrowExceptionConditions = ALLSTAGES;

  protected Map<String, Object> fProperties = new HashMap<>(3);

  /** Scanners déjà créés, un par type. */
  protected List<IL10nScanner.IScannerForLocalizer> fScanners = new ArrayList<>();

  protected String fCurrentUriSource;

  protected IL10nFormat fCurrentFormatSource;

  protected IL10nScanner.IScannerForLocalizer fCurrentScanner;

  /** Pool de clones, partagé par ce localiseur et ses clones. */
  protected List<Localizer> fPoolLocalizer;

  @Override
  public IL10nDictionary getDictionary() {
    return fDictionary;
  }

  @Override
  public void setDictionary(IL10nDictionary pDictionary) {
    fDictionary = pDictionary;
  }

  @Override
  public ILocalizer.ILocalizerHandler getLocalizerHandler() {
    return fLocHandler;
  }

  @Override
  public void setLocalizerHandler(ILocalizer.ILocalizerHandler pHandler) {
    fLocHandler = pHandler;
  }

  @Override
  public ILocalizer.ICommandErrorHandler getCommandErrorHandler() {
    return fErrorHandler;
  }

  @Override
  public void setCommandErrorHandler(ILocalizer.ICommandErrorHandler pHandler) {
    fErrorHandler = pHandler;
  }

  @Override
  public int getThrowExceptionOnError() {
    return fThrowExceptionConditions;
  }

  @Override
  public void setThrowExceptionOnError(int pStages) {
    fThrowExceptionConditions = pStages;
  }

  @Override
  public Map<String, Object> getProperties() {
    return fProperties;
  }

  @Override
  public void setProperty(String pName, Object pValue) {
    fProperties.put(pName, pValue);
  }

  @Override
  public String getUriSource() {
    return fCurrentUriSource;
  }

  @Override
  public IL10nFormat getFormatSource() {
    return fCurrentFormatSource;
  }

  @Override
  public IL10nScanner getScanner() {
    return fCurrentScanner;
  }

  @Override
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String, Object> pParamsDefault) throws Exception {
    Localizer vLoc = xGetFreeLocalizer();
    vLoc.xInitScanner(pUriSource, pFormat);
    vLoc.fCurrentScanner.initSource(pFormat, pParamsDefault);
    return vLoc;
  }

  @Override
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String, Object> pParamsDefault, OutputStream pOutput) throws Exception {
    Localizer vLoc = xGetFreeLocalizer();
    vLoc.xInitScanner(pUriSource, pFormat);
    vLoc.fCurrentScanner.initSource(pFormat, pParamsDefault, pOutput);
    return vLoc;
  }

  @Override
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String, Object> pParamsDefault, Appendable pOutput) throws Exception {
    Localizer vLoc = xGetFreeLocalizer();
    vLoc.xInitScanner(pUriSource, pFormat);
    vLoc.fCurrentScanner.initSource(pFormat, pParamsDefault, pOutput);
    return vLoc;
  }

  /**
   * Ce localiseur s'il est libre et sans pool, sinon un clone pris dans le pool ou créé.
   */
  protected Localizer xGetFreeLocalizer() {
    if (fCurrentUriSource == null && fPoolLocalizer == null) return this;
    Localizer vClone = null;
    if (fPoolLocalizer == null) {
      fPoolLocalizer = new ArrayList<>();
    } else if (fPoolLocalizer.size() > 0) {
      vClone = fPoolLocalizer.remove(fPoolLocalizer.size() - 1);
    }
    if (vClone == null) {
      vClone = (Localizer) cloneLocalizer();
      vClone.fPoolLocalizer = fPoolLocalizer;
    }
    return vClone;
  }

  /**
   * Un nouveau localiseur avec le même dictionnaire, les mêmes handlers, conditions d'exception et
   * propriétés.
   */
  @Override
  public ILocalizer cloneLocalizer() {
    Localizer vClone = new Localizer();
    vClone.setDictionary(fDictionary);
    vClone.setLocalizerHandler(fLocHandler);
    vClone.setCommandErrorHandler(fErrorHandler);
    vClone.setThrowExceptionOnError(fThrowExceptionConditions);
    vClone.fProperties.putAll(fProperties);
    return vClone;
  }

  protected void xInitScanner(String pUriSource, IL10nFormat pFormat) throws Exception {
    if (pFormat == null) throw new Exception("pFormat must be not null");
    fCurrentUriSource = pUriSource;
    fCurrentFormatSource = pFormat;
    fCurrentScanner = null;
    Class<? extends IL10nScanner.IScannerForLocalizer> vScannerType = pFormat.getScannerType();
    for (IL10nScanner.IScannerForLocalizer vScanner : fScanners) {
      if (vScanner.getClass() == vScannerType) fCurrentScanner = vScanner;
    }
    if (fCurrentScanner == null) {
      fCurrentScanner = vScannerType.getDeclaredConstructor().newInstance();
      fScanners.add(fCurrentScanner);
    }
    fCurrentScanner.initScanner(this, pFormat);
  }

  protected void xCheckSource(String pMethod) throws IOException {
    if (fCurrentScanner == null) throw new IOException("UriSource must be initialized in the Localizer before calling " + pMethod + "() method.");
  }

  @Override
  public void parseStream(InputStream pStream) throws IOException {
    xCheckSource("parseStream");
    fCurrentScanner.parseStream(pStream);
  }

  @Override
  public void parseStream(Reader pReader) throws IOException {
    xCheckSource("parseStream");
    fCurrentScanner.parseStream(pReader);
  }

  @Override
  public Appendable wrapLocalizerAsAppendable() throws IOException {
    xCheckSource("wrapLocalizerAsAppendable");
    return this;
  }

  @Override
  public OutputStream wrapLocalizerAsOutputStream() throws IOException {
    xCheckSource("wrapLocalizerAsOutputStream");
    return this;
  }

  @Override
  public Writer wrapLocalizerAsWriter() throws IOException {
    xCheckSource("wrapLocalizerAsWriter");
    return new Writer() {
      @Override
      public void write(char[] pBuf, int pOff, int pLen) throws IOException {
        Localizer.this.write(pBuf, pOff, pLen);
      }

      @Override
      public void flush() throws IOException {
        // Rien n'est gardé dans ce Writer : tout est passé au scanner.
      }

      @Override
      public void close() throws IOException {
        sourceEnded();
      }
    };
  }

  @Override
  public void write(int pByte) throws IOException {
    fCurrentScanner.write((byte) pByte);
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLength) throws IOException {
    fCurrentScanner.write(pBytes, pOffset, pLength);
  }

  public void write(char[] pChars, int pOffset, int pLength) throws IOException {
    fCurrentScanner.write(pChars, pOffset, pLength);
  }

  @Override
  public Appendable append(char pC) throws IOException {
    fCurrentScanner.append(pC);
    return this;
  }

  @Override
  public Appendable append(CharSequence pCsq) throws IOException {
    fCurrentScanner.append(pCsq);
    return this;
  }

  @Override
  public Appendable append(CharSequence pCsq, int pStart, int pEnd) throws IOException {
    fCurrentScanner.append(pCsq, pStart, pEnd);
    return this;
  }

  /**
   * Fin de la source : le scanner termine et ferme la sortie, puis le localiseur redevient libre
   * (et retourne au pool s'il y en a un).
   */
  @Override
  public void sourceEnded() throws IOException {
    xCheckSource("sourceEnded");
    try {
      fCurrentScanner.sourceEnded();
    } finally {
      fCurrentUriSource = null;
      if (fPoolLocalizer != null && !fPoolLocalizer.contains(this)) fPoolLocalizer.add(this);
    }
  }

  @Override
  public void close() throws IOException {
    sourceEnded();
  }

}
