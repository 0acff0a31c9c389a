/*
 * Abstract base for a generator that writes a publication into a destination tree. It takes a lock
 * on the destination, loads the publication root's properties and page templates, runs the
 * subclass's xGenerate, then records a status file and an XML trace. generate is meant to run
 * between initDestination, which takes the lock, and closeDestination, which writes the trace end
 * and the status and releases the lock in a finally block. In by-difference mode the previous
 * run's list of exported files is read, files not exported again are deleted along with folders
 * left empty, and a new list is written as files are exported. Dialogs queued during the run are
 * executed by step order and rendered through xProduceDynamicFile, while XScriptableFunctions
 * gives scripts and XSL access to the current dialog, compiled templates and url helpers; the
 * current dialog, pub file and dest uri are shared instance state set while a page is produced and
 * cleared after each run.
 */
package com.velvevo.m.ge.generator.base;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataFromSource;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.xpath.dtm.XAgent;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.composant.pages.XPage;
import com.velvevo.m.ge.generator.DestInfo;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IDynamicFile;
import com.velvevo.m.ge.generator.IFileModel;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generateur.IScriptableFunctions;
import com.velvevo.m.ge.generator.IScripter;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IProducerPage;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HLinkedList;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.helpers.util.ZipperSrc;
import org.apache.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.ILogMsgHandlerAsObject;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.InputStreamByteStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the generator contract, receives log messages through handleLogMsgAsObject and
 * resolves aliases for source paths; subclasses supply xGenerate and wDeleteDynamicFiles.
 */
public abstract class GeneratorBase implements IGenerator, ILogMsgHandlerAsObject, ISrcAliasResolver  {
  /**
   * Property keys read through getProperty. The status, last-updates and template-list keys get
   * default paths in initBeforeSettingPubRoot, which init.properties may override. The delete and
   * one-stream keys have no default.
   */
  public static final String KEYPROPERTY_DESTSTATUSFILE = "destination.status.filepath";
  public static final String KEYPROPERTY_DESTSTATUSFILE_DEL = "destination.status.deletefile";
  public static final String KEYPROPERTY_DESTLASTUPDATEFILE = "destination.lastupdates.filepath";
  public static final String KEYPROPERTY_DESTSONESTREAM_MIMETYPE = "destination.onestream.mimetype";
  public static final String KEYPROPERTY_SOURCETEMPLATELIST = "source.templatelist.filepath";
  public static final String KEYPROPERTY_DESTSONESTREAM_BUILDER = "destination.onestream.builder";
  
  /**
   * Prefixes recognised by resolveXxxPath. Each one maps a path to a space number (pub 1, dest 2,
   * skin 3), which getSourceFromXxxUri uses to choose the root it searches.
   */
  public static final String PREFIX_PUBFOLDER = "pub:";
  public static final String PREFIX_SKINSRC = "skin:";
  public static final String PREFIX_DESTFOLDER = "dest:";

  
  /**
   * Shortcut for the three-argument form with no encoding, so the result is returned without url
   * encoding.
   */
  public static String buildRelativeUrl(String pOriginPath, String pDestPath) throws Exception {
    return buildRelativeUrl(pOriginPath, pDestPath, null);
  }
  
  /**
   * Builds a url from the folder of pOriginPath to pDestPath in three steps: it skips the leading
   * folders both paths share, adds one "../" per remaining folder of the origin, then appends the
   * rest of the destination. Example: origin "/a/b/page.html" and dest "/a/c/img.png" share "/a"
   * and the origin has one more folder, so the result is "../c/img.png"; "/a/p.html" to
   * "/a/q.html" gives just "q.html". A null origin acts as an empty one, which yields the
   * destination without its leading slash; pDestPath must not be null. The result goes through
   * HUrl.hEncode when pEncoding is given.
   */
  public static String buildRelativeUrl(String pOriginPath, String pDestPath, String pEncoding) throws Exception {
    String vOrigin = (pOriginPath == null) ? "" : pOriginPath;
    String vDest = pDestPath;
    // Searching from index 1 ignores a leading slash, so the first segment is compared whole.
    int voSlash = vOrigin.indexOf('/', 1);
    int vdSlash = vDest.indexOf('/', 1);
    int vi = 0;
    // Advances while both paths have their next slash at the same index and the text since the
    // previous shared slash is equal, that is while the folders are identical.
    while(vdSlash == voSlash && voSlash >= 0 && vOrigin.regionMatches(vi, vDest, vi, voSlash - vi)){
      vi = voSlash;
      voSlash = vOrigin.indexOf('/', voSlash + 1);
      vdSlash = vDest.indexOf('/', vdSlash + 1);
    }
    StringBuilder sb = new StringBuilder(vDest.length());
    // Pour chaque segment de l'origine après la différence, on ajoute un "../"
    while(voSlash > 0){
      sb.append("../");
      voSlash = vOrigin.indexOf('/', voSlash + 1);
    }
    // On ajoute le reste du chemin de destination après la différence
    int iFileName = ((vdSlash < 0) ? vDest.lastIndexOf('/') : vDest.lastIndexOf('/', vdSlash - 1));
    sb.append(vDest.substring(iFileName + 1));
    return (pEncoding != null) ? HUrl.hEncode(sb, pEncoding) : sb.toString();
  }

  /**
   * Transforme un nom de fichier contenant plusieurs points en remplaçant par '_' tous les points sauf le dernier.
   * @return le nom transformé
   * @throws Exception
   */
  public static String transformNameWithOneExt(String pSrcName) throws Exception {
    int voSlash = pSrcName.lastIndexOf('/');
    // With no slash, voSlash is -1 and indexOf treats a negative start as 0, so the whole string
    // is searched.
    int voIdxPremDot = pSrcName.indexOf('.',voSlash);
    int voIdxDernDot = pSrcName.lastIndexOf('.');
    // The second test rejects a last dot that lies inside a folder name; in that case indexOf
    // after the slash returned -1 and differs from the last dot.
    if(voIdxPremDot != voIdxDernDot && voIdxDernDot > voSlash){
      StringBuilder sb = new StringBuilder(pSrcName.length());
      int vi = 0;
      //| Copie du <préfixe> : tous les caractères avant le premier '.'
      for(; vi < voIdxPremDot; vi++){
        sb.append(pSrcName.charAt(vi));
      }
      // Stands for the first dot, which the next loop therefore skips by starting one character
      // after it.
      sb.append('_');
      //| 1er passage sur '(<séparateur>|.)' => remplacer par '_'
      for(vi = voIdxPremDot + 1; vi < voIdxDernDot; vi++){
        char vc = pSrcName.charAt(vi);
        if(vc == '.'){
          sb.append('_');
        }else{
          sb.append(vc);
        }
      }
      //| Copie du <suffixe>
      for(vi = voIdxDernDot, voIdxDernDot = pSrcName.length(); vi < voIdxDernDot; vi++){
        sb.append(pSrcName.charAt(vi));
      }
      return sb.toString();
    }
    return pSrcName;
  }


  /**
   * The properties defined for the dynamic publication.
   */
  protected Map fProperties = new HashMap();


  /**
   * Indique si la génération doit des fichiers de l'IHM doit utiliser la méthode de différentiation.
   */
  protected boolean fModeGenerateByDiff = false;

  /**
   * The current versions list in case of update.
   */
  protected DataOutputStream fTimeStampsSourceFiles = null;

  /**
   * The current urls list in case of update.
   */
  protected List fFilesAlreadyExported = null;

  // ///////////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////// Status

  /**
   * The root of the destination.
   */
  protected ISrcNode fDestRoot = null;

  /**
   * The content with the status of the generation at the root of the destination.
   */
  protected ISrcContent fDestStatusFile = null;

  /**
   * The last update's date which be stored in sub-path of the destination.
   */
  protected long fDestLastGen = -1;

  /**
   * The last status which be stored in sub-path of the destination
   * (0 : inconnu, 1 : en cours, 2 : terminé, 3 : terminé avec avertissements,
   * 4 : en erreur, 5 : en erreur de verrouillage).
   */
  protected int fDestLastStatus = 0;

  /**
   * Who generated the destination last, and in which mode, skin and language. generate and
   * initSkin set these; saveStatusLastGen writes each non-null one as a key/value pair, and
   * loadStatusLastGen reads them back.
   */
  protected String fDestLastUser = null;

  protected String fDestLastMode = null;

  protected String fDestLastSkin = null;

  protected String fDestLastLang = null;

  /**
   * Non-null only while this generator holds the lock taken in initDestination. During that time
   * getDestStatus and getDestInfos report status 1 and loadStatusLastGen does not reread the
   * status file. Being volatile, a change made on one thread is visible to readers on another.
   */
  protected volatile DestLockMgr.DestLock fLockDest = null;


  /**
   * The root of the integration.
   */
  protected ISrcNode fPubRoot = null;

  /**
   * La date du dernier enregistrement du Root (utilisé pour le cas du preview)
   */
  protected long fPubRootLastModif = -1;

  /**
   * La dernière initialisation du Root s'est déroulée correctement (utilisé pour le cas du preview)
   */
  protected boolean fPubRootInitOk = false;


  /**
   * The list of the skins sources for the current publication.
   */
  protected Map<String,ISkin> fMapSkins = null;

  /**
   * The permanent properties of the integration.
   */
  protected Properties fPubProperties = null;

  /**
   * The centralized store for the definitions of the transforms.
   */
  protected Map fModelPages = new HashMap();

  /**
   * Created lazily in generate through wNewScripter and set back to null by
   * initBeforeSettingPubRoot, so a new publication root gets a fresh scripter.
   */
  protected IScripter fScripter = null;
  
  /**
   * The file in which the traces of the generation are noted in the destination website.
   */
  protected ISrcContent fTraceFile = null;

  /**
   * Trace content buffered before the trace file is opened.
   */
  protected StringBuilder fTraceTemp = null;

  /**
   * The xml writer for the trace file.
   */
  protected IXmlWriter fTraceWriter = null;



  /**
   * Queue of IWADialogExport dialogs filled by wAddDialog. wTreatStackPages drains it in order,
   * and wTreatDialogInSynch can take out a single dialog. It is cleared in wResetAfterGenerate.
   */
  protected HLinkedList fDialogStack = new HLinkedList();

  /**
   * To do unique id of the agent in current generation.
   */
  protected ArrayList<IWAgent> fUniqueIds = new ArrayList<IWAgent>(); // unique ids for the agents of the generator

  /**
   * Store for the compiled XSL.
   */
  protected Map fTemplates = new HashMap();

  /**
   * Created on the first call to wGetScriptableFunctions and kept across generations.
   */
  protected XScriptableFunctions fScriptableFunctions;

  /**
   * The skin for the dialogs of the publication.
   */
  protected ISkin fSkin = null;


  /**
   * The root of the source of the current page.
   */
  protected ISrcNode fCurrentPubFile = null;

  /**
   * The dialog being generated.
   */
  protected IHDialog fCurrentDialog = null;

  /**
   * The alternate url of the file being generated.
   */
  protected String fCurrentDestUri = null;

  /**
   * L'encodage de l'url
   */
  protected String fUrlEncoding = "UTF-8";

  // ///////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////// Destination life

  public static long sLockGenDuration = 20 * 60000; // 20min

  /**
   * Default relative paths. init.properties and the template list are looked up under the
   * publication root, and the others under the destination root. initBeforeSettingPubRoot stores
   * the last four as default property values.
   */
  public static String sInitFileName = "init.properties";

  public static String sTemplatesListPath = "templateList.xml";

  public static String sUrlLastUpdatesFiles = "meta/~LastUpdatesFiles.obj";

  public static String sTraceFileName = "meta/~Traces.xml";

  public static String sStatusFileName = "meta/~Status.txt";

  /**
   * When true, generate compares the publication root with the modification time recorded at its
   * last initialisation, children included, and reinitialises the root if it changed or its state
   * is unknown.
   */
  public static boolean sCheckPublishFilesUpdates = false;

  /**
   * When enabled, wAddDialog publishes a debug line linking each queued dialog to the dialog being
   * produced.
   */
  public static TracePoint sTraceLink = TraceMgr.register(GeneratorBase.class.getName().concat(".Link"), "Trace les dialogues d'origine et de destination pour chaque page g\u00e9n\u00e9r\u00e9e.");

  /**
   * Format of the t and d attributes of the trace file: day, month and two-digit year, then hours,
   * minutes and seconds.
   */
  public static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");


  /**
   * Takes the destination lock through DestLockMgr and returns false if it is refused. Otherwise
   * it marks the run as in progress (status 1), forgets the previous run's user, mode, skin and
   * language, and resolves the trace file under the destination root. A failure after the lock is
   * taken goes through closeDestination(true), which releases the lock, and then the exception is
   * rethrown.
   */
  public boolean initDestination() throws Exception {
    // if one of the generations treats the same destination root, it fails
    DestLockMgr.DestLock vLock = DestLockMgr.get().tryLockDest(this, true);
    if(vLock != null){
      try{
        fLockDest = vLock;
        this.fDestLastStatus = 1;
        this.fDestLastGen = -1;
        this.fDestLastLang = null;
        this.fDestLastMode= null;
        this.fDestLastSkin = null;
        this.fDestLastUser = null;
        // The traces file
        this.fTraceFile = SrcFeaturePaths.findContentByPath(this.fDestRoot, (String)getProperty("destination.trace.filepath"), false);
      }catch(Exception e){
        closeDestination(true);
        throw e;
      }
      return true;
    }
    return false;
  }

  /**
   * Finishes a run begun by initDestination: it settles the final status, finishes or deletes the
   * trace file, writes the status file if allowed and clears the per-run properties. The lock is
   * released in finally even when one of these steps fails.
   */
  public void closeDestination(boolean pSrcGeneratorInError) throws Exception {
    try{
      // Status only moves upward here. With the error flag, any status below 4 becomes 4; without
      // it, any status below 2 (unknown or in progress) becomes 2. A 3 from warnings or a 5 from a
      // lock failure is therefore kept.
      if(pSrcGeneratorInError && this.fDestLastStatus < 4){
        this.fDestLastStatus = 4;
      } else if(this.fDestLastStatus < 2){
        this.fDestLastStatus = 2;
      }
      if(fTraceFile != null){
        String vStrKey = (String)getProperty("destination.trace.deletefile");
        // The trace is kept when the property is absent, is "never", or is "ifStatusOk" with a
        // status above 2; any other value removes the trace file. && binds tighter than ||, so the
        // status test applies only to "ifStatusOk".
        if(vStrKey == null || vStrKey.equals("never") || vStrKey.equals("ifStatusOk") && fDestLastStatus > 2){
          // If is a final file
          if(fTraceTemp != null){
            // If addTrace buffered entries in memory and generate never moved them to the file,
            // they are written first, and the writer then appends to the file.
            Writer vOs = new OutputStreamWriter(fTraceFile.newOutputStream(false), "UTF-8");
            vOs.write(fTraceTemp.toString());
            fTraceWriter = new XmlWriterAppendable(vOs);
          }
          // Adds an end marker with the closing time, then closes the root element opened in
          // generate or addTrace.
          fTraceWriter.writeStartTag("end");
          fTraceWriter.writeAttribute("t", sFormatDate.format(new Date()));
          fTraceWriter.writeEndEmptyTag();
          fTraceWriter.writeCloseTag("trace");
          fTraceWriter.close();
        } else{
          fTraceWriter.close();
          fTraceFile.removeSrc();
        }
      }
      fTraceTemp = null;
      fTraceWriter = null;
      String vStrKeyStatusRemove = (String)getProperty(KEYPROPERTY_DESTSTATUSFILE_DEL);
      // Same keep rule as the trace: the status file is written unless the delete property holds
      // some other value.
      if(vStrKeyStatusRemove == null || vStrKeyStatusRemove.equals("never") || vStrKeyStatusRemove.equals("ifStatusOk") && fDestLastStatus > 2){
        // The generation status
        saveStatusLastGen();
      }
      fProperties.clear(); // Clean the properties
    }finally{
      if(fLockDest != null){
        fLockDest.release();
        fLockDest = null;
      }
    }
  }

  /**
   * Reports 1 (in progress) while this generator holds the lock. Otherwise it rereads the status
   * file if the file changed; see loadStatusLastGen.
   */
  public int getDestStatus() throws Exception {
    if(fLockDest != null){
      return 1;
    }
    loadStatusLastGen();
    return this.fDestLastStatus;
  }

  /**
   * This getter and the ones after it reload the status first. Their values therefore reflect the
   * status file of the last finished run, or the info of a run reported by the lock manager.
   */
  public long getDestLastGen() throws Exception {
    loadStatusLastGen();
    return this.fDestLastGen;
  }

  public String getDestUser() throws Exception {
    loadStatusLastGen();
    return this.fDestLastUser;
  }

  public String getDestMode() throws Exception {
    loadStatusLastGen();
    return this.fDestLastMode;  }

  public String getDestSkin() throws Exception {
    loadStatusLastGen();
    return this.fDestLastSkin;
  }

  public String getDestLang() throws Exception  {
    loadStatusLastGen();
    return this.fDestLastLang;
  }

  /**
   * loadStatusLastGen returns a DestInfo only when the lock manager supplies one. In every other
   * case, including a read failure, the info is assembled from this generator's fields after the
   * reload.
   */
  public DestInfo getDestInfos() throws Exception {
    // Check if load is possible
    DestInfo vInfo = loadStatusLastGen();
    if(vInfo == null){
      vInfo = new DestInfo();
      vInfo.setDestLang(fDestLastLang);
      vInfo.setDestMode(fDestLastMode);
      vInfo.setDestRoot(fDestRoot);
      vInfo.setDestSkin(fDestLastSkin);
      vInfo.setDestStatus((fLockDest != null) ? 1 : fDestLastStatus);
      vInfo.setDestUser(fDestLastUser);
      vInfo.setDestHomePath(getDestHomePath());
      vInfo.setDestLastGen(fDestLastGen);
      vInfo.setDestMimeDownload(getDestOneStreamContentType());
      vInfo.setDestTraceFilePath((String)getProperty("destination.trace.filepath"));
      vInfo.setMapSkins(fMapSkins);
    }
    return vInfo;
  }

  /**
   * Refreshes the fields from the status file under the destination's lock. When this generator
   * holds the lock, nothing is reread. When DestLockMgr returns a DestInfo instead of a lock, its
   * user, mode, skin and language are copied, status becomes 1, fDestLastGen becomes -1, and the
   * info is returned; otherwise the returned object is a lock, released in finally. synchronized
   * keeps two calls on the same generator from interleaving.
   */
  synchronized protected DestInfo loadStatusLastGen() throws Exception {
    if(fLockDest != null){
      return null;  // si c'est cette generation qui est en cours d'execution, pas de rafraichissement
    }
    Object vRes = DestLockMgr.get().lockOrGetGenInfo(this);
    if(vRes instanceof DestInfo){
      DestInfo vInfo = (DestInfo)vRes;
      this.fDestLastGen = -1;
      this.fDestLastStatus = 1;
      this.fDestLastLang = vInfo.getDestLang();
      this.fDestLastMode= vInfo.getDestMode();
      this.fDestLastSkin =vInfo.getDestSkin();
      this.fDestLastUser = vInfo.getDestUser();
      return vInfo;
    }
    try{
      boolean vUpdate;
      // The status file is resolved once and cached until setDestRoot clears it. The first time,
      // it is read only when its content status is 1; later, only when SrcFeatureRefresh reports a
      // change since fDestLastGen.
      if (fDestStatusFile == null){
        String vStrKey = (String)getProperty(KEYPROPERTY_DESTSTATUSFILE);
        fDestStatusFile = (vStrKey != null && vStrKey.length() > 0) ? SrcFeaturePaths.findContentByPath(this.fDestRoot, vStrKey, false) : null;
        vUpdate = fDestStatusFile != null && fDestStatusFile.getContentStatus() == 1;
      } else {
        vUpdate = SrcFeatureRefresh.isUpdatedOrUnknown(fDestStatusFile, fDestLastGen);
      }
      if(vUpdate){
        // The file's modification time also serves as the baseline for the next change test.
        this.fDestLastGen = fDestStatusFile.getLastModif();
        DataInputStream vDis = new DataInputStream(fDestStatusFile.newInputStream(true));
        try{
          // The layout is the one written by saveStatusLastGen: one byte holding the status digit,
          // then UTF key/value pairs. Any byte other than '2' to '5', including '1' and the -1
          // read from an empty file, gives status 0.
          int vStatus = vDis.read();
          if(vStatus == '2'){
            this.fDestLastStatus = 2;
          } else if(vStatus == '3'){
            this.fDestLastStatus = 3;
          } else if(vStatus == '4'){
            this.fDestLastStatus = 4;
          } else if(vStatus == '5'){
            this.fDestLastStatus = 5;
          } else{
            this.fDestLastStatus = 0;
          }
          try{
            // Pairs end at an empty key or at end of file. saveStatusLastGen writes no empty key,
            // so the EOFException below is the usual way out. A pair with an unknown key has its
            // value read and ignored.
            String vStrKey = vDis.readUTF();
            while(vStrKey.length() > 0){
              String vStrValue = vDis.readUTF();
              if(vStrKey.equals("skin")){
                this.fDestLastSkin = vStrValue;
              } else if(vStrKey.equals("mode")){
                this.fDestLastMode = vStrValue;
              } else if(vStrKey.equals("user")){
                this.fDestLastUser = vStrValue;
              } else if(vStrKey.equals("lang")){
                this.fDestLastLang = vStrValue;
              }
              vStrKey = vDis.readUTF();
            }
          }catch(EOFException e){
            // No problem
          }
        }finally{
          if(vDis != null){
            vDis.close();
          }
        }
      }
    }catch(Exception e){
      // Any failure while reading resets every field to unknown and returns null.
      this.fDestLastGen = 0;
      this.fDestLastStatus = 0;
      this.fDestLastLang = null;
      this.fDestLastMode= null;
      this.fDestLastSkin = null;
      this.fDestLastUser = null;
      return null;
    }finally{
      ((DestLockMgr.DestLock)vRes).release();      
    }
    return null;
  }

  /**
   * Writes the status byte, then the non-null user, mode, skin and language as UTF key/value
   * pairs, in the layout loadStatusLastGen reads. Example: status 2 with user "u1" and skin
   * "default" gives the byte '2' followed by "user", "u1", "skin", "default". When no status path
   * is configured, nothing is written.
   */
  synchronized protected void saveStatusLastGen() throws Exception {
    if (fDestStatusFile == null) { // Reloading
      String vStrKey = (String)getProperty(KEYPROPERTY_DESTSTATUSFILE);
      fDestStatusFile = (vStrKey != null && vStrKey.length() > 0) ? SrcFeaturePaths.findContentByPath(this.fDestRoot, vStrKey, false) : null;
    }
    if (fDestStatusFile != null) {
      DataOutputStream vDos = new DataOutputStream(fDestStatusFile.newOutputStream(true));
      try{
        // 48 is the character code of '0', so statuses 0 to 5 are stored as the characters '0' to
        // '5'.
        vDos.write(this.fDestLastStatus+48);
        if(this.fDestLastUser != null){
          vDos.writeUTF("user");
          vDos.writeUTF(this.fDestLastUser);
        }
        if(this.fDestLastMode != null){
          vDos.writeUTF("mode");
          vDos.writeUTF(this.fDestLastMode);
        }
        if(this.fDestLastSkin != null){
          vDos.writeUTF("skin");
          vDos.writeUTF(this.fDestLastSkin);
        }
        if(this.fDestLastLang != null){
          vDos.writeUTF("lang");
          vDos.writeUTF(this.fDestLastLang);
        }
      }finally{
        vDos.close();
      }
    }
    // else, that is not an error, the status file is facultative
  }

  /**
   * Lance une génération.
   * Utilise la méthode par différence si la génération est déclarée par différence
   * et si le fichier des dernières mises à jour existe et se lit correctement.
   *
   * @param pFormation la formation à générer.
   * @param pFilterEntiteIdUser l'utilisateur (peut être null).
   * @param pCodeMode le code du mode (peut être null).
   * @param pCodeSkin le code du skin (null -> par défaut).
   * @param pCodeLang le code de la langue pour la génération (null -> par défaut).
   */

  public void generate(IWInstFormation pFormation, IUser pFilterEntiteIdUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception {
    // The lock from initDestination is required. Subscribing to LogMgr routes log messages
    // published during the run to handleLogMsgAsObject, and so into the trace and the status; the
    // finally block unsubscribes.
    assert fLockDest != null;
    LogMgr.subscribeAsObject(this, true);
    try{
      // Query the specific parameters to use
      this.fDestLastLang = pCodeLang;
      this.fDestLastMode = pCodeMode;
      // The user is recorded by account for the status file, and the user object itself goes into
      // the per-run properties. Only non-null arguments become properties; for the others,
      // getProperty falls back on the publication properties.
      this.fDestLastUser = (pFilterEntiteIdUser != null) ? pFilterEntiteIdUser.getAccount() : null;
      if(pFilterEntiteIdUser != null){
        setProperty("user", pFilterEntiteIdUser);
      }
      if(pCodeMode != null){
        setProperty("mode", pCodeMode);
      }
      if(pCodeSkin != null){
        setProperty("skin", pCodeSkin);
      }
      if(pCodeLang != null){
        setProperty("lang", pCodeLang);
      }
      // Reset source if necessary
      if(!fPubRootInitOk || (sCheckPublishFilesUpdates && SrcFeatureRefresh.isUpdatedOrUnknown(fPubRoot, fPubRootLastModif))){
        wSetPubRoot(fPubRoot); // reset fPubRoot;
        // wSetPubRoot leaves fPubRootInitOk false when a warning or error was traced during
        // initialisation, and that stops the run here.
        if(!fPubRootInitOk){
          throw new Exception("Init generator failed."); // stop if source not OK.
        }
      }
      // initSkin records the chosen skin code. initGenerateByDiff then either loads the previous
      // export list or empties the whole destination root, and both happen before the trace file
      // is opened below.
      initSkin(pFormation, pFilterEntiteIdUser, pCodeMode, pCodeSkin, pCodeLang);
      initGenerateByDiff(pFormation, pFilterEntiteIdUser, pCodeMode, pCodeSkin, pCodeLang);
      // Start Trace file
      if(this.fTraceFile != null){
        Writer vOs = new OutputStreamWriter(this.fTraceFile.newOutputStream(false), "UTF-8");
        // Entries that addTrace buffered before this point already include the XML header, the
        // root element and a start marker. They are copied into the file and the buffer is
        // dropped; otherwise the header and root element are written now.
        if(fTraceTemp != null){
          vOs.write(fTraceTemp.toString());
          fTraceWriter = new XmlWriterAppendable(vOs);
          fTraceTemp = null;
        } else{
          fTraceWriter = new XmlWriterAppendable(vOs);
          fTraceWriter.writeHeaderXml("UTF-8");
          fTraceWriter.writeOpenTag("trace");
        }
      } else {
        // Without a trace file, trace output is kept only in memory.
        fTraceWriter = new XmlWriterAppendable(new StringBuilder());
        fTraceWriter.writeOpenTag("trace");
      }
      // Write start date
      fTraceWriter.writeStartTag("start");
      fTraceWriter.writeAttribute("t", sFormatDate.format(new Date()));
      fTraceWriter.writeEndEmptyTag();
      // start the generation of root page
      if(fScripter == null){
        fScripter = wNewScripter();
      }
      xGenerate(pFormation, pFilterEntiteIdUser, pCodeMode, pCodeSkin, pCodeLang);
      // By-difference cleanup. Each previous export whose fReexported flag is still false after
      // xGenerate is deleted from the destination, and its parent folder is remembered once for
      // the empty-folder pass.
      if(fModeGenerateByDiff && fFilesAlreadyExported != null){
        List vDirsToCheck = null;
        // searching the files which are no longer used to remove them
        for(int i=0; i<fFilesAlreadyExported.size(); i++){
          WFileIhmExported vFei = (WFileIhmExported)fFilesAlreadyExported.get(i);
          if(!vFei.fReexported){
            xRemoveDst(this.fDestRoot.findContentByUri(vFei.fUriDest));
            // vi > 0 skips files at the top level, whose folder is the destination root itself.
            int vi = vFei.fUriDest.lastIndexOf('/');
            if(vi > 0){
              String vPath = vFei.fUriDest.substring(0, vi);
              if(vDirsToCheck == null){
                vDirsToCheck = new ArrayList();
              }
              if(!vDirsToCheck.contains(vPath)){
                vDirsToCheck.add(vPath);
              }
            }
          }
        }
        // searching the dirs which have become empty to remove them
        if(vDirsToCheck != null){
          // Walks upward from each remembered folder, removing it while it has no children. The
          // walk stops at the first non-empty folder or after the top-level one. Example: after
          // "a/b/c.html" is removed, "a/b" is removed if empty, then "a" if empty, and the walk
          // ends because "a" has no slash.
          for(int i=0; i<vDirsToCheck.size(); i++){
            String vUrl = (String)vDirsToCheck.get(i);
            while(vUrl != null){
              ISrcContent vDir = SrcFeaturePaths.findContentByPath(fDestRoot, vUrl, false);
              List vChildNames = vDir.listChildrenNames(null, 0);
              if(vChildNames == null || vChildNames.size() == 0){
                vDir.removeSrc();
                int vi = vUrl.lastIndexOf('/');
                if(vi > 0){
                  vUrl = vUrl.substring(0, vi);
                } else{
                  vUrl = null;
                }
              } else{
                vUrl = null;
              }
            }
          }
        }
      }
    }catch(DestLockException e){
      // A lock failure, such as a destination that could not be emptied, is recorded as status 5
      // before the trace entry is added. addTrace keeps the 5 because it only raises statuses
      // below 4.
      this.fDestLastStatus = 5;
      addTrace(ILogMsg.LogType.FatalError, LogMgr.getMessage(e));
      throw e;
    }catch(Exception e){
      // Other failures are traced as FatalError, which raises a lower status to 4, and are
      // rethrown with an added message.
      addTrace(ILogMsg.LogType.FatalError, LogMgr.getMessage(e));
      throw (Exception)LogMgr.addMessage(e, "Generation failed.");
    }catch(Error e){
      addTrace(ILogMsg.LogType.FatalError, LogMgr.getMessage(e));
      throw (Error)LogMgr.addMessage(e, "Generation failed.");
    }finally{
      // An empty UTF string ends the new export list. initGenerateByDiff looks for this terminator
      // when it reads the list on the next run.
      if(fTimeStampsSourceFiles != null){
        fTimeStampsSourceFiles.writeUTF("");
        fTimeStampsSourceFiles.close();
        fTimeStampsSourceFiles = null;
      }
      LogMgr.unsubscribeAsObject(this, true);
      // Per-run state is cleared whatever the outcome. The lock, the properties and the trace are
      // left to closeDestination.
      wResetAfterGenerate();
    }
  }


  // ///////////////////////////////////////////////////////////////////////////////////
  // ///////////////////////////////////////////////////////////////////// Configuration

  /**
   * Initialisation du skin de la génération.
   *
   * @throws Exception
   */
  protected void initSkin(IWInstFormation pFormation, IUser pFilterEntiteIdUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception{
    // A null or empty code means "default", and an unknown code also falls back to the "default"
    // entry. That entry may itself be absent, which leaves fSkin null. Example: a pCodeSkin "dark"
    // that is not in the map gives the "default" skin.
    if(fMapSkins != null){
      String vCodeSkin = (pCodeSkin != null && pCodeSkin.length() > 0) ? pCodeSkin :  "default";
      fSkin = fMapSkins.get(vCodeSkin);
      if(fSkin == null) {
        fSkin = fMapSkins.get("default");
      }
    } else{
      fSkin = null;
    }
    this.fDestLastSkin = (fSkin != null) ? fSkin.getCode() : null;
  }

  /**
   * Reads "generate.by.difference" afresh on each run. In that mode the previous export list is
   * loaded and sorted, wDeleteDynamicFiles deals with the previous run's dynamic files, and a new
   * list is opened at the same path for wAddFileExported, only after the old one has been read and
   * closed. When the list file gives no input stream the destination is emptied instead. Outside
   * that mode the destination is emptied every time.
   */
  protected void initGenerateByDiff(IWInstFormation pFormation, IUser pFilterEntiteIdUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception, DestLockException{
    String vStrProperty = (String)getProperty("generate.by.difference");
    if(vStrProperty != null){
      fModeGenerateByDiff = HDonneeUtils.hGetBooleanEvalTrue(vStrProperty);
    } else{
      fModeGenerateByDiff = false;
    }
    if(fModeGenerateByDiff){
      fFilesAlreadyExported = null;
      // The last-updates path has a default set in initBeforeSettingPubRoot, which init.properties
      // may replace.
      ISrcContent vUlf = SrcFeaturePaths.findContentByPath(fDestRoot, (String)getProperty(KEYPROPERTY_DESTLASTUPDATEFILE), false);;
      InputStream vInt = vUlf.newInputStream(false);
      if(vInt != null){
        fFilesAlreadyExported = new ArrayList(128);
        // Loading the list of the files already exported
        DataInputStream vLui =  new DataInputStream(vInt);
        try{
          // Each record holds the dest uri, the src uri and the modification time, as written by
          // wAddFileExported, and the list ends with an empty dest uri. Constructor arguments are
          // evaluated left to right, so the src is read before the time.
          String vUrl = vLui.readUTF();
          while(vUrl.length() != 0){
            WFileIhmExported vFei = new WFileIhmExported(vLui.readUTF(), vLui.readLong(), vUrl);
            fFilesAlreadyExported.add(vFei);
            vUrl = vLui.readUTF();
          }
          // The binary searches in wIsFileAlreadyExported and wIsSourceAlreadyExported rely on
          // this sort, by src then dest as defined in WFileIhmExported.compareTo.
          Collections.sort(fFilesAlreadyExported);
        } catch(Exception e){
          // A damaged list is only logged at Info level. The run continues with no previous
          // exports known, so no file is recognised as already exported and the end-of-run cleanup
          // is skipped.
          fFilesAlreadyExported = null;
          LogMgr.publishException(e, "Echec à la récupération de la liste des url exportées.", ILogMsg.LogType.Info);
        }
        finally{
          vLui.close();
        }
        // Delete non only dynamic files of the previous generation
        try{
          // A non-lock failure here is wrapped in a DestLockException, so generate records it as
          // status 5.
          wDeleteDynamicFiles(pFormation, pFilterEntiteIdUser, pCodeMode, pCodeSkin, pCodeLang);
        }catch(DestLockException e){
          throw e;
        }catch(Exception e){
          throw (Exception)LogMgr.addMessage(new DestLockException(e), LogMgr.getMessage(e));
        }
      }else{
        wResetDestination(pFormation, pFilterEntiteIdUser, pCodeMode, pCodeSkin, pCodeLang);
      }
      // Regeneration of ulf
      fTimeStampsSourceFiles = new DataOutputStream(SrcFeaturePaths.findContentByPath(fDestRoot, (String)getProperty(KEYPROPERTY_DESTLASTUPDATEFILE), false).newOutputStream(false));
    } else {
      wResetDestination(pFormation, pFilterEntiteIdUser, pCodeMode, pCodeSkin, pCodeLang);
    }
  }


  // ////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////// Find Structure

  public ISrcNode getDestRoot() {
    return fDestRoot;
  }

  public ISrcNode getPubRoot() {
    return fPubRoot;
  }

  /**
   * Retourne le path de la home de l'IHM (en fonction du
   * dossier de destination et de la propriété destination.root.filepath)
   *
   */
  public String getDestHomePath(){
    // The "destination.root.filepath" property may use the matchextension: form resolved by
    // xResolveFirstMatchFile. An absent property gives "", and the literal "#null" gives null.
    String vStrHomePath = xResolveFirstMatchFile((String)getProperty("destination.root.filepath"));
    if(vStrHomePath == null){
      vStrHomePath = "";
    } else if("#null".equals(vStrHomePath)){
      vStrHomePath = null;
    }
    return vStrHomePath;
  }


  /**
   * retourne la valeur de la propriété si declaré, sinon null.
   */
  public Object getProperty(String pPath) {
    // Per-run values set through setProperty hide any publication property with the same key.
    Object vRes = fProperties.get(pPath);
    if(vRes == null && fPubProperties != null){
      vRes = fPubProperties.get(pPath);
    }
    return vRes;
  }
   
  /**
   * retourne la vue sur les propriétés du générateur, avec celles définies à demeures
   * qui sont consultables même si la publication n'est pas préalablement initialisées.
   */
  public Iterator getProperties() {
    // Yields the per-run entries first, then the publication entries whose key is not hidden by a
    // per-run one, so each key appears once. fPubProperties must already be set; wSetPubRoot sets
    // it through initBeforeSettingPubRoot. Once hasNext has returned false, next returns null
    // instead of throwing.
    return new Iterator() {
      Iterator fDynIt = (fProperties != null)?fProperties.entrySet().iterator():null;
      Iterator fPubIt = fPubProperties.entrySet().iterator();
      // The first publication entry that is not hidden is looked up in advance, so hasNext can
      // answer without consuming it.
      Map.Entry fNextPubEntry = xGetNextPubEntry();
      
      public boolean hasNext() {
        if(fDynIt != null){
          if(fDynIt.hasNext()){
            return true;
          } else{
            fDynIt = null;
          }
        }
        return fNextPubEntry != null;
      }

      public Object next() {
        if(fDynIt != null){
          return fDynIt.next();
        }
        if(fNextPubEntry != null){
          Map.Entry vEntry = fNextPubEntry;
          fNextPubEntry = xGetNextPubEntry();
          return vEntry;
        }
        return null;
      }
      
      public void remove() {
        throw new UnsupportedOperationException();
      }
      
      protected Map.Entry xGetNextPubEntry(){
        while(fPubIt.hasNext()){
          Map.Entry vEntry = (Map.Entry)fPubIt.next();
          if(fProperties == null || !fProperties.containsKey(vEntry.getKey())){
            return vEntry;
          }
        }
        return null;
      }
    };
  }

  /**
   * Spécifie une nouvelle racine pour la destination.
   *
   * @param pRES l'arbo de destination.
   */
  public void setDestRoot(ISrcNode pRES) throws Exception {
    // A root with a non-empty uri is relocated so that paths resolve from it. The cached status
    // file is dropped because it belonged to the previous root.
    if(pRES.getSrcUri().equals("")){
      this.fDestRoot = pRES;
    } else {
      this.fDestRoot = SrcFeatureRelocate.relocateAsRoot(pRES);
    }
    fDestStatusFile = null;
  }

  public void setPubRoot(ISrcNode pPubRoot) throws Exception {
    if(pPubRoot.getSrcUri().equals("")){
      wSetPubRoot(pPubRoot);
    } else {
      wSetPubRoot(SrcFeatureRelocate.relocateAsRoot(pPubRoot));
    }
  }


 /**
  * Rebuilds everything derived from the publication root: default properties, init.properties, the
  * template list and the subclass hook. Status is 1 for the duration, so any warning or error
  * traced meanwhile, which addTrace turns into 3 or 4, marks the initialisation as failed; the
  * previous status is restored either way. Exceptions are traced rather than thrown, so callers
  * check fPubRootInitOk.
  */
 protected void wSetPubRoot(ISrcNode pPubRoot) throws Exception {
    initBeforeSettingPubRoot();
    this.fPubRoot = pPubRoot;
    int vPrevGenStatus = this.fDestLastStatus;
    this.fDestLastStatus = 1;
    try{
      // Any content status other than 2 is treated as a missing or non-folder source. It is only
      // traced, but that still fails the initialisation.
      if(this.fPubRoot.getContentStatus() != 2){
        addTrace("Le dossier de l'IHM source n'existe pas ou n'est pas un dossier : "+pPubRoot, ILogMsg.LogType.Error);
      } else{
        //-.init.properties (for pdf.root)
        ISrcContent vIprops = SrcFeaturePaths.findContentByPath(fPubRoot, sInitFileName, false);
        InputStream vIis = vIprops.newInputStream(false);
        if(vIis != null){
          try{
            // Loaded into the Properties prepared by initBeforeSettingPubRoot, so entries in
            // init.properties replace the defaults that have the same key.
            fPubProperties.load(vIis);
          }catch(Exception e1){
            throw (Exception)LogMgr.addMessage(e1, "Echec à la lecture du fichier d'initialisation de l'IHM : " + sInitFileName);
          }finally{
            vIis.close();
          }
        }
        //-templateList.xml: chargement des templates de page
        String vStrKey = (String)getProperty(KEYPROPERTY_SOURCETEMPLATELIST);
        if(vStrKey != null && vStrKey.length() > 0){
          ISrcContent vSRCtemplatelis = SrcFeaturePaths.findContentByPath(fPubRoot, vStrKey, false);
          vIis = vSRCtemplatelis.newInputStream(false);
          if(vIis != null){
            // Parsing
            XMLReader vXMLReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
            try{
              vXMLReader.setContentHandler(new TemplatesListContentHandler());
              vXMLReader.parse(new InputSource(vIis));
            }catch(SAXException e){
              // The handler wraps class loading and init failures in SAXException, so the message
              // is attached to the wrapped exception.
              throw (Exception)LogMgr.addMessage(e.getException(), "Echec à la lecture du fichier définissant la liste des templates : " + vStrKey);
            }catch(Exception e){
              throw (Exception)LogMgr.addMessage(e, "Echec à la lecture du fichier définissant la liste des templates : " + vStrKey);
            }finally{
              // The pooled reader and the stream are given back even when parsing fails.
              HPoolXmlReader.hGet().hFreeXmlReader(vXMLReader);
              vIis.close();
            }
          }
        }
        initAfterSettingPubRoot();
      }
    }catch(Exception e){
      addTrace( ILogMsg.LogType.Error, LogMgr.getMessage(e));
    }finally{
      if(fDestLastStatus == 1){
        fDestLastStatus = vPrevGenStatus;
        // The modification time of the root and its children is recorded so that generate can
        // detect source changes when sCheckPublishFilesUpdates is set.
        fPubRootLastModif = fPubRoot.getLastModifWithChildren();
        fPubRootInitOk = true;
      }else{
        fDestLastStatus = vPrevGenStatus;
        fPubRootInitOk = false;
      }
    }
  }



/**
   * ce qui doit se passer dans wSetPubRoot, avant d'affecter la nouvelle racine.
   * @throws Exception
   */
  protected void initBeforeSettingPubRoot() throws Exception{
    // A new Properties object replaces the old one, so keys from a previous init.properties do not
    // carry over to the new root. Compiled XSL and the scripter are dropped as well, since they
    // were built against the old root.
    this.fPubProperties = new Properties();
    this.fPubProperties.put("destination.trace.filepath", sTraceFileName);
    this.fPubProperties.put(KEYPROPERTY_DESTSTATUSFILE, sStatusFileName);
    this.fPubProperties.put(KEYPROPERTY_DESTLASTUPDATEFILE, sUrlLastUpdatesFiles);
    this.fPubProperties.put(KEYPROPERTY_SOURCETEMPLATELIST, sTemplatesListPath);
    this.fTemplates.clear();
    this.fScripter = null;
  }

  /**
   * ce qui doit se passer dans wSetPubRoot, après avoir terminé l'initialisation de la racine.
   *
   *
   * @return true si l'initalisation s'est bien déroulée.
   * @throws Exception
   */
  protected boolean initAfterSettingPubRoot() throws Exception{
    // Returns true in this class. wSetPubRoot ignores the returned value and judges success only
    // by the status traced meanwhile.
    return true;
  }

  /**
   * The skins for the different profile.
   */
  public Map<String,ISkin> getMapSkins() {
    return fMapSkins;
  }

  /**
   * The map is keyed by skin code and used by initSkin. Without a "default" entry, an unknown code
   * leaves fSkin null.
   */
  public void setMapSkins(Map<String,ISkin> pMapSkins) throws Exception {
    // The extern skins 
    this.fMapSkins = pMapSkins;
  }

  public void setProperty(String pPath, Object pValue) throws Exception {
    // Values remain until closeDestination or reset clears the map.
    fProperties.put(pPath, pValue);
  }

  /**
   * Exact lookup of a (src, dest) pair by binary search in the list sorted by src then dest.
   * Returns null outside by-difference mode or when the previous list could not be read.
   */
  public WFileIhmExported wIsFileAlreadyExported(String pUriSrc, String pUriDest) throws Exception {
    if(fModeGenerateByDiff && fFilesAlreadyExported != null){
      int i = searchExporteFiles(fFilesAlreadyExported, pUriSrc, pUriDest);
      return i >= 0 ? (WFileIhmExported)fFilesAlreadyExported.get(i) : null;
    }
    return null;
  }

  /**
   * Binary search on src alone. When several entries share that src, the one returned is whichever
   * the search reaches first.
   */
  public WFileIhmExported wIsSourceAlreadyExported(String pUriSrc) throws Exception {
    if(fModeGenerateByDiff && fFilesAlreadyExported != null){
      int i = searchExporteFilesOnSrc(fFilesAlreadyExported, pUriSrc);
      return i >= 0 ? (WFileIhmExported)fFilesAlreadyExported.get(i) : null;
    }
    return null;
  }


  /**
   * Indique si l'uri transmise correspond a un fichier déjà genere lors de la generation précédente
   *
   * @param pUriDest l'uri a rechercher.
   * @return le fichier déjà genere correspondant, sinon null.
   */
  public WFileIhmExported wIsDestUriAlreadyExported(String pUriDest) throws Exception {
    // Linear scan, because the list is ordered by src first and a binary search on dest alone
    // would not apply to it.
    if(fModeGenerateByDiff && fFilesAlreadyExported != null){
      for(int i = 0; i < fFilesAlreadyExported.size(); i++){
        WFileIhmExported vFei = (WFileIhmExported)fFilesAlreadyExported.get(i);
        if(vFei.fUriDest.equals(pUriDest)){
          return vFei;
        }
      }
    }
    return null;
  }

  /**
   * Enregistre un fichier exporté dans la liste des dernières mises à jour.
   */
  public void wAddFileExported(String pUriSrc, long pLatsModifSrc, String pUriDest) throws Exception {
    // Writes dest, then src, then the time, which is the order initGenerateByDiff reads on the
    // next run. Nothing is written outside by-difference mode.
    if(fModeGenerateByDiff && fTimeStampsSourceFiles != null){
      fTimeStampsSourceFiles.writeUTF(pUriDest);
      fTimeStampsSourceFiles.writeUTF(pUriSrc);
      fTimeStampsSourceFiles.writeLong(pLatsModifSrc);
    }
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////// File pages

  public static class WFileIhmExported implements Comparable{
    public String fUriSrc = null;
    public long fLastModifSrc = 0;
    public String fUriDest = null;
    public boolean fReexported = false;

    public WFileIhmExported(String pUriSrc, long pLastModifSrc, String pUriDest) {
      super();
      fUriSrc = pUriSrc;
      fLastModifSrc = pLastModifSrc;
      fUriDest = pUriDest;
    }

    public int compareTo(Object pO) {
      int vi = fUriSrc.compareTo(((WFileIhmExported)pO).fUriSrc);
      return (vi != 0) ? vi : fUriDest.compareTo(((WFileIhmExported)pO).fUriDest);
    }
  }



  /**
   * Queues the dialog for wTreatStackPages and calls hFreezeForAsynch on it. With the Link trace
   * point enabled, the debug message lists the new dialog, then each predecessor reached through
   * hGetDialogPrec until fCurrentDialog or null, then fCurrentDialog.
   */
  public void wAddDialog(IWADialogExport pSubDialog) throws Exception{
    fDialogStack.addLast(pSubDialog);
    if (sTraceLink.isEnabled()){
      StringBuilder vS = new StringBuilder(500);
      vS.append("<lienpage>");
      vS.append("<dest>").append(pSubDialog).append("</dest>");
      IHDialog vI = pSubDialog.hGetDialogPrec();
      while (vI != null && vI != this.fCurrentDialog) {
        vS.append("<inter>").append(vI).append("</inter>");
        vI = vI.hGetDialogPrec();
      }
      vS.append("<ori>").append(fCurrentDialog).append("</ori>");
      vS.append("</lienpage>");
      sTraceLink.publishDebug(vS.toString());
    }
    pSubDialog.hFreezeForAsynch();
  }

  /**
   * @param pDialog la page dynamique demandant à être dépilée.
   * @param pSynch si la page dynamique doit être traitée immédiatement ou mettre à
   *          jour la file des pages à traiter.
   * @return vrai si c'est la page dynamique demandante doit être dépilée immédiatement.
   */
  public boolean wTreatDialogInSynch(IWADialogExport pDialog, boolean pSynch)
  throws Exception {
    // In synch mode, the dialog runs only if it is still queued, matched by identity. It is
    // removed from the queue first so that wTreatStackPages will not run it again, and false means
    // it was not found. Otherwise it runs directly and true is returned. In both cases an
    // IWADialogExport result is rendered by xProduceDynamicFile.
    if (pSynch) {
      // On recherche cette page dynamique dans la pile
      Iterator vIt = fDialogStack.listIterator();
      while (vIt.hasNext()) {
        IWADialogExport vWDE = (IWADialogExport)vIt.next();
        if (vWDE == pDialog) {
          // traitement immédiat
          vIt.remove();

          IHDialog vRes = vWDE.hExecuteRetourUser();
          if (vRes != null && vRes instanceof IWADialogExport) {
            xProduceDynamicFile((IWADialogExport)vRes);
          }
          return true;
        }
      }
      return false;

    } else {
      IHDialog vRes = pDialog.hExecuteRetourUser();
      if (vRes != null && vRes instanceof IWADialogExport) {
        xProduceDynamicFile((IWADialogExport)vRes);
      }
      return true;
    }
  }

  /**
   * Dépile et traite les pages dynamiques dans leur ordre d'apparition.
   */
  public void wTreatStackPages() throws Exception {
    // Dialogs with step 0 or below run at once through hExecuteRetourUser. Those with a positive
    // step are set aside, sorted by ascending step and run through hExecute. After one of them
    // produces a file, if the queue now holds a dialog with a lower step, the processed part of
    // the sorted list is dropped and the main loop restarts. Example: with sorted steps 2 and 5, a
    // step-1 dialog queued by the step-2 one runs before the step-5 one.
    List vSortList = null;
    main: while (fDialogStack.size() > 0) {
      while (fDialogStack.size() > 0) {
        IWADialogExport vWDE = (IWADialogExport)fDialogStack.removeFirst();
        if (vWDE.hGetStep() > 0) {
          if (vSortList == null) {
            vSortList = new ArrayList();
          }
          vSortList.add(vWDE);
        } else {
          IHDialog vRes = vWDE.hExecuteRetourUser();
          if (vRes != null && vRes instanceof IWADialogExport) {
            xProduceDynamicFile((IWADialogExport)vRes);
          }
        }
      }
      if (vSortList != null && vSortList.size() > 0) {
        Collections.sort(vSortList, new Comparator() {

          // A dialog whose step cannot be read sorts as step 0.
          public int compare(Object o1, Object o2) {
            int v1, v2;
            try {
              v1 = ((IWADialogExport)o1).hGetStep();
            } catch (Exception e) {
              v1 = 0;
            }
            try {
              v2 = ((IWADialogExport)o2).hGetStep();
            } catch (Exception e) {
              v2 = 0;
            }
            return v1 - v2;
          }
        });
        for (int vi = 0; vi < vSortList.size(); vi++) {
          IWADialogExport vWDE = (IWADialogExport)vSortList.get(vi);
          IHDialog vDRT = vWDE.hExecute();
          if (vDRT != null && vDRT instanceof IWADialogExport) {
            xProduceDynamicFile((IWADialogExport)vDRT);

            // A queued dialog whose step cannot be read also triggers the restart.
            if (fDialogStack.size() > 0) {
              // Si il existe des composants de step inférieur dans la pile, on
              // reprend le traitement depuis le début
              int vPrevStep = vWDE.hGetStep();
              for (int vj = 0; vj < fDialogStack.size(); vj++) {
                IWADialogExport vWDE2 = (IWADialogExport)fDialogStack.get(vj);
                try {
                  if (vWDE2.hGetStep() < vPrevStep) {
                    vSortList.subList(0, vi + 1).clear();
                    continue main;
                  }
                } catch (Exception e) {
                  vSortList.subList(0, vi + 1).clear();
                  continue main;
                }
              }
            }
          }
        }
        // Emptied so that the next pass of the main loop sorts only newly queued dialogs.
        vSortList.clear();
      }
    }
  }

  public ISkin getSkin() {
    return fSkin;
  }

  /**
   * Without a skin, ISrcNode.NULL is returned rather than null, and getSourceFromXxxUri resolves
   * skin: paths against it.
   */
  public ISrcNode getSkinSrc() throws Exception{
    return fSkin != null ? fSkin.getSkinSrc() : ISrcNode.NULL;
  }


  /**
   * l'objet d'insertion de traces dans le fichier de trace.
   */
  public void addTrace(ILogMsg.LogType pType, ILogMsg pMsg){
    // Failures while writing the trace are published to LogMgr and not thrown to the caller.
    try{
      // A null type means the message's own type is used. The status rises only while it is below
      // 4: FatalError and Exception give 4, Error and Warning give 3, and other types leave it
      // unchanged, so a 4 or 5 is kept.
      ILogMsg.LogType vNewLogType = pType == null ? pMsg.getMsgType() : pType;
      if(fDestLastStatus < 4){
        if(vNewLogType == ILogMsg.LogType.FatalError || vNewLogType == ILogMsg.LogType.Exception){
          fDestLastStatus = 4;
        } else if(vNewLogType == ILogMsg.LogType.Error || vNewLogType == ILogMsg.LogType.Warning){
          fDestLastStatus = 3;
        }
      }
      // Before generate opens the trace file, entries go to an in-memory buffer that starts with
      // the header, the root element and a start marker. generate copies the buffer into the file,
      // or closeDestination does when the trace is kept.
      if(fTraceWriter == null){
        fTraceTemp = new StringBuilder(256);
        fTraceWriter = new XmlWriterAppendable(fTraceTemp);
        fTraceWriter.writeHeaderXml("UTF-8");
        fTraceWriter.writeOpenTag("trace");
        // Write start date
        fTraceWriter.writeStartTag("start");
        fTraceWriter.writeAttribute("t", sFormatDate.format(new Date()));
        fTraceWriter.writeEndEmptyTag();
      }
      // Each entry is an l element carrying the type name in t and the time in d, and it wraps the
      // message's XML form.
      fTraceWriter.writeStartTag("l");
      fTraceWriter.writeAttribute("t", vNewLogType.name());
      fTraceWriter.writeAttribute("d", sFormatDate.format(new Date()));
      fTraceWriter.writeEndOpenTag();
      pMsg.writeAsXmlFormat(fTraceWriter, true);
      fTraceWriter.writeCloseTag("l");
    }catch(Exception e){
      // Ecriture de la trace impossible
      LogMgr.publishException(e);
    }
  }

  /**
   * l'objet d'insertion de traces dans le fichier de trace.
   */
  public void addTrace(String pMessage, ILogMsg.LogType pType, String... pArgs){
    // Builds a LogMsg from the text, type and arguments and records it like any other message,
    // status change included.
    LogMsg vMsg = new LogMsg(pMessage, pType, pArgs);
    addTrace(pType, vMsg);
  }


  /**
   * Empty in this class; subclasses may override it.
   */
  protected void xPrepareLog(ILogMsg.LogType pType) throws Exception {}



  // ---------------------------------------------------------------------------------------------------------------
  // -------------------------------------------------------------------------------------------------------- Agent
  // ---------------------------------------------------------------------------------------------------------------

  final static protected char[] ID_ENCODER = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};


  public ISrcNode wGetCurrentPubFile() throws Exception {
    // Falls back on the publication root when no page source is current, for example while
    // xProduceDynamicFile renders a dialog page.
    return (fCurrentPubFile != null) ? fCurrentPubFile : fPubRoot;
  }


  /**
   * Returns the compiled XSL for a publication path; relative paths are resolved against the
   * current pub file. Templates are cached by uri in fTemplates until a new publication root
   * clears the cache. The Xalan factory and the XML reader resolve includes and entities through a
   * resolver rooted at the template's own node, and the system id comes from that resolver.
   */
  public Templates wGetXslFromSrcPath(String pPubSrcPath, IHDialog pDialog) throws Exception {
    String vPubUri = resolvePubPath2PubUri(pPubSrcPath);
    Templates vTemplates = (Templates)fTemplates.get(vPubUri);
    if(vTemplates == null){
      try{
        TransformerFactory vStf = new TransformerFactoryImpl();
        ISrcNode vRNS = getPubRoot().findNodeByUri(vPubUri);
        SrcFeaturePaths.SrcNodeResolver vPubResolver = SrcFeaturePaths.newSrcNodeResolver(vRNS, this);
        vStf.setURIResolver(vPubResolver);
        XMLReader vXr = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        vXr.setEntityResolver(vPubResolver);
        InputStream vIs = vPubResolver.newInputStream(false);
        // A missing template raises an explicit error, and the catch below adds the uri to it.
        if(vIs == null){
          throw LogMgr.newException("Le fichier template XSL '"+ vPubUri +"' est introuvable.");
        }
        InputSource vIsrc = new InputSource(vIs);
        vIsrc.setSystemId(SrcFeaturePaths.getXmlSystemId(vPubResolver));
        SAXSource vSrc = new SAXSource(vXr, vIsrc);
        vTemplates = vStf.newTemplates(vSrc);
        fTemplates.put(vPubUri, vTemplates);
        HPoolXmlReader.hGet().hFreeXmlReader(vXr);
      }catch(Exception e){
        throw (Exception)LogMgr.addMessage(e, "Echec à la compilation du template XSL : " + vPubUri);
      }
    }
    return vTemplates;
  }



  public void wSetCurrentPubFile(ISrcNode pCurrentSrcFile) {
    fCurrentPubFile = pCurrentSrcFile;
  }

  public void wSetCurrentDialog(IHDialog pCurrentDialog) {
    fCurrentDialog = pCurrentDialog;
  }


  public void wSetCurrentDestUri(String pDestLabel) {
    fCurrentDestUri = pDestLabel;
  }



  /**
   * Does nothing in this class.
   */
  public void wAddInclResolver(DynamicInclWriter pIncludeResolver) {
  }

  /**
   * Turns a path with optional url parameters into data read from a source. The part before the
   * parameters is resolved through resolveXxxPath and getSourceFromXxxUri; a transform parameter
   * adds HTransformParams built from the url, and the contenttype parameter sets the content type.
   * A failure is traced as a warning, which raises a lower status to 3, and IComputedData.NULL is
   * returned instead of an exception.
   */
  public IComputedData copySrcPath2DataInMem(String pXxxPath, IHDialog pDialog, Object pParams) throws Exception {
    try{
      HUrl vHUrl = new HUrl(pXxxPath);
      IXxxUri vXxxUri = resolveXxxPath(vHUrl.hGetUrlWithoutParams(), pDialog, pParams);
      ISrcNode vSrc = getSourceFromXxxUri(vXxxUri, pDialog);
      HTransformParams vData = (vHUrl.hGetValue("transform") != null) ? HTransformParams.hNewParamsTransformByUrl(vHUrl) : null;
      return new DataFromSource(vSrc, vHUrl.hGetValue("contenttype"), vData);
    }catch(Exception e){
      LogMgr.addMessage(e, "Echec à la transformation de la ressource '" + pXxxPath + "' dans " + pDialog + ".");
      addTrace(ILogMsg.LogType.Warning, LogMgr.getMessage(e));
      return IComputedData.NULL;
    }
  }

  /**
   * Calcul l'id dans le générateur pour un agent.
   */
  public String wGetIdUnique(IWAgent pAgent) throws Exception{
    // An id is the agent's position in fUniqueIds, matched by identity and encoded by xEncodeId.
    // The first agent asked for gets "a" and the second "b", and an agent keeps its id until
    // wResetAfterGenerate clears the list. The search is linear in the number of agents seen.
    for(int i = 0; i < fUniqueIds.size(); i++){
      if(fUniqueIds.get(i) == pAgent){
        return this.xEncodeId(i);
      }
    }
    fUniqueIds.add(pAgent);
    return this.xEncodeId(fUniqueIds.size() - 1);
  }

  /**
   * Returns the alias unchanged in this class.
   */
  public String resolveAlias(String pAlias) throws Exception{
    return pAlias;
  }

  /**
   * Splits a path into a space and a uri. pub: gives 1, dest: gives 2 and skin: gives 3, each with
   * the prefix removed; anything else goes through the content manager of the dialog's universe
   * and gets space 0. Example: "skin:css/a.css" gives space 3 and "css/a.css". Null or empty input
   * gives null, and pDialog is used only in the last case.
   */
  public IXxxUri resolveXxxPath(String pXxx, IHDialog pDialog, Object pParam) throws Exception{
    if (pXxx == null || pXxx.length() == 0) return null;
    if (pXxx.startsWith(PREFIX_PUBFOLDER)) {
      return new XxxUri(1, pXxx.substring(PREFIX_PUBFOLDER.length()));
    } else if(pXxx.startsWith(PREFIX_DESTFOLDER)) {
      return new XxxUri(2, pXxx.substring(PREFIX_DESTFOLDER.length()));
    } else if(pXxx.startsWith(PREFIX_SKINSRC)) {
      return new XxxUri(3, pXxx.substring(PREFIX_SKINSRC.length()));      
    } else{
      String vUri = pDialog.hGetUnivers().hGetContenuMgr().hResolveUrl(pXxx, pParam);
      return new XxxUri(0, vUri);
    }
  }

  /**
   * The url is made relative to the file being produced, fCurrentDestUri, and encoded as UTF-8.
   * Null or empty input gives "".
   */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    if(pDestUri == null || pDestUri.length() == 0) return "";
    return buildRelativeUrl(fCurrentDestUri, pDestUri, "UTF-8");
  }
  
  public String resolveDestPath2DestUri(String pDestFilePath) throws Exception{
    return pDestFilePath;
  }

  /**
   * Paths not starting with '/' are resolved against the uri of the current pub file. Absolute
   * paths, and any path when no pub file is current, are returned as given.
   */
  public String resolvePubPath2PubUri(String pPubPath) throws Exception {
    if(pPubPath == null) return null;
    if(fCurrentPubFile != null && !pPubPath.startsWith("/")) {
      return SrcFeaturePaths.resolvePath2Uri(pPubPath, fCurrentPubFile.getSrcUri(), true);
    }     
    return pPubPath;
  }

  public IScripter wGetScripter() {
    return fScripter;
  }
  
  /**
   * Each call builds and initialises a new ScripterDefault bound to this generator; generate keeps
   * the one it creates in fScripter.
   */
  public IScripter wNewScripter() throws Exception{
    ScripterDefault vScriptHandler = new ScripterDefault();
    vScriptHandler.init(this);
    return vScriptHandler;
  }
  
  /**
   * Writes pId in base 26 with the letters of ID_ENCODER, least significant digit first. 0 gives
   * "a", 25 gives "z", 26 gives "ab" and 27 gives "bb".
   */
  protected String xEncodeId(int pId) {
    int l = pId;
    StringBuilder vIdSb = new StringBuilder(5);
    do {
      vIdSb.append(ID_ENCODER[l % ID_ENCODER.length]);
      l = l / ID_ENCODER.length;
    }while(l != 0);
    return vIdSb.toString();
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////// Abstract


  protected abstract void xGenerate(IWInstFormation pFormation, IUser pFilterEntiteIdUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception;

  /**
   * Receives the messages LogMgr hands to this generator while generate is subscribed and records
   * each one with its own type, so logged warnings and errors also raise the status.
   */
  public void handleLogMsgAsObject(ILogMsg msg) {
    addTrace(msg.getMsgType(), msg);
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // ///////////////////////////////////////////////////////////////////// Abstract intern

  protected abstract void wDeleteDynamicFiles(IWInstFormation pFormation, IUser pFilterEntiteIdUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception;

  /**
   * Removes the destination root through xRemoveDst and then checks that no child is left. A
   * leftover child raises a DestLockException, which generate records as status 5.
   */
  protected void wResetDestination(IWInstFormation pFormation, IUser pFilterEntiteIdUser, String pCodeMode, String pCodeSkin, String pCodeLang) throws Exception {
    xRemoveDst(fDestRoot);
    List<String> vChildNames = fDestRoot.listChildrenNames(null, 0);
    if(vChildNames != null && vChildNames.size() > 0){
      throw new DestLockException("Tous les fichiers n'ont pu être supprimés avant la génération dans le dossier de destination : " + fDestRoot);
    }
  }

  /**
   * Drops the state of one run; the stream was already closed in generate's finally block.
   * Compiled templates, page models and properties are not touched here.
   */
  protected void wResetAfterGenerate() {
    this.fTimeStampsSourceFiles = null;
    this.fFilesAlreadyExported = null;

    this.fCurrentDestUri = null;
    this.fCurrentPubFile = null;
    this.fCurrentDialog = null;

    this.fDialogStack.clear();
    this.fUniqueIds.clear();
    this.fSkin = null;
  }

  /**
   * Unbinds the destination and forgets its status, dropping the lock reference without calling
   * release. Unlike wResetAfterGenerate, it also clears the per-run properties.
   * fModeGenerateByDiff is set to true here, but initGenerateByDiff recomputes it from the
   * property on each run.
   */
  public void reset() throws Exception {
    this.fTraceTemp = null;
    this.fTraceWriter = null;
    this.fDestRoot = null;
    this.fDestLastGen = 0;
    this.fDestLastLang = null;
    this.fDestLastMode = null;
    this.fDestLastSkin = null;
    this.fDestLastStatus = 0;
    this.fDestLastUser = null;
    this.fLockDest = null;
    this.fTraceFile = null;
    this.fModeGenerateByDiff = true;
    this.fProperties.clear();
  }
  
  /**
   * Retourne un string indiquant le type de donnée(s) téléchargée(s) dans le one stream download
   * @return un string representant le mime type(s)
   */
  public String getDestOneStreamContentType() throws Exception {
   // The value is returned as text, or null when the property is absent.
   Object vProp = getProperty(KEYPROPERTY_DESTSONESTREAM_MIMETYPE);
   return (vProp != null) ? vProp.toString() : null;
  }
  
  /**
   * Retourne un string indiquant le name du fichier téléchargé dans le one stream download
   * @return un string representant le nom du fichier à télécharger
   */
  public String getDestOneStreamName() throws Exception{
    // Takes the builder property, resolves any matchextension: form, and keeps the part after the
    // last ':' and then the part after the last '/'. The result is returned only if it has a dot
    // after its first character. Example: "zip:out/site.zip" gives "site.zip", while "zip:" leaves
    // "" and so gives null.
    Object vProp = getProperty(KEYPROPERTY_DESTSONESTREAM_BUILDER);
    String vStr = (vProp != null) ? vProp.toString() : null;
    if(vStr != null){
      vStr = xResolveFirstMatchFile(vStr);
      if(vStr.lastIndexOf(":") > -1){
        vStr = vStr.substring(vStr.lastIndexOf(":")+1);
      }
      if(vStr.lastIndexOf("/") > -1){
        vStr = vStr.substring(vStr.lastIndexOf("/")+1);
      }
      if(vStr.lastIndexOf(".") > 0){
        return vStr;  
      }
    }
    
    return null;
  }
  
  /**
   * Builds the one-stream download from the builder property. "file:<path>" streams that
   * destination file, or yields null when it gives no input stream. "zip:" zips the destination
   * root, or the node at the path after "zip:" when one is given. Any other value, or no property,
   * gives null.
   */
  public IByteStream getDestOneStream(Object pContext) throws Exception {
   Object vProp = getProperty(KEYPROPERTY_DESTSONESTREAM_BUILDER);
   String vStr = (vProp != null) ? vProp.toString() : null;
    if(vStr != null){
      vStr = xResolveFirstMatchFile(vStr);
      if(vStr.startsWith("file:") && vStr != null){
        ISrcContent vSrc = SrcFeaturePaths.findContentByPath(fDestRoot, vStr.substring("file:".length()), false);
        InputStream vIs = vSrc.newInputStream(false);
        if(vIs != null){
          return new InputStreamByteStream(vIs);
        }
      } else if(vStr.startsWith("zip:")){
        ISrcNode vZipSrc = fDestRoot;
        if(vStr.length() > "zip:".length()){
          vZipSrc = SrcFeaturePaths.findNodeByPath(fDestRoot, vStr.substring("zip:".length()), false);
        }
        ZipperSrc vZipper = new ZipperSrc();
        vZipper.setSrcNode(vZipSrc);
        return vZipper;
      }
    }
    return null;
  }
  
  protected String xResolveFirstMatchFile(String pStr) {
    if(pStr != null && pStr.indexOf("matchextension:") > -1){
      String vBeforePathExt = pStr.substring(0, pStr.indexOf("matchextension:"));
      String vPathExt = pStr.substring(pStr.indexOf("matchextension:")+"matchextension:".length());
      // The folder is the text before the character that precedes the last '*'. For "*.zip" that
      // index is not positive, so the folder is empty and no slash is added later.
      String vPath = vPathExt.substring(0, vPathExt.lastIndexOf("*")-1 > 0 ? vPathExt.lastIndexOf("*")-1 : 0);
      String vExt = vPathExt.substring(vPathExt.lastIndexOf("*.")+"*.".length());
      try{
        if(fDestRoot != null){
          ISrcNode vSrcNode = SrcFeaturePaths.findNodeByPath(fDestRoot, vPath, false);
          List<String> vList = vSrcNode.listChildrenNames(null, 1);
          if(vList != null){
            for(int i=0; i<vList.size(); i++){
              String vRes = vList.get(i);
              String vResPath = vBeforePathExt+vPath;
              // Matching is a plain suffix test on the extension text, without the dot, and the
              // first match in listing order wins.
              if(vRes.endsWith(vExt)){
                return vResPath+(vResPath.length()>0?"/":"")+vRes;
              }
            }
          }
        }
        return vBeforePathExt+vPath;
      } catch(Exception e){
        LogMgr.addMessage(e, "Echec à la résolution du path dynamique : "+pStr);
        return pStr;
      }
    } else {
      return pStr; 
    }
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////// Internal


  /**
   * Produit le fichier dynamique résultant du dialogue.
   * 
   * @param pDialog le dialogue dont le fichier résultant est à produire.
   */
  protected void xProduceDynamicFile(IWADialogExport pDialog) throws Exception{
    // Publishes the file
    IDynamicFile vDandamicFile = pDialog.getResultFile();
    // Nothing is written unless the dialog has a result file with a destination. A model that is
    // an IProducerPage renders the page itself. Otherwise only an HDialogPages dialog is handled:
    // the "mainZone" zone of its current page is written into the destination file.
    if(vDandamicFile != null && vDandamicFile.getDestFile() != null){
      IFileModel vModel = vDandamicFile.getFileModel();
      if(vModel != null && vModel instanceof IProducerPage){
        ((IProducerPage)vModel).producePage(pDialog);
      } else if(pDialog instanceof HDialogPages){
        HDialogPages vDialog = (HDialogPages)pDialog;
        XPage vPage = vDialog.hGetPageCourante();
        String vStrContentType = vDialog.hGetZone("content-type");
        String vStrEncodage = "UTF-8";
        // The encoding is whatever MimeMgr extracts from the dialog's content-type zone. It falls
        // back to UTF-8 when the zone is empty or nothing is extracted.
        if(vStrContentType != null  && vStrContentType.length()>0){
          vStrEncodage = MimeMgr.extractCharsetFromContentType(vStrContentType);
          if(vStrEncodage==null){
            vStrEncodage = "UTF-8";
          }
        }
        // Current state is switched to this page while the zone is written. With no current pub
        // file, relative publication paths are returned as given rather than rebased, and
        // fCurrentDestUri becomes the origin used by resolveDestUri2DestUrl.
        fCurrentPubFile = null;
        fCurrentDestUri = vDandamicFile.getDestUri();
        fCurrentDialog = pDialog;
        OutputStream vOs = vDandamicFile.getDestFile().newOutputStream(false);
        if(vOs != null){
          Writer vOut = null;
          try{
            vOut = new OutputStreamWriter(vOs, vStrEncodage);
            vPage.hGetZone("mainZone").writeValue(vOut, vDialog, vDialog.hGetAgent(), vDialog.hGetParam());
          } finally{
            // Closing the writer also closes the underlying stream. The raw stream is closed
            // directly only when the writer could not be created.
            if(vOut != null){
              vOut.close();
            } else {
              vOs.close();
            }
          }
        }
      }
    }
  }

 
  
  /**
   * Page models are keyed by urn, and a second model with the same urn replaces the first.
   */
  public void wAddProducerPage(IProducerPage pPages){
    fModelPages.put(pPages.hGetUrn(), pPages);
  }
  
  public IFileModel wGetFileModel(String pUrn) throws Exception {
    // A null urn is looked up as the empty key. An unknown urn raises an error rather than
    // returning null.
    if(pUrn == null){ pUrn = ""; };
    IFileModel vModel = (IFileModel)fModelPages.get(pUrn);
    if(vModel == null){
      throw LogMgr.newException("Le modèle de page '"+pUrn+"' est inconnu dans ce générateur.");
    }
    return vModel;
  }

  /**
   * Calcul le chemin dans le site publié de destination l'url/chemin transmis.
   */
  public String translateSrcUri2DestUri(String pSrcUri) throws Exception {
    // Identity in this class, like translatePubUri2DestUri; subclasses may map uris to other
    // destination paths.
    return pSrcUri;
  }

  /**
   * Calcul le chemin dans le site publié de destination l'url/chemin transmis.
   */
  public String translatePubUri2DestUri(String pPubUri) throws Exception {
    return pPubUri;
  }


  public IScriptableFunctions wGetScriptableFunctions() {
    if(fScriptableFunctions == null){
      fScriptableFunctions = new XScriptableFunctions();
    }
    return fScriptableFunctions;
  }

  /**
   * Indique si deux exporters sont équivalents.
   */
  public boolean wIsEqualExport(IWADialogExport pExportA, IWADialogExport pExportB){
    // Returns true for any pair in this class.
    return true;
  }
  
  /**
   * Retourne la source d'une xxxUri
   * @param pXxxUri xxx:chemin
   * @return la source correspondante
   */
  public ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IHDialog pDialog) throws Exception{
    // Spaces match those of resolveXxxPath: 0 searches the sources of the dialog's universe, 1 the
    // publication root, 2 the destination root and 3 the skin source. The query string is removed
    // in every case, and any other space gives null.
    switch (pXxxUri.getSpace()) {
      case 0: return pDialog.hGetUnivers().hGetEspaceSources().findNodeByUri(pXxxUri.getUriWoQS());
      case 1: return getPubRoot().findNodeByUri(pXxxUri.getUriWoQS());
      case 2: return getDestRoot().findNodeByUri(pXxxUri.getUriWoQS());
      case 3: return SrcFeaturePaths.findNodeByPath(getSkinSrc(), pXxxUri.getUriWoQS(), false);
    }
    return null;
  }
  
  
  /**
   * Returns the node itself when its content status is -1. Otherwise it tries siblings named
   * base_1.ext, base_2.ext and so on until one has status -1. Example: a taken "page.html" leads
   * to "page_1.html", then "page_2.html". A name whose only dot is at position 0, such as
   * ".htaccess", keeps no extension and becomes ".htaccess_1". The loop has no upper bound.
   */
  protected ISrcNode xLookForFreeDst(ISrcNode pSrcNodeDst)throws Exception{
    if(pSrcNodeDst.getContentStatus() != -1){
      String vBaseName = pSrcNodeDst.getSrcName();
      int vi = vBaseName.lastIndexOf('.');
      String vExt = "";
      if(vi > 0){
        vExt = vBaseName.substring(vi);
        vBaseName = vBaseName.substring(0, vi);
      }
      vi = 1;
      do{
        ISrcNode vTentative = SrcFeaturePaths.findNodeByPath(pSrcNodeDst, "../"+ vBaseName + '_' + vi + vExt, false);
        if(vTentative.getContentStatus() == -1){
          return vTentative;
        }
        vi++;
      }while(true);
    }
    return pSrcNodeDst;
  }

  /**
   * Picks a name not yet in pAlreadyUsedNames, comparing in lower case, adds its lower-case form
   * to the list and returns the child with that name. Example: with "a.html" and "a_1.html"
   * already used, "A.html" gives "A_2.html". Each check is a linear indexOf on the list.
   */
  protected ISrcNode xLookForFreeDst(ISrcNode pParentSrcNodeDst, String pNodeName, List<String> pAlreadyUsedNames) throws Exception {
    String vSrcList = pNodeName;
    String vSrcLc = vSrcList.toLowerCase();
    if(pAlreadyUsedNames.indexOf(vSrcLc) >= 0){
      String vBaseName = vSrcList;
      String vExt = "";
      int vi0 = vBaseName.lastIndexOf('.');
      if(vi0 > 0){
        vExt = vBaseName.substring(vi0);
        vBaseName = vBaseName.substring(0, vi0);
      }
      vi0 = 0;
      do{
        vi0++;
        vSrcList = vBaseName + '_' + vi0 + vExt;
        vSrcLc = vSrcList.toLowerCase();
      }while(pAlreadyUsedNames.indexOf(vSrcLc) >= 0);
    }
    pAlreadyUsedNames.add(vSrcLc);
    return pParentSrcNodeDst.findNodeChild(vSrcList);
  }
  
  /**
   * When the first removal fails, up to nine more rounds follow, each after a 10 ms pause, and a
   * node whose status has turned -1 in the meantime counts as removed. If every round fails, a
   * DestLockException is thrown, which generate turns into status 5 when the exception reaches it.
   */
  protected boolean xRemoveDst(ISrcContent pSrc) throws Exception{
    if(!pSrc.removeSrc()){
      // Attente une chance que le fichier soit libre
      for(int i=1; i<10; i++){
        Thread.sleep(10);
        if(pSrc.getContentStatus() == -1){
          return true;
        }else if(pSrc.removeSrc()){
          return true;
        }
      }
      throw new DestLockException("Impossible de supprimer définitivement "+SrcFeatureAlternateUrl.getFilePath(pSrc));
    }
    return true;
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////////////////////////////////////////////////// StaticUtils

  protected static int searchExporteFilesOnSrc(List pList, String pUriSrc){
    // Binary search on fUriSrc, so the list must be sorted by src. When the key is not found, the
    // result encodes the insertion point as -(point + 1). Example: searching "b" in ["a", "c"]
    // ends with low at 1 and returns -2.
    int low = 0;
    int high = pList.size() - 1;
    while (low <= high) {
      final int mid = (low + high) >> 1;
      final WFileIhmExported vFei = (WFileIhmExported)pList.get(mid);
      final int vi = vFei.fUriSrc.compareTo(pUriSrc);
      if (vi < 0) {
        low = mid + 1;
      } else if (vi > 0) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    return -(low + 1);  // key not found.
  }

  /**
   * Same search on fUriDest alone; the result is meaningful only on a list sorted by destination
   * uri.
   */
  protected static int searchExporteFilesOnDst(List pList, String pUriDest){
    int low = 0;
    int high = pList.size()-1;
    while (low <= high) {
      final int mid = (low + high) >> 1;
      final WFileIhmExported vFei = (WFileIhmExported)pList.get(mid);
      final int vi = vFei.fUriDest.compareTo(pUriDest);
      if (vi < 0) {
        low = mid + 1;
      } else if (vi > 0) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    return -(low + 1);  // key not found.
  }
  
  
  /**
   * Compares src first and dest only on a tie, which is the order of WFileIhmExported.compareTo
   * used to sort the list.
   */
  protected static int searchExporteFiles(List pList, String pUriSrc, String pUriDest){
    int low = 0;
    int high = pList.size() - 1;
    while (low <= high) {
      final int mid = (low + high) >> 1;
      final WFileIhmExported vFei = (WFileIhmExported)pList.get(mid);
      int vi = vFei.fUriSrc.compareTo(pUriSrc);
      if(vi == 0){
        vi = vFei.fUriDest.compareTo(pUriDest);
      }
      if (vi < 0) {
        low = mid + 1;
      } else if (vi > 0) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    return -(low + 1);  // key not found.
  }

  /**
   * Functions offered to scripts and XSL during a generation. Many of them act on fCurrentDialog,
   * and those that reach its agent cast it to IWADialog, so a dialog of that kind must be current
   * when they are called.
   */
  public class XScriptableFunctions implements IScriptableFunctions{

    /**
     * With a path, the agent is reached from the current dialog through hGoToAgent; without one,
     * the dialog's own agent is used. Only an IWAgentComputor yields a value, and any other agent,
     * or none, gives an empty string.
     */
    public String resultatAgent(String pPath, Object pParam) throws Exception{
      IWAgent vAgent = null;
      if(pPath!=null){
        vAgent =((IWADialog)GeneratorBase.this.fCurrentDialog).hGoToAgent(pPath);
      } else{
        vAgent =((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent();
      }
      if(vAgent!=null && vAgent instanceof IWAgentComputor){
        return ((IWAgentComputor) vAgent).computeAsString(GeneratorBase.this.fCurrentDialog,pParam);
      }
      return "";
    }
    
    /**
     * Chooses the agent the same way, but writes its value through computeAsData between the
     * optional prefix and suffix. These are added only when the agent computes, so a non-computing
     * agent still gives an empty string.
     */
    public String resultatAgent(String pPath, Object pParam,  String pPrefixe, String pSuffixe) throws Exception{
      IWAgent vAgent = null;
      if(pPath!=null){
        vAgent =((IWADialog)GeneratorBase.this.fCurrentDialog).hGoToAgent(pPath);
      } else{
        vAgent =((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent();
      }
      if(vAgent!=null && vAgent instanceof IWAgentComputor){
        StringWriter vSw = new StringWriter();
        if(pPrefixe!=null){
          vSw.write(pPrefixe);
        }
        ((IWAgentComputor) vAgent).computeAsData(GeneratorBase.this.fCurrentDialog,pParam).writeValue(vSw);
        if(pSuffixe!=null){
          vSw.write(pSuffixe);
        }
        vSw.flush();
        return vSw.getBuffer().toString();
      }
      return "";
    }
    
    /**
     * With a path, moves from the current dialog through hGoTo. The agent of the dialog reached
     * computes the value and is passed that dialog rather than the current one.
     */
    public String resultatDialog(String pPath, Object pParam) throws Exception{
      IHDialog vDialog = null;
      if(pPath!=null){
        vDialog = ((IWADialog)((IWADialog)GeneratorBase.this.fCurrentDialog).hGoTo(pPath));
      } else { 
        vDialog = GeneratorBase.this.fCurrentDialog;
      }
      if(vDialog!=null && vDialog instanceof IWADialog){
        IWAgent vAgent = ((IWADialog)vDialog).hGetAgent();
        if(vAgent instanceof IWAgentComputor){
          return ((IWAgentComputor) vAgent).computeAsString(vDialog,pParam);
        }
      }
      return "";
    }
    
    /**
     * Applies the cached XSL at pXslPath to pContenu parsed as XML and returns the text output.
     * Empty or null content returns "" without loading the XSL. The transformer resolves uris
     * against the current pub file, or the publication root when none is current, and receives
     * vDialog, vAgent when the dialog is an IWADialog, and vArguments when given.
     */
    public String executeXsl(String pXslPath, String pContenu, Object pParam) throws Exception{
      // Chargement du template XSL
      if(pContenu==null || pContenu.length()==0){
        return "";
      }
      Templates vTemplates = GeneratorBase.this.wGetXslFromSrcPath(pXslPath, GeneratorBase.this.fCurrentDialog);
      StringWriter vOut = new StringWriter();
      XMLReader vXr = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try{
        Transformer vTransformer = vTemplates.newTransformer();
        vTransformer.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(wGetCurrentPubFile(), GeneratorBase.this));
        vTransformer.setParameter("vDialog", GeneratorBase.this.fCurrentDialog);
        if(GeneratorBase.this.fCurrentDialog instanceof IWADialog){
          vTransformer.setParameter("vAgent", new XAgent(((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent()));
        }
        if(pParam != null){
          vTransformer.setParameter("vArguments", pParam);
        }
        vTransformer.transform(new SAXSource(vXr, new InputSource(new StringReader(pContenu))), new StreamResult(vOut));
      }catch(Exception e){
        // Both messages are added to the same exception: first the dialog, then the XSL path and
        // the content.
        LogMgr.addMessage(e, "Echec lors du calcul d'une page du dialogue '"+GeneratorBase.this.fCurrentDialog+"'.");
        throw (Exception)LogMgr.addMessage(e, "Echec lors de l'application de la XSL '"+pXslPath+"' sur le contenu : \n"+pContenu);
      }
      finally{
        HPoolXmlReader.hGet().hFreeXmlReader(vXr);
      }
      return vOut.toString();
    }

    /**
     * An absent property comes back as "" rather than null.
     */
    public Object getGeneratorProperty(String pPropertyName){
      Object vRes = GeneratorBase.this.getProperty(pPropertyName);
      return (vRes != null) ? vRes : "";
    }

    /**
     * Joins the unique ids of the hierarchy agents, in the order hGetHier returns them, each
     * followed by '_', then adds the current agent's id, giving for example "a_b_c". Ids are
     * assigned on first use, so a call also registers agents not seen before.
     */
    public String getIdAgentHier() throws Exception{
      StringBuilder vSb = new StringBuilder();
      for(IWAgent vAgent : (List<IWAgent>)((IWADialog)GeneratorBase.this.fCurrentDialog).hGetHier()){
        vSb.append(GeneratorBase.this.wGetIdUnique(vAgent)).append('_');
      }
      vSb.append(GeneratorBase.this.wGetIdUnique(((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent()));
      return vSb.toString();
    }

    public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
      return GeneratorBase.this.resolveDestUri2DestUrl(pDestUri);
    }
    /**
     * Chains three steps. A relative pub path is rebased on the current pub file, translated to a
     * destination uri (identity in this class), and then made relative to the page being produced.
     */
    public String translatePubPath2DestUrl(String pPubPath) throws Exception {
      return GeneratorBase.this.resolveDestUri2DestUrl(
        GeneratorBase.this.translatePubUri2DestUri(GeneratorBase.this.resolvePubPath2PubUri(pPubPath)));
    }
    public String translatePubUri2DestUrl(String pPubUri) throws Exception {
      return GeneratorBase.this.resolveDestUri2DestUrl(GeneratorBase.this.translatePubUri2DestUri(pPubUri));
    }
    
    /**
     * A null agent means the agent of the current dialog, as in getTypeAgent.
     */
    public String getTitleAgent(IWAgent pAgent) throws Exception {
      if(pAgent == null) {
        pAgent =((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent();
      }
      return pAgent.hGetComposant().hGetIntitule().getString(GeneratorBase.this.fCurrentDialog, pAgent, null);
    }
    
    public String getTypeAgent(IWAgent pAgent) throws Exception {
      if(pAgent == null) {
        pAgent =((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent();
      }
      return pAgent.hGetComposant().hGetComposantType().hGetCode();
    }
    
    /**
     * Unlike the static method, this one encodes with fUrlEncoding, which is UTF-8 unless changed.
     */
    public String buildRelativeUrl(String pOriginPath, String pDestPath) throws Exception{
      return GeneratorBase.buildRelativeUrl(pOriginPath, pDestPath, GeneratorBase.this.fUrlEncoding);
    }
    
    public String getPathAgentRoot(String pAxis) throws Exception {
      IWAgent vAgentRoot =((IWADialog)GeneratorBase.this.fCurrentDialog).hGetAgent().hGetInstance().hGetAgentRoot();
      String vUriModel = vAgentRoot.hGetComposant().hGetDocSource().getSrcUri();
      String vUriId = GeneratorBase.this.fCurrentDialog.hGetUnivers().hGetContenuMgr().hGetIdSrcFromUri(vUriModel, vAgentRoot);
      if (pAxis != null && pAxis.length() > 0){
        return "@" + vUriId + pAxis;
      }
      return "@" + vUriId;
    }
    
    /**
     * Replaces whatever follows the first "_A" with the new axis, or strips it when the new axis
     * is null or empty. Example: "k12_Ax" with "y" gives "k12_Ay", and with null gives "k12". A
     * key without "_A", such as "k12" with "y", also gives "k12_Ay". A null key gives "".
     */
    public String switchAxis(String pKey, String pNewAxis) throws Exception {
      if (pKey == null){
        return "";
      }
      int vIndexAxis = pKey.indexOf("_A");
      if (pNewAxis != null && pNewAxis.length() > 0){
        StringBuilder vSb = new StringBuilder(pKey.length()+pNewAxis.length()+"_A".length());
        vSb.append(vIndexAxis<0?pKey:pKey.substring(0,vIndexAxis));
        vSb.append("_A");
        vSb.append(pNewAxis);
        return vSb.toString();
      }
      return vIndexAxis<0?pKey:pKey.substring(0,vIndexAxis);
    }
  }
  
  /**
   * Pairs a space number from resolveXxxPath with a uri that may carry a query string. getUriWoQS
   * drops the query string, so "a/b.css?v=1" gives "a/b.css".
   */
  public static class XxxUri implements IXxxUri {
    protected int fSpace = 0;
    protected String fUri = null;
    
    public XxxUri (int pSpace, String pUri){
      super();
      fSpace = pSpace;
      fUri = pUri;
    }
    
    public int getSpace() {
      return fSpace;
    }

    public void setSpace(int pSpace) {
      fSpace = pSpace;
    }

    public String getUri() {
      return fUri;
    }

    public String getUriWoQS() {
      int i = fUri.indexOf('?');
      return  i >= 0 ? fUri.substring(0, i) : fUri;
    }

    public void setUri(String pUri) {
      fUri = pUri;
    }

    /**
     * Compares the other object against this one, so higher spaces sort first and, within a space,
     * uris sort in descending order.
     */
    public int compareTo(Object pThat) {
      XxxUri vDRA = (XxxUri)pThat;
      return (vDRA.fSpace == fSpace) ? vDRA.fUri.compareTo(fUri) : vDRA.fSpace - fSpace;
    }
    
    /**
     * Equal only when both the space and the uri match.
     */
    public boolean equals(Object pThat) {
      XxxUri vDRA = (XxxUri)pThat;
      return (vDRA.fSpace == fSpace) ? vDRA.fUri.equals(fUri) : false;
    }

    /**
     * Uses the uri alone, which stays consistent with equals because equal objects share their
     * uri.
     */
    public int hashCode() {
      return fUri.hashCode();
    }
  }
  
  /**
   * Lit la liste des templates de page et les enregistre dans le générateur.
   */
  public class TemplatesListContentHandler extends DefaultHandler implements ContentHandler {
    /**
     * For each template element, loads the class named by className through its no-argument
     * constructor and lets it init with the code attribute, this generator and the attributes. If
     * init returns a ContentHandler, the template element and everything inside it are forwarded
     * to it, framed by startDocument and endDocument; other events are dropped. The page is
     * registered whatever init returns, and a template without className is ignored.
     */
    protected ContentHandler fTemplateContentHandler = null;
    /**
     * Nesting depth inside the forwarded template: 1 at the template element itself, back to 0 at
     * its end.
     */
    protected int fDepth = 0;

    public TemplatesListContentHandler() {
      super();
    }

    public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
      if(fTemplateContentHandler != null){
        fDepth++;
        fTemplateContentHandler.startElement(pUri, pLocalName, pName, pAtts);
      } else if(pLocalName.equals("template")){
        String vStringClassName = pAtts.getValue("className");
        String vStrCode = pAtts.getValue("code");
        IProducerPage vTemplatePage = null;
        //Chargement de la class du template grâce au nom
        if(vStringClassName != null){
          try{
            Class vTemplateClass = Class.forName(vStringClassName);
            vTemplatePage = (IProducerPage)vTemplateClass.newInstance();
          }catch(Exception e){
            LogMgr.addMessage(e, "Echec au chargement de la classe : "+vStringClassName);
            // Loading errors are wrapped in SAXException so the parser stops; wSetPubRoot then
            // reports the wrapped cause.
            throw new SAXException(e);
          }
        }
        // chargement et init simultané de la page dynamique
        if(vTemplatePage != null){
          try{
            fTemplateContentHandler = vTemplatePage.init(vStrCode, GeneratorBase.this, pAtts);
            if(fTemplateContentHandler != null){
              fDepth = 1;
              fTemplateContentHandler.startDocument();
              fTemplateContentHandler.startElement(pUri, pLocalName, pName, pAtts);
            }
            // Registering the page into the generator
            GeneratorBase.this.wAddProducerPage(vTemplatePage);
          }catch(Exception e){
            LogMgr.addMessage(e, "Echec à l'initialisation de : "+vStringClassName);
            throw new SAXException(e);
          }
        }
      }
    }

    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.characters(pCh, pStart, pLength);
      }
    }

    public void endDocument() throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.endDocument();
      }
    }

    public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
      if(fTemplateContentHandler != null){
        // Example: <template><p/></template> moves the depth through 1, 2, 1, then 0 at the
        // template's end, where endDocument is sent and forwarding stops.
        fDepth--;
        fTemplateContentHandler.endElement(pUri, pLocalName, pName);
        if(fDepth == 0){
          fTemplateContentHandler.endDocument();
          fTemplateContentHandler = null;
        }
      }
    }

    public void endPrefixMapping(String pPrefix) throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.endPrefixMapping(pPrefix);
      }
    }

    public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.ignorableWhitespace(pCh, pStart, pLength);
      }
    }

    public void processingInstruction(String pTarget, String pData) throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.processingInstruction(pTarget, pData);
      }
    }

    public void setDocumentLocator(Locator pLocator) {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.setDocumentLocator(pLocator);
      }
    }

    public void skippedEntity(String pName) throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.skippedEntity(pName);
      }
    }

    public void startDocument() throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.startDocument();
      }
    }

    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      if(fTemplateContentHandler != null){
        fTemplateContentHandler.startPrefixMapping(pPrefix, pUri);
      }
    }
    
  }

}
