/*
 * Declares the contract of a page generator: a destination lifecycle of initDestination, generate,
 * closeDestination and reset with an int status, a property map keyed by the string constants
 * below, and conversion of paths and URIs between the spaces that IXxxUri numbers SRC, PUB and
 * DEST. The w-prefixed methods are hooks used while a generation runs, for dialogs, file models,
 * include resolvers, the current page and trace entries. AntGenerator implements it through
 * GeneratorBase.
 */
package com.velvevo.m.ge.generateur;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.util.Iterator;

import javax.xml.transform.Templates;

public interface IGenerator {
  /**
   * Destination status codes, the distinct ints 0 to 5; getDestStatus returns an int status.
   */
  public static final int STATUSDEST_NULL = 0;

  public static final int STATUSDEST_WORKING = 1;

  public static final int STATUSDEST_OK = 2;

  public static final int STATUSDEST_WARNING = 3;

  public static final int STATUSDEST_FAILED = 4;

  public static final int STATUSDEST_FAILED_DESTLOCKED = 5;

  /**
   * Keys for getProperty and setProperty; AntGenerator passes every non-null String-valued
   * property to its Ant project as a user property under the same key.
   */
  public static final String KEYPROPERTY_GENBYDIFF = "generate.by.difference";

  public static final String KEYPROPERTY_DESTROOTFILE = "destination.root.filepath";

  public static final String KEYPROPERTY_DESTTRACEFILE = "destination.trace.filepath";

  public static final String KEYPROPERTY_DESTTRACEFILE_DEL = "destination.trace.deletefile";

  public static final String DELETEFILE_NEVER = "never";

  public static final String DELETEFILE_ALWAYS = "always";

  public static final String DELETEFILE_IFOK = "ifStatusOk";

  public static final String DESTROOTFILE_NULL = "#null";

  /**
   * AntGenerator sets an Ant user property of this name to the destination root in file-URL form,
   * so build.xml can refer to it.
   */
  public static final String NAMEVAR_FOLDERDEST = "vFolderDest";

  public static final String NAMEVAR_FILEDEST = "vFileDest";

  /**
   * In AntGenerator, initDestination runs the base version and then drops the root dialog and the
   * resource copy cache, so a new destination never reuses URIs from the previous one.
   */
  public void initDestination() throws Exception;

  public void generate(IWInstFormation pInst, IWUser pUser, String pMode, String pSupport, String pLang) throws Exception;

  public void closeDestination(boolean isCleanFiles) throws Exception;

  public void reset() throws Exception;

  public IHSource getDestRoot();

  public String getDestHomeFilePath(Object pParam);

  public int getDestStatus();

  public long getDestLastGen() throws Exception;

  public String getContentTypeDestOneStream(Object pParam) throws Exception;

  public String getNameDestOneStream(Object pParam) throws Exception;

  public IHStream getDestOneStream(Object pParam) throws Exception;

  public IHSource getPubRoot();

  public Object getProperty(String key);

  public Iterator getProperties();

  public void setDestRoot(IHSource pDestRoot) throws Exception;

  public void setPubRoot(IHSource pPubRoot) throws Exception;

  public void setProperty(String key, Object value) throws Exception;

  /**
   * AntGenerator returns the destination URI of the copied resource, or an empty string when the
   * path is null, the source does not exist or the copy fails.
   */
  public String copyXxxPath2DestUri(String pXxxPath, IHDialog pWDialog, Object pParam) throws Exception;

  public IComputedData copySrcPath2DataInMem(String pSrcPath, IHDialog pWDialog, Object pParam) throws Exception;

  public String translateSrcUri2DestUri(String pSrcUri) throws Exception;

  public String translatePubUri2DestUri(String pPubUri) throws Exception;

  /**
   * AntGenerator returns the URI unchanged unless the destination.url property is exactly
   * "relative".
   */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception;

  public String resolveDestPath2DestUri(String pDestPath) throws Exception;

  public String resolvePubPath2PubUri(String pPubPath) throws Exception;

  public IXxxUri resolveXxxPath(String pXxxPath, IHDialog pWDialog, Object pParam) throws Exception;

  public IHSource getSourceFromXxxUri(IXxxUri pXxxUri, IHDialog pWDialog) throws Exception;

  /**
   * AntGenerator builds the dynamic file from the export's page URL, locating the document under
   * the destination root and keeping that URL as its destination URL.
   */
  public IDynamicFile wNewDynamicFile(IWADialogExport pExport, IFileModel pFileModel) throws Exception;

  /**
   * The scripter writes navigation instructions into a StringBuffer: ScripterDefault appends bare
   * URLs, ScripterJs appends ih.load and similar calls.
   */
  public IScripter wGetScripter();

  public IScriptableFunctions wGetScriptableFunctions();

  public IHSource wGetCurrentPubFile();

  public void wSetCurrentPubFile(IHSource pWSource);

  public void wSetCurrentDialog(IHDialog pWDialog);

  public void wSetCurrentDestUri(String pDestUri);

  public void wAddInclResolver(DynamicInclWriter pInclResolver);

  public boolean wIsEqualExport(IWADialogExport pExport1, IWADialogExport pExport2);

  public IFileModel wGetFileModel(String pFileModelUrn) throws Exception;

  public void wAddDialog(IWADialogExport pDialog);

  /** Exécute aussitôt le dialogue pDialog (retiré de la pile si pFromStack) et produit sa page. */
  public boolean wTreatDialogInSynch(IWADialogExport pDialog, boolean pFromStack) throws Exception;

  public void wAddTraceXml(String pTitle, String pXml);

  public void wAddTraceLogMessage(String pTitle, IHLogMessage pMsg);

  public void wAddTraceText(String pTitle, String pText);

  public Templates wGetXslFromSrcPath(String pXslPath, IHDialog pWDialog) throws Exception;

  /**
   * L'ID retourné et garanti unique est l'id du composant suivi d'un suffixe du type #001 (si un seul composant a dans un export) ou 001/002
   * (si plusieurs composants ont le même id)
   */
  public String wGetIdUnique(IWAgent pAgentContainer) throws Exception;

  /**
   * Extends the raw Comparable, so compareTo takes an Object; the space is an int alongside the
   * SRC, PUB and DEST constants.
   */
  public interface IXxxUri extends Comparable {
    public static final int SRC = 0;

    public static final int PUB = 1;

    public static final int DEST = 2;

    public int getSpace();

    public void setSpace(int pSpace);

    public String getUri();

    public void setUri(String pUri);

    /** L'uri sans sa query string ("?..."). */
    public String getUriWoQS();

  }

}
