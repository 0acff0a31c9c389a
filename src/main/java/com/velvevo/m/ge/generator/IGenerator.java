package com.velvevo.m.ge.generator;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.ILogMsg;

/**
 * Un générateur : produit, pour une formation, les fichiers d'une publication dans un dossier de
 * destination. Une génération prend la destination (initDestination), génère, puis la rend
 * (closeDestination) ; le statut de la dernière génération reste lisible dans la destination.
 */
public interface IGenerator {

  /** Statuts de la destination. */
  public static final int STATUSDEST_NULL = 0;
  public static final int STATUSDEST_WORKING = 1;
  public static final int STATUSDEST_OK = 2;
  public static final int STATUSDEST_WARNING = 3;
  public static final int STATUSDEST_FAILED = 4;
  public static final int STATUSDEST_FAILED_DESTLOCKED = 5;

  /**
   * Prend la destination pour une génération.
   * @return false si une autre génération tient déjà cette destination (rien n'est alors changé).
   */
  public boolean initDestination() throws Exception;

  /** Génère la formation pFormation (utilisateur, mode, skin et langue peuvent être null) ; la destination est prise. */
  public void generate(IWInstFormation pFormation, IUser pUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception;

  /** Termine la génération : fixe le statut final, écrit les traces, rend la destination. */
  public void closeDestination(boolean pSrcGeneratorInError) throws Exception;

  public ISrcNode getDestRoot();

  public void setDestRoot(ISrcNode pDestRoot) throws Exception;

  /** Informations sur la dernière génération (ou celle en cours) de la destination. */
  public DestInfo getDestInfos() throws Exception;

  /** Propriété de génération pPath, null si elle n'est pas fixée. */
  public Object getProperty(String pPath);

  public void setProperty(String pPath, Object pValue) throws Exception;

  /** Ajoute un message aux traces de la génération. */
  public void addTrace(ILogMsg.LogType pType, ILogMsg pMsg);

  /** Ajoute aux traces de la génération le message pMessage (format String.format de pArgs). */
  public void addTrace(String pMessage, ILogMsg.LogType pType, String... pArgs);

  /** Uri dans la publication du chemin pPubPath. */
  public String resolvePubPath2PubUri(String pPubPath) throws Exception;

  /** Uri dans la destination du fichier généré depuis le fichier pPubUri de la publication. */
  public String translatePubUri2DestUri(String pPubUri) throws Exception;

  /** Uri dans la destination du fichier généré depuis la source pSrcUri. */
  public String translateSrcUri2DestUri(String pSrcUri) throws Exception;

  /** Url, dans la publication, du fichier d'uri pDestUri de la destination. */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception;

  /** Résout un chemin préfixé (pub:, skin:, dest:, ou source) en uri dans son espace. */
  public IXxxUri resolveXxxPath(String pXxxPath, IHDialog pDialog, Object pParam) throws Exception;

  /** Noeud désigné par une uri résolue par resolveXxxPath. */
  public ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IHDialog pDialog) throws Exception;

  /** Le fichier de la publication, l'uri dans la destination et le dialogue de la page en cours d'écriture. */
  public void wSetCurrentPubFile(ISrcNode pCurrentSrcFile);

  public void wSetCurrentDestUri(String pDestUri);

  public void wSetCurrentDialog(IHDialog pCurrentDialog);

  /** Identifiant, unique dans la génération, de l'agent pAgent. */
  public String wGetIdUnique(IWAgent pAgent) throws Exception;

  /**
   * Uri dans l'un des espaces d'une génération : sources, publication, destination ou skin.
   */
  public interface IXxxUri extends Comparable {
    public static final int SRC = 0;
    public static final int PUB = 1;
    public static final int DEST = 2;
    public static final int SKIN = 3;

    public int getSpace();

    public String getUri();

    /** L'uri sans sa query string ("?..."). */
    public String getUriWoQS();
  }
}
