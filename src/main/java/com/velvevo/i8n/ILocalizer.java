package com.velvevo.i8n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Interface d'un localiseur, associé à un <code>II8nScanner</code>.
 */
public interface ILocalizer {

  /**
   * A marker view handed to scanners through initScanner. It adds no members.
   */
  public static interface ILocalizerForScanner extends ILocalizer {
  }

  /**
   * Each stage owns one distinct power-of-two bit, so a set of stages fits in one int mask. For
   * example, parsing|encoding = 4|128 = 132.
   */
  public static enum Stage {
    methodUpdate(1),
    decoding(2),
    parsing(4),
    visiting(8),
    localizerHandler(16),
    dictionaryResolving(32),
    dictionaryNoEntry(64),
    encoding(128),
    serializing(256),
    endSource(512);

    protected int fBit;
    Stage(int pBit) {fBit = pBit;}
    public int getBit() {return fBit;}
    
  }
  
  /**
   * A mask with no stage set.
   */
  public static final int NOSTAGES = 0;

  /**
   * All ten bits: 1+2+4+...+512 = 1023. A new stage must also be OR-ed in here, or ALLSTAGES
   * leaves it out.
   */
  public static final int ALLSTAGES = Stage.methodUpdate.getBit() | Stage.decoding.getBit() | Stage.parsing.getBit() | Stage.visiting.getBit()
      | Stage.localizerHandler.getBit() | Stage.dictionaryResolving.getBit() | Stage.dictionaryNoEntry.getBit()
      | Stage.encoding.getBit() | Stage.serializing.getBit() | Stage.endSource.getBit();

  /**
   * 1023 with bit 64 cleared gives 959: every stage except a missing dictionary entry.
   */
  public static final int ALL_EXCEPT_DIC_NOENTRY_STAGES = ALLSTAGES & (~Stage.dictionaryNoEntry.getBit());

  public interface ICommandErrorHandler {

    /**
     * Gets the stage where the failure happened, the exception and the output, so the handler can
     * choose what text to write for the command.
     */
    public void handleCommandError(ILocalizer pLocalizer, StringBuilder pBuffer, II8nCommand pCommand,  Stage pStage, Exception pException, Appendable pOut) throws IOException ;

  }
  
  public static interface ILocalizerHandler {
    
    public void handleCommand(II8nCommand pCommand) throws IOException ;

  }
  
  /**
   * Fixe le dictionnaire du localiseur.
   * 
   * @param pDictionary
   */
  public void setDictionary(II8nDictionary pDictionary);

  /**
   * Renvoie le dictionnaire géré par le localiseur.
   * 
   * @return
   */
  public II8nDictionary getDictionary();

  /**
   * Fixe le handler appelé pour les commandes traitées par le localiseur.
   * 
   * @param pHandler
   */
  public void setLocalizerHandler(ILocalizerHandler pHandler);

  public ILocalizerHandler getLocalizerHandler();

  /**
   * Définit, sous forme de masque de bits des <code>Stage</code>, les phases du localizer où une
   * erreur provoque une exception.
   * 
   * @param pStages
   */
  public void setThrowExceptionOnError(int pStages);

  public int getThrowExceptionOnError();

  public void setCommandErrorHandler(ICommandErrorHandler pHandler);

  public ICommandErrorHandler getCommandErrorHandler() ;

  /**
   * Renvoie une Map des propriétés du localiseur.
   * 
   * @return une Map des propriétés du localiseur.
   */
  public Map<String, Object> getProperties();

  /**
   * Pose une propriété dans le localiseur.
   * 
   * @param pName
   *          le nom de la propriété à pousser.
   * @param pValue
   *          la valeur de la propriété à fixée sous forme d'objet.
   */
  public void setProperty(String pName, Object pValue);

  /**
   * Initialise la source du localiseur et son format. Cela doit avoir été fait avant le
   * <code>parseStream</code>.
   */
  public ILocalizer initSource(String pIsoLanguage, II8nFormat pFormatSource, Map<String,Object> pParams) throws Exception  ;

  /**
   * Same as initSource above, with output to a byte stream or to an Appendable.
   */
  public ILocalizer initSource(String pIsoLanguage, II8nFormat pFormatSource, Map<String,Object> pParams, OutputStream pOut) throws Exception  ;

  public ILocalizer initSource(String pIsoLanguage, II8nFormat pFormatSource, Map<String,Object> pParams, Appendable pOut) throws Exception  ;

  /**
   * Crée un clone du localiseur.
   * 
   * @return Un <code>ILocalizer</code> copie du localiseur
   */
  public ILocalizer cloneLocalizer();

  /**
   * Renvoie l'URI du document source du localizer.
   * 
   * @return l'URI du document source du localizer.
   */
  public String getUriSource();

   /**
   * Renvoie le format source Parser par le localizer.
   * 
   * @return le format source Parser par le localizer.
   */
  public II8nFormat getFormatSource();
  
  /**
   * Traite la source en entrée sous forme d'InputStream
   * 
   * @param pInputstream le flux d'entree à traiter pour le localizer.
   * @throws IOException
   */
  public void parseStream(InputStream pInputstream) throws IOException;

  /**
   * Traite la source en entrée sous forme d'un <code>Reader</code>.
   * 
   * @param pReader le reader d'entree à traiter pour le localizer
   * @throws IOException
   */
  public void parseStream(Reader pReader) throws IOException;

  /**
   * These expose the localizer as a character, Appendable or byte sink.
   */
  public Writer wrapLocalizerAsWriter() throws IOException;
  
  public Appendable wrapLocalizerAsAppendable() throws IOException;


  public OutputStream wrapLocalizerAsOutputStream() throws IOException;

  /**
   * Renvoie le scanner associé à ce localiseur
   * 
   * @return le scanner associé à ce localiseur
   */
  public II8nScanner getScanner();

  public void sourceEnded() throws IOException ;

  
}
