package com.velvevo.l10n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Interface d'un composant de localisation configurable
 */
public interface ILocalizer {
 
  /**
   * Each stage owns one distinct bit, so a set of stages can be stored in a single int mask.
   */
  public enum Stage {
    methodUpdate(0x1),
    decoding(0x2),
    parsing(0x4),
    visiting(0x8),
    localizerHandler(0x10),
    dictionaryResolving(0x20),
    dictionaryNoEntry(0x40),
    encoding(0x80),
    serializing(0x100),
    endSource(0x200);
    ;
    protected int fBit;
    Stage(int pBit){
      fBit = pBit;
    }
    public int getBit() {
      return fBit;
    }
  }
 
  public interface ILocalizerHandler {
    public abstract void handleCommand(IL10nCommand pCommand) throws IOException;
  }
 
  /**
   * Called when a command fails at a given stage, along with the text that came before it and the
   * output it can write to.
   */
  public interface ICommandErrorHandler {
   
    public void handleCommandError(ILocalizer pLocalizer, StringBuilder pBeforeText, IL10nCommand pCommand, Stage pStage, Exception pError, Appendable pOutput) throws IOException;
  }

  public static final int NOSTAGES = 0;
  /**
   * 0x3ff sets all ten stage bits, 0x1 through 0x200.
   */
  public static final int ALLSTAGES = 0x3ff;
  /**
   * 0x3ff with the 0x40 bit cleared gives 0x3bf: every stage except a missing dictionary entry.
   */
  public static final int ALL_EXCEPT_DIC_NOENTRY_STAGES = ALLSTAGES & ~Stage.dictionaryNoEntry.getBit();
 
  public interface ILocalizerForScanner extends ILocalizer {}

  public void setDictionary(IL10nDictionary pDictionnary);

  public IL10nDictionary getDictionary();

  public void setLocalizerHandler(ILocalizerHandler pLocalizerHandler);

  public ILocalizerHandler getLocalizerHandler();

  /**
   * Takes a mask built from Stage bits, such as NOSTAGES, ALLSTAGES or
   * ALL_EXCEPT_DIC_NOENTRY_STAGES.
   */
  public void setThrowExceptionOnError(int pStages);

  public int getThrowExceptionOnError();

  public void setCommandErrorHandler(ICommandErrorHandler pRawCommandHandler);

  public ICommandErrorHandler getCommandErrorHandler();
 
  public Map<String, Object> getProperties();

  public void setProperty(String pName, Object pParam);

  /**
   * Starts a new source identified by a prefixed URI and returns this localizer so calls can be
   * chained.
   */
  public abstract ILocalizer initSource(String pPrefixedUri, IL10nFormat pFormatI, Map<String, Object> pParamsDefault) throws Exception;

  public abstract ILocalizer initSource(String pPrefixedUri, IL10nFormat pFormatI, Map<String, Object> pParamsDefault, OutputStream pOutput) throws Exception;
 
  public abstract ILocalizer initSource(String pPrefixedUri, IL10nFormat pFormatI, Map<String, Object> pParamsDefault, Appendable pOutput) throws Exception;

  /**
   * Gives a separate localizer instance, for example to localize several sources with the same
   * configuration.
   */
  public abstract ILocalizer cloneLocalizer();

  public String getUriSource();

  public IL10nFormat getFormatSource();

  /**
   * Localize entire stream
   */
  public void parseStream(InputStream pStream) throws IOException;
 
  /**
   * Localize entire stream
   */
  public void parseStream(Reader pReader) throws IOException;
 
  /**
   * Wrap the localizer as a writer.
   * This write/update two buffers:
   * 1) a buffer with the orginal localized content
   * 2) a buffer serializing command into an alternate language
   *
   * The commands in alternate form is encoded using UTF8;
   */
  public Writer wrapLocalizerAsWriter() throws IOException;
 
  /**
   * Wrap the localizer as an Appendable.
   * This append/update two buffers:
   * 1) a buffer with the orginal localized content
   * 2) a buffer serializing command into an alternate language
   *
   * The commands in alternate form are encoded using UTF8;
   */
  public Appendable wrapLocalizerAsAppendable() throws IOException;
 
  /**
   * Wrap the localizer as an OutputStream.
   * This append/update two buffers:
   * 1) a buffer with the orginal localized content
   * 2) a buffer serializing command into an alternate language
   *
   * The commands in alternate form are encoded using UTF8;
   */
  public OutputStream wrapLocalizerAsOutputStream() throws IOException;

  public IL10nScanner getScanner();

  /**
   * Use it to in a filter and to close nicely the cmd opened (flush raw cmd and error handler) and to restore dictionnary, after you have finished writing.
   * Use it if you have no access to the wrapped writer
   */
  public void sourceEnded() throws IOException;
}
