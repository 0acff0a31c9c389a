/*
 * Keeps a file-based repository of workspaces and loads each one on demand. A domain reads a list
 * file from the internal data folder, and each wsp entry becomes a handler holding that
 * workspace's content and generation sources, update manager and access list. When a handler
 * loads, it parses the workspace-type file found in its content root. It then resolves every
 * system-space resource locally, or queues downloads, and initialises the workspace object once
 * nothing is pending. A status field guards every step: not initialised, loading, downloading
 * resources, ok, migrating or failed. With shared types, each workspace is a slave attached to a
 * master handler that carries one loaded copy of an equal type. Updaters look for newer type and
 * space versions, then save and reload the workspace or hand it to a migrator. wInitFs2 must run
 * before any other call, because it builds the domain and reads the list.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.HActorMgrInMem;
import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMessage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;
import com.velvevo.s.updt.IUpdtContentHanlder;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtProvider;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;
import com.velvevo.s.updt.impl.UpdtMgrNoVersions;
import com.velvevo.s.updt.impl.UpdtMgrStatic;
import com.velvevo.s.updt.impl.UpdtRes;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.src.system.ISrcSystem;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemBase;
import com.velvevo.src.system.SrcSystemFactory;
import com.velvevo.src.system.SrcSystemLoaderBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The repository holds one DomainFs2 with the ordinary handlers and, in shared-type mode, a
 * separate list of master handlers whose codes start with a tilde. Handlers reach the repository's
 * flags, update manager and stylesheet folder back through their domain.
 */
public class HRepositoryFs2 extends HRepositoryFsBase implements IHRepository{
  
  /**
   * These three string instances are the only values that xGetTypeSource and hCreateWsp put into a
   * handler's type fields. That is why the rest of the code can test them with == instead of
   * equals.
   */
  public static final String SOURCETYPE_FS = "fs";
  public static final String SOURCETYPE_REL = "rel";
  public static final String SOURCETYPE_SYSTEM = "systemSource";

  //Chemin des dossiers génération et contenu, et nom du fichier de méta de l'atelier
  public static String sNameFileWspMeta = ".wspmeta";
  /**
   * These are subfolder names under a workspace folder named by its code, used when content and
   * generations share one root. For code w1, the defaults give w1/sources for content and w1/~gen
   * for generations.
   */
  public static String sNameFolderContent = "sources";
  public static String sNameFolderGen = "~gen";
  
  //Chemin vers le fichier descriptif des ateliers
  public static String sWspListPath = "wsplist.xml";
  //Chemin vers le dossier du cache des items
  public static String sTransformCachePath = "transformCache";
  //Chemin vers le dossier du data privé
  public static String sPrivateDataPath = "privData";

  //Nom du fichier de definition d'un wspType centralisé dans une res UpdtProvider
  protected final static String FILENAMEINRES_WSPTYPE = "wsptype.xml";
  
  //Le domaine des ateliers
  protected DomainFs2 fDomain = null;
  //Indique si tous les items doivent être chargés
  protected boolean fModeAllItemsLoaded = false;
  //Indique si l'on vérifie les modifications des items
  protected boolean fCheckUpdateItems = true;
  //Indique si les ateliers partagent la même définition d'atelier type
  protected boolean fSharedWspType = true;
  //La liste des ateliers maîtres
  protected List fListWspMaster = null;
  //Compteur pour les codes des ateliers maîtres
  protected int fWspMasterCounterId = 1;
  //Dossier de stockage des feuilles de stockage
  protected ISrcNode fFolderSsOfSs = null;
  //Le gestionnaire de mise à jour
  protected IUpdtMgr fUpdtMgr = null;
  //Nom du fichier de méta de l'atelier
  protected String fNameFileWspMeta = HRepositoryFs2.sNameFileWspMeta;
  
  /***********************************************************************************************************************************/
  /*                                                  Internal classes                                                               */
  /***********************************************************************************************************************************/
  
  /**************************************************************************************************************/
  /**
   * Une classe parcourue lors du chargement de la liste des ateliers descriptifs installés
   */
  public static class DomainFs2 extends Domain{
    
    /**
     * Only the repository link is set here. wInitFs2 fills the list, the list-file source and the
     * folders right after creating the domain, so the domain cannot load or save anything before
     * then.
     */
    public DomainFs2(HRepositoryFs2 pRepos){
      fRepos = pRepos;
    }

    //Le repository
    protected HRepositoryFs2 fRepos = null;
    //Le répertoire de stockage des données interne du domaine
    protected ISrcNode fRootInternData = null;
    
    //Le fichier descripteur des ateliers
    protected ISrcContent fWspListSource = null;
    //La liste des WspHandler
    protected List fListWsp = null;
    
    /**
     * Lit la liste des ateliers dans le fichier descriptif des ateliers.
     */
    protected void xLoadWspList() throws Exception {
      // A null stream means there is no list file yet, and the domain starts with no workspaces.
      // A parse error is thrown, with its message: no partial list is kept to be saved over the file.
      InputStream vListWspInput = fWspListSource.newInputStream(false);
      if (vListWspInput != null){
        // The reader is taken from a shared pool. The finally block returns it and closes the
        // stream whether parsing succeeds or throws.
        XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
        try {
          // The content handler gets both this domain and the reader. It appends handlers to
          // fListWsp as wsp elements start, and it lets source-system loaders take over the reader
          // for nested definitions.
          vReader.setContentHandler(new WspListDefContentHandler(this, vReader));
          vReader.parse(new InputSource(vListWspInput));
        } catch (Exception e){
          // hAddMessage adds this domain to the message, and the returned throwable is cast back
          // and rethrown, so callers such as wInitFs2 and wReload see the failure.
          throw (Exception) HLogMgr.hAddMessage(e, "Echec au chargement des ateliers du domaine "+this);
        } finally {
          vListWspInput.close();
          HPoolXmlReader.hGet().hFreeXmlReader(vReader);
        }
      }
    }
    
    /**
     * Sauve la liste des ateliers dans le fichier descriptif des ateliers.
     */
    protected void xSaveWspList() throws Exception{
      // The list file is opened for writing and wrapped in a UTF-8 writer that matches the header
      // written later. The XML writer is closed in the finally block even when writing throws.
      OutputStream vOutput = fWspListSource.newOutputStream(false);
      Writer vWriter = new OutputStreamWriter(vOutput, "UTF-8");
      IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
      try{
        xSaveWspList(fListWsp, vXmlWriter);
      }finally{
        vXmlWriter.close();
      }
    }

    /**
     * Sauve la liste des ateliers dans le fichier descriptif des ateliers.
     */
    protected void xSaveWspList(List pWspList, IXmlWriter pXmlWriter) throws Exception{
      // The document is the header and a wspList root holding one wsp element per handler, in list
      // order.
      pXmlWriter.writeHeaderXml("UTF-8");
      pXmlWriter.writeOpenTag("wspList");
      // Locking the list keeps handlers from being added or removed while it is walked.
      // hCreateWsp, hRemoveWsp, the list parser and the listing methods lock the same object.
      synchronized(pWspList){
        StringBuilder vBuf = new StringBuilder(256);
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vBuf);
        // Each workspace is first written into a scratch buffer and copied to the real writer only
        // once its element is complete. If a definition throws halfway, no broken element reaches
        // the file.
        for(int i=0;i<pWspList.size();i++){
          try{
            WspHandler vWsp = (WspHandler) pWspList.get(i);
            vXmlWriter.writeStartTag("wsp");
            vXmlWriter.writeAttribute("code", vWsp.fCode);
            vXmlWriter.writeEndOpenTag();
            vXmlWriter.writeStartTag("content");
            vXmlWriter.writeAttribute("type", vWsp.fTypeContent);
            // A systemSource entry embeds the definition its source system publishes as child
            // markup. The fs and rel types need only the path attribute.
            if (vWsp.fTypeContent == SOURCETYPE_SYSTEM){
              vXmlWriter.writeEndOpenTag();
              vWsp.fSystemSourceContent.publishDefinition((ContentHandler) vXmlWriter);
              vXmlWriter.writeCloseTag("content"); 
            }else{
              vXmlWriter.writeAttribute("path", vWsp.fPathContent);
              vXmlWriter.writeEndEmptyTag();  
            }
            vXmlWriter.writeStartTag("generations");
            vXmlWriter.writeAttribute("type", vWsp.fTypeGenerations);
            if (vWsp.fTypeGenerations == SOURCETYPE_SYSTEM){
              vXmlWriter.writeEndOpenTag();
              vWsp.fSystemSourceGeneration.publishDefinition((ContentHandler) vXmlWriter);
              vXmlWriter.writeCloseTag("generations");
            }else{
              vXmlWriter.writeAttribute("path", vWsp.fPathGeneration);
              vXmlWriter.writeEndEmptyTag();
            }
            // An update-manager folder path takes precedence over a key-to-file map. With neither,
            // no updatemanager element is written, and on load the workspace falls back to the
            // repository's manager.
            if (vWsp.fUpdtMgrPath != null){
              vXmlWriter.writeStartTag("updatemanager");
              vXmlWriter.writeAttribute("path", vWsp.fUpdtMgrPath);
              vXmlWriter.writeEndEmptyTag();
            } else if (vWsp.fUpdtMgrMapRes != null){
              vXmlWriter.writeOpenTag("updatemanager");
              // Each map entry becomes a keyRes element holding the key and the file's absolute
              // path. WspListDefContentHandler reads these back into a map of File values.
              Iterator vIt = vWsp.fUpdtMgrMapRes.entrySet().iterator();
              while (vIt.hasNext()){
                Map.Entry vEntry = (Map.Entry) vIt.next();
                vXmlWriter.writeStartTag("keyRes");
                vXmlWriter.writeAttribute("key", (String) vEntry.getKey());
                vXmlWriter.writeAttribute("path", ((File) vEntry.getValue()).getAbsolutePath());
                vXmlWriter.writeEndEmptyTag();
              }
              vXmlWriter.writeCloseTag("updatemanager");
            }
            // A workspace without an actor manager gets no access element. Read back, it then has
            // a null manager, and checkRight grants every right.
            fRepos.wWriteWspListAccess(vXmlWriter, vWsp.fActorMgr);
            vXmlWriter.writeCloseTag("wsp");
            // The finished element is copied out and the buffer cleared, so the next workspace
            // reuses the same builder and writer.
            pXmlWriter.writeXmlFragment(vBuf);
            vBuf.setLength(0);
          } catch (Exception e){
            // On failure, the partial text is discarded and a new writer is built over the emptied
            // buffer. The next workspace then starts from a fresh writer state, and the failing
            // one is simply absent from this file.
            HLogMgr.hPublishException(e, "Writing a wspDefintion failed. It has been removed from the list.");
            vBuf.setLength(0);
            vXmlWriter = new XmlWriterAppendable(vBuf);
          }
        }
      }
      pXmlWriter.writeCloseTag("wspList");
    }

    /***************************************************************************************************/
    /*                                            Accessor to repository                               */
    /***************************************************************************************************/

    public HRepositoryFs2 getRepository(){
      return fRepos;
    }
  }
  
  /**************************************************************************************************************/
  public static class DefaultWspSourceSystemLoader extends SrcSystemLoaderBase{
  
    public static final String ATT_TARGET = "target";
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the root element is handled here. Its target attribute builds a content or gen
      // system, and the system is owned by the loader's owner, which in this file is the
      // WspHandler being parsed. Deeper elements return false.
      if (isRootElt()){
        fCurrentSystem = new DefaultWspSourceSystem(pAttributes.getValue(ATT_TARGET));
        fCurrentSystem.setOwner(fOwner);
        return true;
      }else{
        return false;
      }
    }
    
  }

  /**************************************************************************************************************/
  public static class DefaultWspSourceSystem extends SrcSystemBase{
  
    public enum Target{
      content, gen
    }
    
    /**
     * The target defaults to content, and fRootSource caches the node once it has been resolved.
     */
    protected Target fType = Target.content;
    protected ISrcNode fRootSource = null;
    
    /**
     * Only the exact string gen selects the generation target. A null or any other value keeps
     * content.
     */
    public DefaultWspSourceSystem(String pTarget){
      if (pTarget != null && pTarget.equals(Target.gen.name())){
        fType = Target.gen;
      }
    }
    
    public DefaultWspSourceSystem(Target pTarget){
      fType = pTarget;
    }
    
    @Override
    public ISrcNode getStartSrcNode() throws Exception{
      // The node is resolved on the first call and cached. The owner must be a WspHandler, because
      // resolution goes through its repository's default content or generation builder using the
      // workspace code.
      if (fRootSource == null){
        WspHandler vWspHandler = (WspHandler) fOwner;
        fRootSource = fType == Target.content ? vWspHandler.getDefaultContentSource() : vWspHandler.getDefaultGenSource();
      }
      return fRootSource;
    }
    
    @Override
    public void publishDefinition(ContentHandler pHandler) throws SAXException{
      // Publishes an empty source element naming this class's loader and the target. Writing it
      // into the list file lets the next list load rebuild an equivalent system.
      HXmlParserAttributes vAtts = new HXmlParserAttributes(2);
      vAtts.hAdd("", "type", "type", DefaultWspSourceSystemLoader.class.getName());
      vAtts.hAdd("", "target", "target", fType.name());
      pHandler.startElement("", "source", "source", vAtts);
      pHandler.endElement("", "source", "source");
    }
  }
  
  /**
   * Wraps one workspace entry. It holds what the list file says and what loading derives, and it
   * drives loading, activation, downloads, updates and unloading under its own monitor. The
   * workspace object itself is created by xCreateWsp.
   */
  public static class WspHandler {

    /**
     * fStatusWsp goes from NOTINIT to LOADING and then to OK, DOWNLOADING_RES or FAILED.
     * DOWNLOADING_RES turns into OK or FAILED inside getStatus, and MIGRATING is set while a
     * migrator thread owns the workspace.
     */
    public static final int STATUS_NOTINIT = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_DOWNLOADING_RES = 2;
    public static final int STATUS_OK = 3;
    public static final int STATUS_MIGRATING = 4;
    public static final int STATUS_FAILED = -1;
    
    /**
     * These right names are registered as roles on every access list, together with Read and
     * Write, which makes five roles in all.
     */
    public static final String RIGHT_UPDATE_WSP_TYPE = "UpdateWspType";
    public static final String RIGHT_ADMIN_USERS = "AdminUsers";
    public static final String RIGHT_ADMIN_WSP = "AdminWsp";
    
    /**************************************************************************************************************/
    public class WspTypeUpdater{
      
      /**
       * The codes are ordered so that getGlobalResultScan can combine them with Math.min and
       * report the least settled state. Processing (1) beats updates available (2), which beats
       * access failed (3), which beats no updates (4). For example, a type with no updates but one
       * option with updates reports 2.
       */
      protected static final int SCANRESULT_NOT_CALCULATED = 0;
      public static final int SCANRESULT_PROCESSING = 1;
      public static final int SCANRESULT_UPDATES_AVAILABLE = 2;
      public static final int SCANRESULT_NO_UPDATES_ACCESS_FAILED = 3;
      public static final int SCANRESULT_NO_UPDATES = 4;
      
      /**
       * The field is volatile because the getters read it without taking the updater's lock.
       */
      protected volatile int fScanResult = SCANRESULT_NOT_CALCULATED;
      protected WspType fOldWspType = null;
      protected WspType fNewWspType = null;
      protected IUpdtRes fNewWspTypeRes = null;
      /**
       * This list holds one Update for each system space for which a newer resource was found.
       * downloadRes and switchNewWsp walk it.
       */
      protected List fListUpdates = new ArrayList();
      protected List fListNewDownloads = null;
      protected List fOptionsUpdater = null;
      /**
       * The handler's migration flag is captured when the updater is built, so that abort can put
       * it back after a scan has changed it.
       */
      protected boolean fBackUpNeedMigration;
      
      public WspTypeUpdater(WspType pOldWspType){
        fOldWspType = pOldWspType;
        fBackUpNeedMigration = fNeedMigration;
      }
      
      /**
       * The scan runs at most once per updater. The first caller marks it as processing and does
       * the whole scan while holding the lock, and later calls return at once. Pending handler
       * downloads and the migration flag are cleared first, because the scan recomputes them.
       */
      public synchronized void scanUpdates(){
        if (fScanResult != SCANRESULT_NOT_CALCULATED) return;
        fScanResult = SCANRESULT_PROCESSING;
        if (fListDownloads != null) fListDownloads.clear();
        fNeedMigration = false;
        fUpdtMgrWsp.refreshAllProviders();
        xScanUpdates();
      }
      
      /**
       * The workspace-type resource is searched first, starting just above the current version. If
       * a newer one installs locally, its type file is parsed and the spaces of the new type are
       * compared with the old ones. Otherwise, each space of the old type is searched on its own.
       * Options get their own updaters afterwards.
       */
      protected void xScanUpdates(){          
        boolean vWithFailures = false;
        try{
          // The new type starts out equal to the old one, so that option scanning and switchNewWsp
          // always have a type to work on, even when no newer type is found.
          fNewWspType = fOldWspType;
          try{
            //On cherche la version la plus récente en partant de la version courrante (cette version est ignorée ensuite dans l'installation du res)
            fNewWspTypeRes = fOldWspType.fUpdtProvider.lookForUpdates(fOldWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, fOldWspType.fWspCurrentVersion.getNextVersion());
          } catch(Exception e){
            HLogMgr.hPublishException(e);
            vWithFailures = true;
          }
          if (fNewWspTypeRes != null){
            // A resource that does not become locally available after install is dropped. The scan
            // then falls back to checking the old type's spaces one by one.
            fNewWspTypeRes.install(true, false);
            if (fNewWspTypeRes.isLocallyAvailable()){
              try{
                ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(fNewWspTypeRes.getLocalFile().getCanonicalFile(), true );
                fNewWspType = xLoadWspType(vNewWspTypeFolder.findNodeChild(FILENAMEINRES_WSPTYPE));
                if (WspMigrator.isMigrationNeeded(fOldWspType, fNewWspType, vNewWspTypeFolder)){
                  fNeedMigration = true;
                }
                if (fOldWspType.fOptions != null){
                  // Options are copied into a new list, so that replacing entries during
                  // switchNewWsp does not change the old type's list.
                  fNewWspType.fOptions = new ArrayList(fOldWspType.fOptions);
                }
              }catch(Exception e){
                HLogMgr.hPublishException(e, "Echec à la lecture de l'atelier type issu d'une mise à jour : "+fNewWspTypeRes);
                // A newer type that cannot be read counts as no new type. Clearing the resource
                // sends the scan down the space-by-space branch.
                fNewWspTypeRes = null;
              }
            }else{
              fNewWspTypeRes = null;
            }
          }
          // Without a new type, each old space that has an update key is searched above its own
          // current version. Spaces that come from a source system, with no key, are not versioned
          // here.
          if (fNewWspTypeRes == null){
            List vListSpaces = fOldWspType.fSystemSpaces;
            for (int i=0; i< vListSpaces.size(); i++){
              WspType.SystemSpace vSystSpace = (WspType.SystemSpace) vListSpaces.get(i);
              if (vSystSpace.fUpdateKey != null){
                IUpdtRes vNewRes = null;
                UpdtVersion vOldVersion = new UpdtVersion(vSystSpace.fCurrentVersion);
                try{
                  //On cherche la version la plus récente en partant de la version courrante (cette version est ignorée ensuite dans l'installation du res)
                  vNewRes = fOldWspType.fUpdtProvider.lookForUpdates(vSystSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, vOldVersion.getNextVersion());
                } catch(Exception e){
                  HLogMgr.hPublishException(e);
                  vWithFailures = true;
                }
                if (vNewRes != null){
                  fListUpdates.add(new Update(vOldVersion, vNewRes, fOldWspType, vSystSpace));
                }
              }
            }
          }else{
            //On calcule les updates pour l'atelier type lui ci et ses options
            List vNewListSpaces = fNewWspType.fSystemSpaces;
            for (int i=0; i< vNewListSpaces.size(); i++){
              WspType.SystemSpace vSystSpace = (WspType.SystemSpace) vNewListSpaces.get(i);
              if (vSystSpace.fUpdateKey != null){
                WspType.SystemSpace vOldSystSpace = null;
                // The new space is matched to the old one by space name. A space that is new in
                // this type has no match and is searched from the undefined version, so any
                // available release counts as an update.
                for (int j=0; j< fOldWspType.fSystemSpaces.size(); j++){
                  WspType.SystemSpace vCandidate = (WspType.SystemSpace) fOldWspType.fSystemSpaces.get(j);
                  if (vCandidate.fSpace.equals(vSystSpace.fSpace)) {
                    vOldSystSpace = vCandidate;
                    break;
                  }
                }
                // On initalise la version en partant de la version absolue la plus petite possible,
                //  cette version est d'ailleurs ignoré ensuite dans l'install du res
                UpdtVersion vOldVersion = vOldSystSpace != null ? new UpdtVersion(vOldSystSpace.fCurrentVersion) : UpdtVersion.UNDEFINED_VERSION; 
                // A failed lookup only marks the scan as having failures and moves on to the next
                // space. One unreachable provider does not stop the rest of the scan.
                IUpdtRes vNewRes = null;
                try{
                  //On cherche la version la plus récente
                  vNewRes = fOldWspType.fUpdtProvider.lookForUpdates(vSystSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, vOldVersion.getNextVersion());
                } catch(Exception e){
                  HLogMgr.hPublishException(e);
                  vWithFailures = true;
                }
                if (vNewRes != null){
                  fListUpdates.add(new Update(vOldVersion, vNewRes, fOldWspType, vSystSpace));
                }
              }
            }
          }
          // Each option of the resulting type gets a WspOptionUpdater that is scanned at once. Its
          // result is folded into the total by getGlobalResultScan.
          if (fNewWspType.fOptions != null){
            if (fOptionsUpdater == null) fOptionsUpdater = new ArrayList();
            for (int i=0; i<fNewWspType.fOptions.size(); i++){
              WspType vNewWspOption = (WspType) fNewWspType.fOptions.get(i);
              WspOptionUpdater vUpdt = new WspOptionUpdater(vNewWspOption);
              vUpdt.scanUpdates();
              fOptionsUpdater.add(vUpdt);
            }
          }
        } finally{
          // The finally block always moves the result off processing, even when an unchecked
          // exception escapes. A new type or any space update means updates are available;
          // otherwise, the result reports whether some lookup threw.
          if (fNewWspTypeRes != null || fListUpdates.size() > 0) {
            fScanResult = SCANRESULT_UPDATES_AVAILABLE;
          }else{
            fScanResult = vWithFailures ? SCANRESULT_NO_UPDATES_ACCESS_FAILED : SCANRESULT_NO_UPDATES;
          }
        }
      }

      /**
       * This is the alternative to scanUpdates when the new type comes as XML instead of from the
       * provider. It is accepted only on an updater that has never scanned, and it resets the
       * handler's downloads and migration flag just as a scan does.
       */
      public synchronized void prepareNewWspType(InputStream pXmlWspType) throws Exception{
        if (fScanResult != SCANRESULT_NOT_CALCULATED) throw HLogMgr.hNewException("WspUpdater already initialized.");
        fScanResult = SCANRESULT_PROCESSING;
        WspType vNewWspType = xLoadWspType(new SrcNodeOneShot(pXmlWspType));
        try{
         fNewWspType = vNewWspType;
         if (fListDownloads != null) fListDownloads.clear();
         fNeedMigration = false;
         fUpdtMgrWsp.refreshAllProviders();
         xPrepareNewWspType();
         fScanResult = SCANRESULT_UPDATES_AVAILABLE;
        } catch (Exception e){
          // Any failure while preparing is logged and reported as access failed instead of being
          // thrown.
          fScanResult = SCANRESULT_NO_UPDATES_ACCESS_FAILED;
          HLogMgr.hPublishException(e);
        }
      }
      
      /**
       * Both version bounds are undefined, so the provider may return any release of the type
       * resource. Migration is checked against the type already in use.
       */
      protected void xPrepareNewWspType() throws Exception{
        fNewWspTypeRes = fNewWspType.fUpdtProvider.lookForUpdates(fNewWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, UpdtVersion.UNDEFINED_VERSION);
        if (fNewWspTypeRes != null){
          fNewWspTypeRes.install(true, false);
          if (fNewWspTypeRes.isLocallyAvailable()){
            ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(fNewWspTypeRes.getLocalFile().getCanonicalFile(), true );
            if (WspMigrator.isMigrationNeeded(fOldWspType, fNewWspType, vNewWspTypeFolder)){
              fNeedMigration = true;
            }
          }else{
            fNewWspTypeRes = null;
          }
        }
        // A space is listed as an update only when its resource is not yet available locally.
        // Local ones can be loaded directly when the new type is activated.
        List vNewListSpaces = fNewWspType.fSystemSpaces;
        for (int i=0; i< vNewListSpaces.size(); i++){
          WspType.SystemSpace vSystSpace = (WspType.SystemSpace) vNewListSpaces.get(i);
          if (vSystSpace.fUpdateKey != null){
            IUpdtRes vNewRes = null;
            vNewRes = fNewWspType.fUpdtProvider.lookForUpdates(vSystSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, UpdtVersion.UNDEFINED_VERSION);
            if (vNewRes != null && !vNewRes.isLocallyAvailable()){
              fListUpdates.add(new Update(new UpdtVersion(vSystSpace.fCurrentVersion), vNewRes, fNewWspType, vSystSpace));
            }
          }
        }
        if (fNewWspType.fOptions != null){
          if (fOptionsUpdater == null) fOptionsUpdater = new ArrayList();
          for (int i=0; i<fNewWspType.fOptions.size(); i++){
            WspType vNewWspOption = (WspType) fNewWspType.fOptions.get(i);
            // Each option updater is built on the outer old type, and the parsed option is set as
            // its new type. It is then marked as having updates without scanning.
            WspOptionUpdater vUpdt = new WspOptionUpdater(fOldWspType);
            vUpdt.fNewWspType = vNewWspOption;
            vUpdt.xPrepareNewWspType();
            vUpdt.fScanResult = SCANRESULT_UPDATES_AVAILABLE;
            fOptionsUpdater.add(vUpdt);
          }
        }
      }
      
      /**
       * Prefers the new type's uri, then the old type's, and returns an empty string when neither
       * type is set.
       */
      public String getUriWspType(){
        if (fNewWspType != null) return fNewWspType.fUri;
        if (fOldWspType != null) return fOldWspType.fUri;
        return "";
      }
      /**
       * These getters start the scan lazily when it has never run, so the first read of a result
       * may block while providers are queried.
       */
      public IUpdtRes getNewWspTypeRes(){
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fNewWspTypeRes;
      }
      public UpdtVersion getWspTypeCurrentVersion(){
        return fOldWspType.fWspCurrentVersion;
      }
      public List listSpaceUpdates(){
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fListUpdates;
      }
      public int getResultScan(){
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fScanResult;
      }
      /**
       * Combines this updater's result with every option's result, recursively, taking the
       * smallest code, as explained for the SCANRESULT constants.
       */
      public int getGlobalResultScan(){
        int vScan = fScanResult;
        if (vScan == SCANRESULT_NOT_CALCULATED){
          scanUpdates();
          vScan = fScanResult;
        }
        if (fOptionsUpdater != null){
          for (int i=0; i<fOptionsUpdater.size(); i++){
            vScan = Math.min(vScan, ((WspTypeUpdater)fOptionsUpdater.get(i)).getGlobalResultScan());
          }
        }
        return vScan;
      }
      public List getOptionsUpdater(){
        return fOptionsUpdater;
      }
      /**
       * Installers are created once, on the first call, and cached, so repeated calls do not start
       * new installs. Only UpdtRes resources are installed, and null installers are skipped. This
       * updater's installers are appended before those of its options.
       */
      public synchronized void downloadRes(List pList){
        if (fListNewDownloads == null){
          //Les downloads préparés pour l'update
          fListNewDownloads = new ArrayList();
          for (int i=0; i<fListUpdates.size(); i++){
            Update vUpdt = (Update) fListUpdates.get(i);
            if (vUpdt.fRes instanceof UpdtRes){
              IUpdtResInstaller vInstaller = ((UpdtRes)vUpdt.fRes).install(false, false);
              if (vInstaller != null) fListNewDownloads.add(vInstaller);
            }
          }
        }
        pList.addAll(fListNewDownloads);
        if (fOptionsUpdater != null){
          for (int i=0; i<fOptionsUpdater.size(); i++){
            ((WspTypeUpdater)fOptionsUpdater.get(i)).downloadRes(pList);
          }
        }
      }
      /**
       * Stamps the found versions onto the new type before saving it. The type version comes from
       * the new resource, and each updated space gets its resource's version string. Each option
       * is switched recursively and replaced at the same index in the new type's option list.
       */
      public synchronized void switchNewWsp() throws Exception{
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        if (fNewWspTypeRes != null) fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
        for (int i=0; i<fListUpdates.size(); i++){
          Update vUpdt = (Update) fListUpdates.get(i);
          vUpdt.fSystemSpace.fCurrentVersion = vUpdt.fRes.getVersion().toString();
        }
        if (fOptionsUpdater != null){
          for (int i=0; i<fOptionsUpdater.size(); i++){
            WspTypeUpdater vOptUpdt = (WspTypeUpdater)fOptionsUpdater.get(i);
            vOptUpdt.switchNewWsp();
            fNewWspType.fOptions.set(i, vOptUpdt.fNewWspType);
          }
        }
        // The workspace is rebuilt from the new type, which is also written to the metadata file,
        // and then this updater detaches itself from the handler.
        xSaveAndReloadWsp(fNewWspType);
        killMe();
      }
      
      /**
       * Detaches the updater. Queued downloads are dropped and the migration flag is cleared,
       * because the switch has been applied.
       */
      public synchronized void killMe(){
        fUpdater = null;
        if (fListDownloads != null) fListDownloads.clear();
        fNeedMigration = false;
      }
      
      /**
       * Detaches the updater and puts back the migration flag that was in place before the scan.
       */
      public synchronized void abort(){
        fUpdater = null;
        if (fListDownloads != null) fListDownloads.clear();
        fNeedMigration = fBackUpNeedMigration;
      }

      /**
       * When the scan found that migration is needed, the work is handed to the handler, which
       * runs a migrator on its own thread and returns it. That may be null while the handler is
       * loading. Otherwise the new type is switched in directly and null is returned.
       */
      public synchronized WspMigrator migrateAndSwitchNewWsp() throws Exception{
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        if (fNeedMigration){
          return xStartMigration(this);
        }else{
          switchNewWsp();
          return null;
        }
      }
    }
    
    /**************************************************************************************************************/
    public class WspOptionUpdater extends WspTypeUpdater {

      /**
       * An option updater works inside its parent's scan. It does not reset the handler's
       * downloads or refresh providers, and it does not save or reload anything itself.
       */
      public WspOptionUpdater(WspType pOldWspType){
        super(pOldWspType);
      }

      @Override
      public void scanUpdates(){
        // The scan runs once, and the parent has already cleared the handler state and refreshed
        // the providers.
        if (fScanResult != SCANRESULT_NOT_CALCULATED) return;
        fScanResult = SCANRESULT_PROCESSING;
        xScanUpdates();
      }
      
      @Override
      public void switchNewWsp() throws Exception{
        // Only the version stamping and the recursion into nested options are done here. The
        // parent's switchNewWsp then saves and reloads the whole type.
        if (fNewWspTypeRes != null) fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
        for (int i=0; i<fListUpdates.size(); i++){
          Update vUpdt = (Update) fListUpdates.get(i);
          vUpdt.fSystemSpace.fCurrentVersion = vUpdt.fRes.getVersion().toString();
        }
        if (fOptionsUpdater != null){
          for (int i=0; i<fOptionsUpdater.size(); i++){
            WspTypeUpdater vOptUpdt = (WspTypeUpdater)fOptionsUpdater.get(i);
            vOptUpdt.switchNewWsp();
            fNewWspType.fOptions.set(i, vOptUpdt.fNewWspType);
          }
        }
      }
      
      /**
       * Option updaters are never stored in the handler's fUpdater, so there is nothing to detach.
       */
      @Override
      public void killMe(){
      }
      
    }
    /**************************************************************************************************************/
    /*                           Data properties initialized with wsplist.xml                                     */     
    /**************************************************************************************************************/

    //Le code de l'atelier
    public String fCode = null;
    //Le type de source (fs, rel ou systemSource)
    public String fTypeContent = null;
    //Le type de source (fs, rel ou systemSource)
    public String fTypeGenerations = null;
    //Le chemin absolue du contenu de l'atelier s'il s'agit d'un fs
    public String fPathContent = null;
    //Le SrcSystem qui fourni le contenu
    public ISrcSystem fSystemSourceContent = null;
    //Le chemin absolue du dossier de génération de l'atelier s'il s'agit d'un fs
    public String fPathGeneration = null;
    //Le SrcSystem qui fourni les générations
    public ISrcSystem fSystemSourceGeneration = null;
    //Le chemin du gestionnaire des ressources updatables de l'atelier
    public String fUpdtMgrPath = null;
    //Une map des ressources updatables de l'atelier (si on ne veut ps d'un updtMgr)
    public Map fUpdtMgrMapRes = null;
    //Le UpdtMgr de l'atelier (propre à l'atelier ou fUpdtMgr du repository)
    protected IUpdtMgr fUpdtMgrWsp = null;
    //Le gestionnaire des utilisateurs et de leurs droits
    public HActorMgrInMem fActorMgr = null;

    /**************************************************************************************************************/
    /*                   Data properties initialized with info from wspType file.                                 */     
    /**************************************************************************************************************/

    //L'atelier type de cet atelier
    public WspType fWspType = null;

    //Le statut de cet atelier
    protected volatile int fStatusWsp = STATUS_NOTINIT;
    //Une éventuelle exception s'étant produite lors du chargement de l'atelier
    public Throwable fExceptionOnLoad = null;
    //L'atelier
    protected HWorkspaceFs fWsp;
    //Racine du source contenant la description de l'atelier
    protected ISrcNode fRootWsp = null;
    //Emplacement de la racine des générations
    protected ISrcNode fFolderGeneration = null;
    //Le fichier meta de l'atelier
    public ISrcNode fPathWspType = null;
    //Le vérificateur de mise à jour de l'atelier
    protected WspTypeUpdater fUpdater = null;
    //Le migrateur s'il y a lieu
    protected WspMigrator fMigrator = null;
     //Les downloads des ressources nécessaires
    public List fListDownloads = null;
    //Indique que WspType doit être ré-enregistré
    protected boolean fNeedSaveWspType = false;
    //Indique que WspType nécessite une migration
    protected boolean fNeedMigration = false;
    //Le domaine auquel appartient l'atelier
    protected DomainFs2 fDomain;
    

    /***********************************************************************************************************************/
    /*                                         Constructeur                                                                */
    /***********************************************************************************************************************/

    public WspHandler(DomainFs2 pDomain, String pCode){
      // The update manager defaults to the repository's manager until loading picks the
      // workspace's own. xCreateWsp is overridable and runs from this constructor, so an override
      // must not rely on fields its own subclass initialises.
      fDomain = pDomain;
      fCode = pCode;
      fUpdtMgrWsp = fDomain.fRepos.fUpdtMgr;
      xCreateWsp();
    }

    /*********************************************************************************************************/
    /*                                        Migrator                                                       */
    /*********************************************************************************************************/
    
    public boolean isMigrationNeeded(){
      return fNeedMigration;
    }
    
    /*********************************************************************************************************/
    /*                                        User rights                                                    */
    /*********************************************************************************************************/
    
    public boolean checkRight(IWUser pUser, String pRight){
      // With no access list, everybody has every right. A system administrator passes any check.
      // Otherwise the user's account must hold the role, and any error counts as refused.
      if (fActorMgr == null) return true;
      try {
        if (pUser.hHasRight(HRepositoryFsBase.sRightAdminSystem) != 0) return true;
        return fActorMgr.hIsUserRole(pUser.hGetAccount(), pRight); 
      } catch (Exception e){
        HLogMgr.hPublishException(e);
        return false;
      }
    }
    
    /**********************************************************************************************************/
    /*                                                     Status                                             */
    /**********************************************************************************************************/
    
    /**
     * Vérifie localement le nombre de downloads en cours.
     * Si aucun download n'est plus en cours, on active l'atelier et le statut.
     * @return
     */
    public int getStatus(){
      // Reading the status also advances downloads. While resources are downloading, every
      // installer is polled. One failure (phase 4) fails the workspace and wakes waiters. When
      // every installer is done (phase 3), the workspace is activated. For example, phases 3 and 2
      // keep it downloading.
      int vStatus = fStatusWsp;
      if (vStatus == STATUS_DOWNLOADING_RES){
        boolean vOk = true;
        IUpdtResInstaller vInstaller;
        for (int i=0;i<fListDownloads.size();i++){
          vInstaller = (IUpdtResInstaller) fListDownloads.get(i);
          short vPhase = vInstaller.getCurrentPhase();
          //Phase 4 : échec de l'installation
          if (vPhase == 4){
            synchronized (this) {
              HLogMgr.hPublishException("Echec à l'installation de la ressource "+vInstaller.getRes());
              fStatusWsp = STATUS_FAILED;
              notifyAll();
              return fStatusWsp;
            }
          }
          //Phase 3 : installation terminée
          if (vPhase != 3) vOk = false;
        }
        // The status is checked again under the lock, because another thread may already have
        // activated or failed the workspace since it was read.
        if (vOk) {
          synchronized (this) {
            if (fStatusWsp == STATUS_DOWNLOADING_RES) xActivateWsp();
            vStatus = fStatusWsp;
          }
        }
      }
      return vStatus;
    }

    /**********************************************************************************************************/
    /*                                  Acces aux propriétés                                                  */
    /**********************************************************************************************************/
    
    /**
     * @return Le domain auquel appartient l'atelier
     */
    public DomainFs2 getDomain(){
      return fDomain;
    }

    /**
     * @return L'atelier
     */
    public HWorkspaceFs getWsp(){
      // Loops until a result is reached. NOTINIT loads synchronously in this thread. LOADING waits
      // for the notifyAll that every load path ends with. OK returns the workspace. Downloading,
      // migrating and failed all return null.
      while (true){
        switch (getStatus()){
        case STATUS_NOTINIT : xLoadWspHandler();break;
        // Waits on the handler's monitor. Interruptions are swallowed, and the wait loop continues
        // until the status leaves LOADING.
        case STATUS_LOADING : synchronized (this) {while (fStatusWsp == STATUS_LOADING) try { wait(); } catch (Exception e){}} break;  
        case STATUS_OK : return fWsp;
        default: return null;
        }
      }
    }
    
    /**
     * The workspace is loaded first if needed. The existing updater is reused, so concurrent
     * callers share one scan.
     */
    public synchronized WspTypeUpdater getUpdater(){
      if (fStatusWsp == STATUS_NOTINIT) xLoadWspHandler();
      if (fUpdater == null){
        fUpdater = new WspTypeUpdater(fWspType);
      }
      return fUpdater;
    }
    
    /**
     * Crée un nouvel updater (si un updater existant, est il est killed)
     * @return
     */
    public synchronized WspTypeUpdater newUpdater(){
      // No updater is handed out during a migration. Any earlier updater is killed before it is
      // replaced.
      if (fStatusWsp == STATUS_MIGRATING) return null;
      if (fStatusWsp == STATUS_NOTINIT) xLoadWspHandler();
      if (fUpdater != null) fUpdater.killMe();
      fUpdater = new WspTypeUpdater(fWspType);
      return fUpdater;
    }
    
    /**
     * Retourn le migrator s'il y en a un de lancé.
     * @return
     */
    public synchronized WspMigrator getMigrator() {
      return fMigrator;
    }
    
    /***********************************************************************************************************/
    /*                                          Un/Re-load                                                     */
    /***********************************************************************************************************/
    
    public synchronized int unload(){
      // Returns 0 when nothing is loaded and -1 while a load, a download or a migration is in
      // progress. Otherwise it resets the handler to NOTINIT and returns what the repository
      // reports when it removes the workspace.
      switch (fStatusWsp){
      case STATUS_NOTINIT: return 0;
      case STATUS_LOADING: 
      case STATUS_DOWNLOADING_RES:
      case STATUS_MIGRATING: return -1;
      default : 
        fStatusWsp = STATUS_NOTINIT;
        fUpdater = null;
        fListDownloads = null;
        fNeedSaveWspType = false;
        fNeedMigration = false;
        int vUnloadedItems = fDomain.fRepos.xRemoveWsp(fWsp);
        fWsp = null;
        return vUnloadedItems;
      }
    }
    
    /**
     * Deletes this workspace's transform cache, which is the folder named by its code under the
     * domain cache.
     */
    public synchronized void removeCache(){
      File vCache = new File(fDomain.fTransfCache, fCode);
      XItemCache.deleteFiles(vCache);
    }
    
    /**
     * Rebuilds the workspace from its metadata file but keeps the sources resolved earlier, so a
     * changed list entry is not re-read. The status is set to LOADING before anything else, so
     * that getWsp callers wait during the rebuild.
     */
    public synchronized void reload(){
      try{
        fStatusWsp = STATUS_LOADING;
        fUpdater = null;
        fListDownloads = null;
        fNeedSaveWspType = false;
        fNeedMigration = false;
        fDomain.fRepos.xRemoveWsp(fWsp);
        xCreateWsp();
        fWspType = xLoadWspType(fPathWspType);
        fWspType = xCheckLocalAutoUdate(fWspType);
        xActivateWsp();
        if (fWsp != null && fDomain.fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
      }catch (Throwable e){
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        HLogMgr.hPublishException(e, "Echec au chargement de l'atelier "+fCode);
      }
    }
    
    /***************************************************************************************************************/
    /*                                  Méthodes utilisées par l'atelier                                           */
    /***************************************************************************************************************/
    
    public ISrcNode getDefaultContentSource() throws Exception{
      // These are called by DefaultWspSourceSystem, which resolves its start node through the
      // repository's default layout for this code.
      return fDomain.fRepos.wBuildDefaultContentSource(this);
    }

    public ISrcNode getDefaultGenSource() throws Exception{
      return fDomain.fRepos.wBuildDefaultGenSource(this);
    }
    
    /***********************************************************************************************************/
    /*                                          Process de chargement                                          */
    /***********************************************************************************************************/

    protected void xCreateWsp(){
      // Each load starts from a fresh workspace object. It carries the repository's item-check
      // flag and the handler's current access list, and any previous object is discarded.
      fWsp = new HWspStandAlone(fDomain.fRepos, fCode);
      fWsp.fCheckUpdateItems = fDomain.fRepos.fCheckUpdateItems;
      fWsp.fActorMgr = fActorMgr;
    }

    /**
     * Le process de loading complet de l'atelier (load du wspType, puis des éventuels items,
     *  et appels à xActivateWsp)
     */
    protected synchronized void xLoadWspHandler(){
      // Runs only from NOTINIT. The sources are resolved before the update manager is chosen, and
      // the manager must be chosen before the type is parsed, because parsing and auto-update both
      // go through fUpdtMgrWsp.
      if (fStatusWsp != STATUS_NOTINIT) return;
      fStatusWsp = STATUS_LOADING;
      try{
        if (fWsp == null) xCreateWsp();
        initWspHandler();
        // A folder path gives a manager without versions on that folder, a key map gives a static
        // manager over those files, and neither falls back to the repository's manager.
        if (fUpdtMgrPath != null){
          fUpdtMgrWsp = new UpdtMgrNoVersions();
          ((UpdtMgrNoVersions)fUpdtMgrWsp).initMgr(new File(this.fUpdtMgrPath));
        } else if (fUpdtMgrMapRes != null){
          fUpdtMgrWsp = new UpdtMgrStatic();
          ((UpdtMgrStatic)fUpdtMgrWsp).initMgr(this.fUpdtMgrMapRes);
        }else{
          fUpdtMgrWsp = fDomain.fRepos.fUpdtMgr;
        }
        // The type file is read, then it may be replaced by a newer local version allowed by its
        // auto-update policy, and then the system spaces are resolved.
        fWspType = xLoadWspType(fPathWspType);
        fWspType = xCheckLocalAutoUdate(fWspType);
        xActivateWsp();
        if (fWsp != null && fDomain.fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
      }catch (Throwable e){
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        HLogMgr.hPublishException(e, "Loading workspace "+fCode+" failed. It was removed from the list.");
        fDomain.fRepos.xRemoveWsp(fWsp);
      }
    }
    
    /**
     * Looks for a newer local version of the type within what fLocalAutoUpdate allows, without
     * using the network. If the newer version would need migration, the original type is kept and
     * the migration flag is set. Options are then checked recursively, and an option needing
     * migration also returns the original type.
     */
    protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception, IOException {
      WspType vNewWspType = pWspType;
      if (vNewWspType.fLocalAutoUpdate != null){
        UpdtVersion vCurrentVersion = vNewWspType.fWspCurrentVersion;
        // On calcule la version maximum pour l'auto search selon la politique de réactualisation de l'atelier type
        UpdtVersion vMaxVersion = new UpdtVersion(vNewWspType.fWspCurrentVersion.toString());
        // The policies set the cap. Minor keeps the current major and medium parts, medium keeps
        // only the major, and major and always remove the cap. For example, policy medium on a
        // version with major 3 caps the search at setVersion(3). An unknown policy leaves the cap
        // at the current version.
        if (vNewWspType.fLocalAutoUpdate.equals("minor")) vMaxVersion.setVersion(vNewWspType.fWspCurrentVersion.getMajorVersion(), vNewWspType.fWspCurrentVersion.getMediumVersion());
        else if (vNewWspType.fLocalAutoUpdate.equals("medium")) vMaxVersion.setVersion(vNewWspType.fWspCurrentVersion.getMajorVersion());
        else if (vNewWspType.fLocalAutoUpdate.equals("major")) vMaxVersion.setVersionUndefined();
        else if (vNewWspType.fLocalAutoUpdate.equals("always")) {
          vMaxVersion.setVersionUndefined();
          vCurrentVersion = UpdtVersion.UNDEFINED_VERSION;
        }
        UpdtVersion vNewVersion = fUpdtMgrWsp.searchLocalVersion(vNewWspType.fWspUpdateKey, vMaxVersion, vNewWspType.fWspCurrentVersion);   
        // A found version is taken when it is strictly newer than the current one. Under the
        // always policy, any found version is taken, because the current version has been set to
        // undefined.
        if (vNewVersion != null && (vCurrentVersion.equals(UpdtVersion.UNDEFINED_VERSION) || vNewVersion.compareTo(vNewWspType.fWspCurrentVersion) > 0)){
          IUpdtRes vNewWspTypeRes = fUpdtMgrWsp.searchLocalRes(vNewWspType.fWspUpdateKey, vNewVersion, vNewVersion);
          ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(vNewWspTypeRes.getLocalFile().getCanonicalFile(), true );
          vNewWspType = xLoadWspType(vNewWspTypeFolder.findNodeChild(FILENAMEINRES_WSPTYPE));
          vNewWspType.fWspCurrentVersion = vNewVersion;
          // If the newer type needs migration, it is not used now. The handler keeps loading the
          // current type and reports the pending migration through isMigrationNeeded.
          if (WspMigrator.isMigrationNeeded(pWspType, vNewWspType, vNewWspTypeFolder)){
            fNeedMigration = true;
            return pWspType;
          }
          // The options in use are carried over in place of any the resource declares.
          // fNeedSaveWspType makes activation write the new type to the metadata file.
          vNewWspType.fOptions = pWspType.fOptions;
          fNeedSaveWspType = true;
        }
      }
      // Options are upgraded by the same rules. A changed option replaces its entry in place and
      // marks the type for saving.
      if (vNewWspType.fOptions != null){
        for (int i=0;i<vNewWspType.fOptions.size();i++){
          WspOption vOpt = (WspOption) vNewWspType.fOptions.get(i);
          WspType vNew = xCheckLocalAutoUdate(vOpt);
          if (fNeedMigration) return pWspType;
          if (vNew != null && vOpt != vNew) {
            vNewWspType.fOptions.set(i, vNew);
            fNeedSaveWspType = true;
          }
        }
      }
      return vNewWspType;
    }
    
    /**
     * Resolves the content root and the generation folder according to each type. fs uses an
     * absolute path. rel resolves under the domain contents folder, and for generations under the
     * separate generations folder when one exists. systemSource asks the source system for its
     * start node.
     */
    protected void initWspHandler() throws Exception{
      //Chargement des sources d'information
      if (fTypeContent == SOURCETYPE_FS){
        fRootWsp = FsBasicFactory.newNodeFromPath(fPathContent);
      }else if (fTypeContent == SOURCETYPE_REL)
        fRootWsp = SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(fDomain.fFolderWspContents, fPathContent, false));
      else if (fTypeContent == SOURCETYPE_SYSTEM)
        fRootWsp = fSystemSourceContent.getStartSrcNode();
      
      // If the type matches none of the three constants, the node stays null, and the
      // generation-folder check below then throws.
      if (fTypeGenerations == SOURCETYPE_FS){
        fFolderGeneration = FsMiniFactory.newNodeFromPath(fPathGeneration, true);
      }else if (fTypeGenerations == SOURCETYPE_REL){
        ISrcNode vRoot = (fDomain.fFolderGenerations != null) ? fDomain.fFolderGenerations : fDomain.fFolderWspContents;
        fFolderGeneration = SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(vRoot, fPathGeneration, false));
      }else if (fTypeGenerations == SOURCETYPE_SYSTEM)
        fFolderGeneration = fSystemSourceGeneration.getStartSrcNode();
      
      //Création du dossier des générations s'il est absent
      if (fFolderGeneration.getContentStatus() <= -1) fFolderGeneration.createAsFolder();
    
      // The metadata file is looked up by the repository's current name directly in the content
      // root. A missing file still yields a node, which later parsing reports as absent.
      fPathWspType = fRootWsp.findNodeChild(fDomain.fRepos.fNameFileWspMeta);
    }

    /**
     * Writes the new type to the metadata file, which also clears the workspace cache, and then
     * activates a fresh workspace. On failure, the status becomes FAILED, waiters are woken, and
     * the exception goes back to the updater.
     */
    protected synchronized void xSaveAndReloadWsp(WspType pWspType) throws Exception{
      fStatusWsp = STATUS_LOADING;
      try{
        fDomain.fRepos.xRemoveWsp(fWsp);
        xCreateWsp();
        // Saving happens before fWspType is replaced, so a failed write leaves the previous type
        // in the handler.
        xSaveWspType(pWspType);
        fWspType = pWspType;
        xActivateWsp();
        if (fWsp != null && fDomain.fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
      }catch (Exception e){
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        throw e;
      }
    }
    
    /**
     * Lance le chargement du typeWsp de l'atelier à partir de la source donnée.
     * Le provider utilisé est un provider anonyme créé par le UpdtMgr de l'atelier.
     * @throws Exception
     */
    protected WspType xLoadWspType(ISrcContent pSource) throws Exception {
      // The type is parsed with an anonymous provider built by this handler's update manager over
      // a file URL. fUpdtMgrWsp must therefore be set before the first call.
      WspType vWspType = fDomain.fRepos.xParseWspType(pSource, fUpdtMgrWsp.createAnonymousProvider(new URL("file://")));
      return vWspType;
    }

    /**
     * Remplit le wsp et l'informe qu'il est prêt à être utilisé
     */
    protected void xActivateWsp(){
      // Resolving the system spaces may queue downloads and switch the status to DOWNLOADING_RES.
      // Comparing the download count before and after tells whether the workspace can be
      // initialised now. If not, getStatus calls this method again once every installer has
      // finished.
      try{
        //On vérifie le nombre de downloads accumulés lors de cette intialisation
        int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
        // The space definitions are rebuilt on every call, because the space versions may have
        // changed since the last one.
        List vListSpaceDefs = new ArrayList();
        xLoadSystemSpaces(fWspType, vListSpaceDefs);
        
        //Si cemme prévu au moment de son initialisation, il n'y a aucun download lors de la
        //  préparation des systemspaces
        if (vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)){
          ((HWspStandAlone)fWsp).wInitStandAlone(fRootWsp,
                fDomain.fRepos.fFolderSsOfSs,
                fFolderGeneration,
                vListSpaceDefs,
                new File(fDomain.fTransfCache, fCode),
                new File(fDomain.fPrivateData, fCode),
                xFillOverlaysSs(fWspType, new ArrayList()));
          // Space versions may have moved during resolution. The type file is rewritten only when
          // something changed.
          if (fNeedSaveWspType) xSaveWspType(fWspType);
          fStatusWsp = STATUS_OK;
          notifyAll();
        }
      }catch (Throwable e){
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        HLogMgr.hPublishException(e, "Echec au chargement de l'atelier '"+fCode+"' (après tentative de téléchargement de ressources distantes).");
      }
    }

    /**
     * Collects storage-sheet overlays depth first: the type's own overlays come first, then those
     * of each option and its nested options.
     */
    protected List xFillOverlaysSs(WspType pWspType, List pList){
      if (pWspType.fOverlaysSs != null) pList.addAll(pWspType.fOverlaysSs);
      if (pWspType.fOptions != null){
        List vListOptions = pWspType.fOptions;
        for (int i=0;i<vListOptions.size(); i++){
          xFillOverlaysSs((WspType)vListOptions.get(i), pList);
        }
      }
      return pList;
    }
    
    /**
     * Turns every system space of the type and its options into a space definition. Keyed spaces
     * need a resource found locally or queued for download. Spaces backed by a source system use
     * its server directly. Spaces with neither are skipped.
     */
    protected void xLoadSystemSpaces(WspType pWspType, List pListSpaceDefs) throws Exception{
      List vListSpaces = pWspType.fSystemSpaces;
      for (int i=0;i<vListSpaces.size(); i++){
        WspType.SystemSpace vSSpace = (WspType.SystemSpace) vListSpaces.get(i);
        // The version starts from the recorded current version, and it may be raised by the local
        // auto-update policy below.
        if (vSSpace.fUpdateKey != null){
          UpdtVersion vVersion = new UpdtVersion(vSSpace.fCurrentVersion);
          // On calcule la version maximum pour l'auto search selon la politique de réactualisation du système space fils
          if (!fNeedMigration && vSSpace.fLocalAutoUpdate != null){
            UpdtVersion vMaxVersion = new UpdtVersion(vVersion.toString());
            if (vSSpace.fLocalAutoUpdate.equals("minor")) vMaxVersion.setVersion(vVersion.getMajorVersion(), vVersion.getMediumVersion());
            if (vSSpace.fLocalAutoUpdate.equals("medium")) vMaxVersion.setVersion(vVersion.getMajorVersion());
            if (vSSpace.fLocalAutoUpdate.equals("major")) vMaxVersion.setVersionUndefined();
            UpdtVersion vNewVersion = fUpdtMgrWsp.searchLocalVersion(vSSpace.fUpdateKey, vMaxVersion, vVersion);
            if (vNewVersion != null && vNewVersion.compareTo(vVersion) > 0){
              vVersion = vNewVersion;
              vSSpace.fCurrentVersion = vVersion.toString();
              fNeedSaveWspType = true;
            }
          }
          
          //On tente de récuperer une version connue de la ressource
          IUpdtRes vRes = fUpdtMgrWsp.searchLocalRes(vSSpace.fUpdateKey, vVersion, vVersion);
          // A null result means the exact recorded version is not installed locally.
          if (vRes == null){
            // A strict space must have exactly its recorded version. Without auto-download that is
            // a hard error. With auto-download, exactly that version is requested from the
            // provider.
            if (vSSpace.fStrictReload){
              //Si version verrouillée : on la récupère si autoDownload
              if (!vSSpace.fAutoDownload) {
                // The version is cleared before throwing, so a type saved later does not keep a
                // version that could not be found.
                vSSpace.fCurrentVersion = null;
                throw HLogMgr.hNewException("Echec à la récupération locale de la ressource : '"+vSSpace.fUpdateKey+"' dans la version '"+vVersion+"'");
              }
              // On cherche cette version à distance
              IUpdtRes vResToDownload = null;
              try{
                vResToDownload = pWspType.fUpdtProvider.lookForUpdates(vSSpace.fUpdateKey, true, true, vVersion,  vVersion);
              } catch (Exception e){
                HLogMgr.hPublishException(e);
              }
              // Lookup errors were only logged, so at this point a null result covers both an
              // unreachable provider and an unknown version.
              if (vResToDownload == null) {
                vSSpace.fCurrentVersion = null;
                throw HLogMgr.hNewException("Echec à la récupération locale et distante de la ressource : '"+vSSpace.fUpdateKey+"' dans la version '"+vVersion+"'");
              }
              // The resource is queued and vRes stays null, so this space adds no definition on
              // this pass. Activation waits for the downloads and resolves the spaces again.
              xAddToDownloads(vResToDownload);
            }else{
              // On cherche une version dans la plage de versions définie par le provider
              UpdtVersion vMaxVersion = pWspType.fUpdtProvider.getMaxVersionForRes(vSSpace.fUpdateKey);
              // A non-strict space accepts any local version in the provider's range for the key,
              // and if there is none, any remote version in that range when auto-download is on.
              UpdtVersion vMinVersion = pWspType.fUpdtProvider.getMinVersionForRes(vSSpace.fUpdateKey);
              vRes = fUpdtMgrWsp.searchLocalRes(vSSpace.fUpdateKey, vMaxVersion, vMinVersion);
              if (vRes == null) {
                if (vSSpace.fAutoDownload){
                  // On cherche une version de cette plage à distance
                  IUpdtRes vResToDownload = null;
                  try{
                    vResToDownload = pWspType.fUpdtProvider.lookForUpdates(vSSpace.fUpdateKey, true, true, vMaxVersion, vMinVersion);
                  } catch (Exception e){
                    HLogMgr.hPublishException(e);
                  }
                  if (vResToDownload != null){
                    xAddToDownloads(vResToDownload);
                  }else{
                    vSSpace.fCurrentVersion = null;
                    // Optional spaces may be missing. They are left out of the definitions, and
                    // only a required space aborts the load.
                    if (!vSSpace.fOptional){
                      throw HLogMgr.hNewException("Echec à la récupération locale et distante de la ressource : '"+vSSpace.fUpdateKey+"' dans la plage de version spécifiée '"+vMinVersion+"' et '"+vMaxVersion+"'");
                    }
                  }
                }else{
                  vSSpace.fCurrentVersion = null;
                  if (!vSSpace.fOptional){
                    throw HLogMgr.hNewException("Echec à la récupération locale de la ressource : '"+vSSpace.fUpdateKey+"' dans la plage de version spécifiée '"+vMinVersion+"' et '"+vMaxVersion+"'");
                  }
                }
              }
            }
          }
          //Si nous avons une ressource à poser, on met à jour la def et on la pose dans la lsite des systemSpaces
          if (vRes != null){
            // When the resource's version differs from the one recorded, for example because it
            // came from a range search, the real version is recorded and the type is marked for
            // saving.
            if (!vRes.getVersion().equals(vVersion)){
              fNeedSaveWspType = true;
              vSSpace.fCurrentVersion = vRes.getVersion().toString();
            }
            HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
            vSpaceDef.hSetSpace(vSSpace.fSpace);
            vSpaceDef.hSetSource(FsBasicFactory.newNodeFromCanonicalFile(vRes.getLocalFile().getCanonicalFile()));
            // Required spaces are marked for preloading, and optional ones are not. Keyed resource
            // spaces keep the default read-only setting of the space definition.
            vSpaceDef.setNeedPreload(!vSSpace.fOptional);
            vSpaceDef.setCheckUpdates(vSSpace.fCheckUpdates);
            pListSpaceDefs.add(vSpaceDef);
          }else{
            vSSpace.fCurrentVersion = null;
          }
        }else if (vSSpace.fSourceSystem != null){
          // A space without an update key but with a source system is served directly by that
          // system and honours its readOnly attribute.
          HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
          vSpaceDef.hSetSpace(vSSpace.fSpace);
          vSpaceDef.hSetSource(vSSpace.fSourceSystem.getSrcServer());
          vSpaceDef.setNeedPreload(!vSSpace.fOptional);
          vSpaceDef.setCheckUpdates(vSSpace.fCheckUpdates);
          vSpaceDef.setReadOnly(vSSpace.fReadOnly);
          pListSpaceDefs.add(vSpaceDef);
        }
      }
      // Options add their spaces after the type's own, recursively, into the same list.
      if (pWspType.fOptions != null){
        List vListOptions = pWspType.fOptions;
        for (int i=0;i<vListOptions.size(); i++){
          WspType vWspOption = (WspType) vListOptions.get(i);
          xLoadSystemSpaces(vWspOption, pListSpaceDefs);
        }
      }
    }

    /**
     * Starts the install to get an installer, which getStatus then polls. A null installer is not
     * tracked.
     */
    protected void xAddToDownloads(IUpdtRes pResToDownload){
      if (fListDownloads == null) fListDownloads = new ArrayList();
      IUpdtResInstaller vResInstaller = pResToDownload.install(false, false);
      if (vResInstaller != null) fListDownloads.add(vResInstaller);
      // Switching to DOWNLOADING_RES wakes getWsp callers. They find the status is no longer
      // LOADING and return null instead of blocking through the download.
      if (fStatusWsp != STATUS_DOWNLOADING_RES) {
        fStatusWsp = STATUS_DOWNLOADING_RES;
        notifyAll();
      }
    }
    
    /**
     * Writes an XML header and the type's markup in UTF-8 to the metadata file. Closing the writer
     * in the finally block also closes the stream.
     */
    protected void xSaveWspType(WspType pWspType) throws Exception{
      OutputStream vStream = fPathWspType.newOutputStream(false);
      Writer vWriter =new OutputStreamWriter(vStream, "UTF-8");
      try{
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
        vXmlWriter.writeHeaderXml("UTF-8");
        pWspType.writeXml(vXmlWriter);
      } finally{
        vWriter.close();
      }
      // The flag is cleared only after a successful write, so a failed save is tried again on the
      // next activation.
      fNeedSaveWspType = false;
      //On efface le cache de l'atelier s'il y en a un
      try{
        // The cache is purged after every save because a type change can change the transforms. A
        // purge failure is only logged, because the type is already written.
        removeCache();
      } catch (Exception e){
        HLogMgr.hPublishException(e, "Echec à la purge du cache de l'atelier");
      }
    }

    /**
     * Parses an access document with the list handler bound to this handler, so that its access,
     * noaccess and user elements rebuild fActorMgr. The status stays LOADING during the parse, and
     * the earlier status is restored afterwards.
     */
    protected synchronized void xUpdateListUsers(InputStream pStream) throws Exception{
      int vCurrentStatus = fStatusWsp;
      fStatusWsp = STATUS_LOADING;
      HActorMgrInMem vOldActorMgr = fActorMgr;
      try{
        // The manager is cleared before parsing. A document without an access element therefore
        // leaves it null, which checkRight treats as open access.
        fActorMgr = null;
        XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        WspListDefContentHandler vContentHandler = new WspListDefContentHandler(fDomain, vReader);
        // Presetting the current handler lets access and user elements apply to this workspace
        // without an enclosing wsp element.
        vContentHandler.fCurrentWspHandler = WspHandler.this;
        try {
          vReader.setContentHandler(vContentHandler);
          vReader.parse(new InputSource(pStream));
        } finally{
          HPoolXmlReader.hGet().hFreeXmlReader(vReader);
        }
        // The new list is pushed into the live workspace object, so it applies without a reload.
        fWsp.fActorMgr = fActorMgr;
      }catch (Exception e){
        // On failure, the previous list is put back, so a bad document leaves the rights
        // unchanged.
        fActorMgr = vOldActorMgr;
        throw (Exception) HLogMgr.hAddMessage(e, "Echec au parsing de la liste des users de cet atelier.");
      } finally{
        fStatusWsp = vCurrentStatus;
        notifyAll();
      }
    }
    
    /**
     * Returns null while the workspace is loading, and returns the running migrator if a migration
     * is already under way. Otherwise it starts a migrator on a new thread and marks the handler
     * MIGRATING, so that unload and newUpdater refuse.
     */
    protected synchronized WspMigrator xStartMigration(WspTypeUpdater pUpdater){
      if (fStatusWsp == STATUS_LOADING) return null;
      if (this.fStatusWsp == STATUS_MIGRATING) return fMigrator;
      fMigrator = new WspMigrator(this, pUpdater);
      fStatusWsp = STATUS_MIGRATING;
      new Thread(fMigrator).start();
      return fMigrator;
    }
    
    /**
     * A failed migration puts the handler back to OK on the type it had before.
     */
    protected synchronized void xMigrationFailed(){
      fStatusWsp = STATUS_OK;
    }
    
    public ISrcNode getFolderGeneration() {
      return fFolderGeneration;
    }
  }
  
  /**************************************************************************************************************/
  public static class WspHandlerSlave extends WspHandler{
    
    /**
     * The master whose workspace this slave is attached to. wCleanupMasters reads this link to
     * find masters that no slave uses any more.
     */
    protected WspHandler fWspMaster = null;
    
    /**
     * Slave handlers are created for every workspace in shared-type mode, both by the list parser
     * and by hCreateWsp.
     */
    public WspHandlerSlave(DomainFs2 pDomain, String pCode) {
      super(pDomain, pCode);
    }
    
    @Override
    protected void xCreateWsp(){
      // The slave's workspace object is built in place of a standalone one.
      fWsp = new HWspSlave(fDomain.fRepos, fCode);
      fWsp.fCheckUpdateItems = fDomain.fRepos.fCheckUpdateItems;
      fWsp.fActorMgr = fActorMgr;
    }

    /**
     * Remplit le wsp et l'informe qu'il est prêt à être utilisé
     */
    @Override
    protected void xActivateWsp(){
      try{
        // The master is looked up or created for an equal type and the same resource map, and it
        // is loaded before it is returned. The master's status then decides what the slave does.
        fWspMaster = fDomain.fRepos.xGetWspMaster(fWspType, fUpdtMgrMapRes);
        // A failed master rethrows its load exception into the catch below, so the slave fails
        // with the same cause.
        switch(fWspMaster.getStatus()){
          case STATUS_FAILED: throw fWspMaster.fExceptionOnLoad;
          // A master still downloading makes this slave wait on the same downloads.
          case STATUS_DOWNLOADING_RES:
            if (fListDownloads == null) fListDownloads = new ArrayList();
            // The slave tracks the master's installer objects. Its own getStatus therefore sees
            // them complete and calls this method again, and by then the master is OK.
            fListDownloads.addAll(fWspMaster.fListDownloads);
            fStatusWsp = STATUS_DOWNLOADING_RES;
            notifyAll();
          break;
          // Once the master is OK, the slave resolves its own type's spaces. It initialises only
          // if none of them queued downloads.
          case STATUS_OK : 
            //On vérifie le nombre de downloads accumulés lors de cette intialisation
            int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
            List vListSpaceDefs = new ArrayList();
            xLoadSystemSpaces(fWspType, vListSpaceDefs);
            
            //Si cemme prévu au moment de son initialisation, il n'y a aucun download lors de la
            //  préparation des systemspaces
            if (vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)){
              ((HWspSlave)fWsp).wInitSlave((HWspMaster)fWspMaster.getWsp(), fRootWsp, fFolderGeneration, new File(fDomain.fTransfCache, fCode), new File(fDomain.fPrivateData, fCode), vListSpaceDefs);
              // The slave is initialised on top of the master's workspace, with its own content
              // root, generation folder, cache and private-data folders.
              if (fNeedSaveWspType) xSaveWspType(fWspType);
              fStatusWsp = STATUS_OK;
              notifyAll();
            }
          break;
        }
      }catch (Throwable e){
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        HLogMgr.hPublishException(e, "Echec au chargement de l'atelier '"+fCode+"' (après tentative de téléchargement de ressources distantes).");
      }
    }
    
  }
  
  /**************************************************************************************************************/
  public static class WspHandlerMaster extends WspHandler{
    
    /**
     * Slaves are linked to their master through WspHandlerSlave.fWspMaster, and this list is not
     * filled here.
     */
    protected List fListWspSlaves = new ArrayList();
    
    /**
     * A master is handed its type at creation. xLoadWspType returns that type, so loading never
     * reads a file, and initWspHandler does nothing because a master has no content or generation
     * sources.
     */
    public WspHandlerMaster(DomainFs2 pDomain, String pCode, WspType pWspType) {
      super(pDomain, pCode);
      fWspType = pWspType;
    }


    @Override
    protected void xCreateWsp(){
      fWsp = new HWspMaster(fDomain.fRepos, fCode);
      // A master's workspace never checks item updates, whatever the repository flag says.
      fWsp.fCheckUpdateItems = false;
      fWsp.fActorMgr = fActorMgr;
    }

    /**
     * Remplit le wsp et l'informe qu'il est prêt à être utilisé
     */
    @Override
    protected void xActivateWsp(){
      try{
        //On vérifie le nombre de downloads accumulés lors de cette intialisation
        int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
        List vListSpaceDefs = new ArrayList();
        xLoadSystemSpaces(fWspType, vListSpaceDefs);
        // The master is initialised with the repository's storage-sheet folder, all resolved space
        // definitions and every overlay from the type and its options.
        if (vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)){
          ((HWspMaster)fWsp).wInitMaster(fDomain.fRepos.fFolderSsOfSs, vListSpaceDefs, xFillOverlaysSs(fWspType, new ArrayList()));
          fStatusWsp = STATUS_OK;
          notifyAll();
        }
      }catch (Throwable e){
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        HLogMgr.hPublishException(e, "Echec au chargement de l'atelier '"+fCode+"' (après tentative de téléchargement de ressources distantes).");
      }
    }

    /**
     * A master has no metadata file, so saving its type does nothing.
     */
    @Override
    protected void xSaveWspType(WspType pWspType) throws Exception{
    }
    
    /**
     * Returns the type given at construction, whatever the source is.
     */
    @Override
    protected WspType xLoadWspType(ISrcContent pSource) throws Exception{
      return fWspType;
    }
    
    /**
     * Masters never auto-upgrade their type locally, because an upgrade would change a type that
     * other slaves compare equal to.
     */
    @Override
    protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception, IOException {
      return pWspType;
    }
    
    /**
     * Masters have no access list, so updating one is rejected.
     */
    @Override
    protected void xUpdateListUsers(InputStream pStream) throws Exception{
      throw HLogMgr.hNewException("bug : call xUpdateListUsers() on WspMaster.");
    }
    
    /**
     * No sources are resolved for a master, so fRootWsp and fFolderGeneration stay null.
     */
    @Override
    protected void initWspHandler() throws Exception{
    }
  }
  
  /***********************************************************************************************************************/
  public static class WspListDefContentHandler extends DefaultHandler{
    
    /**
     * Parsing state: fCurrentWspHandler is the handler that the following elements apply to, and
     * fCurrentsystemLoader is the loader building a source system for the content or generations
     * element currently open.
     */
    protected DomainFs2 fDomain;
    protected XMLReader fXmlReader;
    protected ISrcSystemLoader fCurrentsystemLoader = null;
    protected WspHandler fCurrentWspHandler = null;

    public WspListDefContentHandler(DomainFs2 pDomain, XMLReader pXmlReader){
      fDomain = pDomain;
      fXmlReader = pXmlReader;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
      // Each wsp element creates a handler and makes it current. It is a slave in shared-type mode
      // and a standalone handler otherwise, and it is added under the list lock because other
      // threads may be listing workspaces.
      if (pName == "wsp"){
        if (fDomain.fRepos.fSharedWspType){
          fCurrentWspHandler = new WspHandlerSlave(fDomain, pAttributes.getValue("code"));
        }else{
          fCurrentWspHandler = new WspHandler(fDomain, pAttributes.getValue("code"));
        }
        // Handlers enter the list in the order of the file, and that order is kept when the list
        // is saved again.
        synchronized (fDomain.fListWsp) {
          fDomain.fListWsp.add(fCurrentWspHandler);
        }
      }else if (pName == "content"){
        // A systemSource entry hands its children to a generic source-system loader owned by the
        // handler. endElement collects the built system. Other types keep only the path attribute.
        fCurrentWspHandler.fTypeContent = xGetTypeSource(pAttributes);
        if (fCurrentWspHandler.fTypeContent == SOURCETYPE_SYSTEM){
          fCurrentsystemLoader = SrcSystemFactory.getGenericSourceSystemLoader(fCurrentWspHandler, null);
          fCurrentsystemLoader.initSaxHandlerForChildren(fXmlReader);
        }else{
          fCurrentWspHandler.fPathContent = pAttributes.getValue("path");
        }
      }else if (pName == "generations"){
        fCurrentWspHandler.fTypeGenerations = xGetTypeSource(pAttributes);
        if (fCurrentWspHandler.fTypeGenerations == SOURCETYPE_SYSTEM){
          fCurrentsystemLoader = SrcSystemFactory.getGenericSourceSystemLoader(fCurrentWspHandler, null);
          fCurrentsystemLoader.initSaxHandlerForChildren(fXmlReader);
        }else{
          fCurrentWspHandler.fPathGeneration = pAttributes.getValue("path");
        }
      } else if (pName == "updatemanager"){
        // A missing path attribute leaves the field null, and the workspace then uses the
        // repository's update manager unless keyRes elements provide a map.
        fCurrentWspHandler.fUpdtMgrPath = pAttributes.getValue("path");
      } else if (pName == "keyRes"){
        // The map is created on the first keyRes element. A repeated key replaces the earlier
        // file.
        if (fCurrentWspHandler.fUpdtMgrMapRes == null) fCurrentWspHandler.fUpdtMgrMapRes = new HashMap();
        fCurrentWspHandler.fUpdtMgrMapRes.put(pAttributes.getValue("key"), new File(pAttributes.getValue("path")));
      } else if (pName == "access"){
        // An access element installs a manager knowing the five roles but no users. The user
        // elements that follow fill it in.
        HActorMgrInMem vActorMgr = new HActorMgrInMem();
        vActorMgr.wAddRole("Read");
        vActorMgr.wAddRole("Write");
        vActorMgr.wAddRole(WspHandler.RIGHT_UPDATE_WSP_TYPE);
        vActorMgr.wAddRole(WspHandler.RIGHT_ADMIN_USERS);
        vActorMgr.wAddRole(WspHandler.RIGHT_ADMIN_WSP);
        fCurrentWspHandler.fActorMgr = vActorMgr;
      } else if (pName == "noaccess"){
        // noaccess removes the manager, which means open access.
        fCurrentWspHandler.fActorMgr = null;
      } else if (pName == "user" && fCurrentWspHandler.fActorMgr != null){
        // A user element counts only after an access element for the same workspace. A user
        // without an account attribute is ignored.
        String vUser = pAttributes.getValue("account");
        String vRights = pAttributes.getValue("rights");
        if (vUser != null){
          HActorMgrInMem vActorMgr = fCurrentWspHandler.fActorMgr;
          // An absent or empty rights attribute grants all five roles. wWriteWspListAccess relies
          // on this when it omits the attribute.
          if (vRights == null || vRights.length() == 0){
            //On mets tous les droits par défaut si l'attribut rights est absent ou vide
            vActorMgr.wAddActor(vUser, WspHandler.RIGHT_ADMIN_USERS);
            vActorMgr.wAddActor(vUser, WspHandler.RIGHT_ADMIN_WSP);
            vActorMgr.wAddActor(vUser, "Read");
            vActorMgr.wAddActor(vUser, WspHandler.RIGHT_UPDATE_WSP_TYPE);
            vActorMgr.wAddActor(vUser, "Write");
          }else{
            // Rights are separated by spaces. For example, rights="Read Write" grants exactly
            // those two roles. Names that are not registered roles are logged and skipped.
            StringTokenizer vSt = new StringTokenizer(vRights, " ");
            while (vSt.hasMoreTokens()){
              String vRole = (String) vSt.nextToken();
              if (vActorMgr.hGetRoles().contains(vRole)){
                fCurrentWspHandler.fActorMgr.wAddActor(vUser, vRole);
              }else{
                HLogMgr.hPublishException("Le droit '"+vRole+"' défini pour l'utilisateur '"+vUser+"' dans l'atelier '"+fCurrentWspHandler.fCode+"' est inconnu.");
              }
            }
          }
        }
      }
    }
    
    @Override
    public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
      // When content or generations closes, the loader that took over its children has finished,
      // and its system is stored on the handler.
      if (pName == "content"){
        if (fCurrentWspHandler.fTypeContent == SOURCETYPE_SYSTEM){
          fCurrentWspHandler.fSystemSourceContent = fCurrentsystemLoader.getSrcSystem();
        }
      }else if (pName == "generations"){
        if (fCurrentWspHandler.fTypeGenerations == SOURCETYPE_SYSTEM){
          fCurrentWspHandler.fSystemSourceGeneration = fCurrentsystemLoader.getSrcSystem();
        }
      }
    }

    /**
     * Maps the type attribute to one of the constant instances. A missing or unknown value falls
     * back to fs. For example, type="rel" gives SOURCETYPE_REL and type="foo" gives SOURCETYPE_FS.
     */
    private String xGetTypeSource(Attributes pAttributes) {
      String vType = pAttributes.getValue("type");
      if (vType == null) return SOURCETYPE_FS;
      if (vType.equals(SOURCETYPE_FS)) return SOURCETYPE_FS;
      else if (vType.equals(SOURCETYPE_REL)) return SOURCETYPE_REL;
      else if (vType.equals(SOURCETYPE_SYSTEM)) return SOURCETYPE_SYSTEM;
      else return SOURCETYPE_FS;
    }
  }

  /***********************************************************************************************************************/
  /*                                 Wsp Type classes                                                                    */
  /***********************************************************************************************************************/
  public static class WspTypeContentHandler extends DefaultHandler{

    /**
     * Builds a WspType tree from the metadata file. Nested wspOption elements push the enclosing
     * type on fStackWspType. The raw markup of config, source and ssOverlay elements is captured
     * as text by a shared serializer. Namespace mappings in scope are kept in fListPrefixesNs so
     * that captured fragments can redeclare them.
     */
    protected XMLReader fXmlReader = null;
    protected IUpdtProvider fUpdtProvider = null;
    protected WspType fWspType = null;
    protected List fStackWspType = null;
    protected WspType.SystemSpace fCurrentSystemSpace = null;
    protected IUpdtContentHanlder fContentHandler = null;
    protected List fListPrefixesNs = null;
    protected XSsOverlay fSsOverlay = null;
    protected SaxHandlerToXmlAndSub fSerilizerXml = null;

    /**
     * Captures the SAX events it receives as XML text in its builder, and can also forward them to
     * a sub handler. The system-space source loader receives events this way while its definition
     * is being captured.
     */
    public static class SaxHandlerToXmlAndSub extends HExtraitSaxHandlerToXml{

      /**
       * The sub handler is fed each event before the event is serialized, and it is cleared by
       * reset.
       */
      protected ContentHandler fSubHandler = null;

      public SaxHandlerToXmlAndSub(){
        super();
        hSetStringBuilder(new StringBuilder(256));
      }

      /**
       * Each event goes to the sub handler first and then to the serializer. The same applies to
       * start and end elements below.
       */
      @Override
      public void characters(char[] pChar, int pStart, int pLength) throws SAXException{
        if (fSubHandler != null)fSubHandler.characters(pChar, pStart, pLength);
        super.characters(pChar, pStart, pLength);
      }

      @Override
      public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException{
        if (fSubHandler != null)fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
        super.endElement(pNamespaceURI, pLocalName, pQName);
      }

      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException{
        if (fSubHandler != null)fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
        super.startElement(pUri, pLocalName, pQName, pAttributes);
      }

      /**
       * The list holds prefix and uri in alternating slots. Replaying them declares every mapping
       * in scope before capture starts.
       */
      public void initNs(List pListPrefixesNs) throws SAXException{
        if (pListPrefixesNs != null){
          for (int i = 0; i < pListPrefixesNs.size(); i+=2){
            startPrefixMapping((String)pListPrefixesNs.get(i), (String)pListPrefixesNs.get(i+1));
          }
        }
      }

      /**
       * Clears the sub handler and the captured text so that the same serializer can capture the
       * next element.
       */
      public void reset(){
        fSubHandler = null;
        fStringBuilder.setLength(0);
      }
    }

    /**
     * The reader is kept so that serializers and provider content handlers can take it over for
     * nested markup.
     */
    public WspTypeContentHandler(XMLReader pXmlReader, IUpdtProvider pUpdtProvider){
      fXmlReader = pXmlReader;
      fUpdtProvider = pUpdtProvider;
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException{
      // Closing systemSpace ends the scope in which res and source elements apply to a space.
      if (pLocalName == "systemSpace"){
        fCurrentSystemSpace = null;
      }else if (fSsOverlay != null && pLocalName == "ssOverlay"){
        fSsOverlay.fContentOverlay = fSerilizerXml.hGetStringBuilder().toString();
        if (fSsOverlay.fCodeeSs != null && fSsOverlay.fCodeeSs.length() > 0 && fSsOverlay.fSpaceSs != null && fSsOverlay.fSpaceSs.length() > 0 && fSsOverlay.fContentOverlay != null && fSsOverlay.fContentOverlay.length() > 0){
          if (fWspType.fOverlaysSs == null) fWspType.fOverlaysSs = new ArrayList();
          fWspType.fOverlaysSs.add(fSsOverlay);
        }else{
          HLogMgr.hPublishMessage(new HLogMessage("La surcharge dans le wspType de la feuille de stockage "+fSsOverlay.fSpaceSs+"/"+fSsOverlay.fCodeeSs+" est mal définie.","Warning"));
        }
      }else if (pLocalName == "wspOption"){
        // Closing an option attaches it to its parent's option list and makes the parent current
        // again. An option with no enclosing type stays as the current type.
        if (fStackWspType != null && fStackWspType.size() > 0){
          WspType vParent = (WspType) fStackWspType.remove(fStackWspType.size()-1);
          if (vParent.fOptions == null) vParent.fOptions = new ArrayList();
          vParent.fOptions.add(fWspType);
          fWspType = vParent;
        }
      }else if (pLocalName == "config"){
        // The captured config markup is copied out, and the serializer is reset for the next
        // capture.
        fWspType.fConfig = fSerilizerXml.hGetStringBuilder().substring(0);
        fSerilizerXml.reset();
      }else if (pLocalName == "source"){
        // The captured source definition is kept on the current space. SystemSpace.writeXml then
        // writes it back verbatim.
        fCurrentSystemSpace.fSourceXmlDef = fSerilizerXml.hGetStringBuilder().substring(0);
        fSerilizerXml.reset();
      }
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException{
      // The root creates the type with the handler's provider and records its descriptive
      // attributes.
      if (pLocalName == "wspType"){
        if (fWspType == null) fWspType = new WspType(fUpdtProvider);
        fWspType.fUri = pAttributes.getValue("uri");
        fWspType.fDefaultCode = pAttributes.getValue("defaultCode");
        fWspType.fTitle = pAttributes.getValue("title");
        fWspType.fDescription = pAttributes.getValue("description");
      }else if (pLocalName == "wspUpdate"){
        String vVal = pAttributes.getValue("currentVersion");
        // Empty attributes are ignored, which leaves the version undefined and the policy null.
        if (vVal != null && vVal.length() > 0) fWspType.fWspCurrentVersion = new UpdtVersion(vVal);
        vVal = pAttributes.getValue("localAutoUpdate");
        if (vVal != null && vVal.length() > 0) fWspType.fLocalAutoUpdate = vVal;
      }else if (pLocalName == "systemSpace"){
        fCurrentSystemSpace = new WspType.SystemSpace();
        fWspType.fSystemSpaces.add(fCurrentSystemSpace);
        fCurrentSystemSpace.fSpace = pAttributes.getValue("space");
        fCurrentSystemSpace.fCurrentVersion = pAttributes.getValue("currentVersion");
        String vVal = pAttributes.getValue("strictReload");
        // Parse defaults: strictReload, checkUpdates and optional are false unless the value is
        // true. autoDownload and readOnly are true unless the value is false. All comparisons
        // ignore case.
        fCurrentSystemSpace.fStrictReload = vVal != null && vVal.equalsIgnoreCase("true");
        vVal = pAttributes.getValue("autoDownload");
        fCurrentSystemSpace.fAutoDownload = vVal == null || !vVal.equalsIgnoreCase("false");
        vVal = pAttributes.getValue("localAutoUpdate");
        if (vVal != null && vVal.length() > 0) fCurrentSystemSpace.fLocalAutoUpdate = vVal;
        vVal = pAttributes.getValue("readOnly");
        fCurrentSystemSpace.fReadOnly = vVal == null || !vVal.equalsIgnoreCase("false");
        vVal = pAttributes.getValue("checkUpdates");
        fCurrentSystemSpace.fCheckUpdates = vVal != null && vVal.equalsIgnoreCase("true");
        vVal = pAttributes.getValue("optional");
        fCurrentSystemSpace.fOptional = vVal != null && vVal.equalsIgnoreCase("true");
      }else if (pLocalName == "ssOverlay"){
        // Overlay capture reuses one serializer, created the first time it is needed, and replays
        // the namespace mappings in scope.
        fSsOverlay = new XSsOverlay();
        fSsOverlay.fSpaceSs = pAttributes.getValue("space");
        fSsOverlay.fCodeeSs = pAttributes.getValue("code");
        if (fSerilizerXml == null) fSerilizerXml = new SaxHandlerToXmlAndSub();
        fSerilizerXml.hSetXmlReader(fXmlReader, false);
        fSerilizerXml.initNs(fListPrefixesNs);
      }else if (pLocalName == "config"){
        if (fSerilizerXml == null) fSerilizerXml = new SaxHandlerToXmlAndSub();
        // Config capture starts with the config element itself, so the stored fragment includes
        // its own tag.
        fSerilizerXml.hSetXmlReader(fXmlReader, true);
        fSerilizerXml.initNs(fListPrefixesNs);
        fSerilizerXml.startElement(pUri, pLocalName, pQName, pAttributes);
      }else if (pLocalName == "editionSheet"){
        WspType.EditionSheet vEditionSheet = new WspType.EditionSheet();
        fWspType.fEditionSheets.add(vEditionSheet);
        vEditionSheet.fPack = pAttributes.getValue("pack");
        vEditionSheet.fXpi = pAttributes.getValue("xpi");
        vEditionSheet.fMinVersion = pAttributes.getValue("minVersion");
        vEditionSheet.fMaxVersion = pAttributes.getValue("maxVersion");
      }else if (pLocalName == "wspOption"){
        if (fWspType != null){
          if (fStackWspType == null) fStackWspType = new ArrayList();
          fStackWspType.add(fWspType);
        }
        fWspType = new WspOption(fUpdtProvider);
        fWspType.fUri = pAttributes.getValue("uri");
        fWspType.fTitle = pAttributes.getValue("title");
        fWspType.fDescription = pAttributes.getValue("description");
      }else if (pLocalName == "res"){
        // Inside a systemSpace, the key belongs to that space. Otherwise it is the workspace
        // type's own update key. In both cases, the provider's content handler parses the rest of
        // the res definition.
        if (fCurrentSystemSpace != null)
          fCurrentSystemSpace.fUpdateKey = pAttributes.getValue("key");
        else
          fWspType.fWspUpdateKey = pAttributes.getValue("key");
        // The provider's content handler is created once, from the type current at the first res
        // element, and reused for every later one.
        if (fContentHandler == null) fContentHandler = fWspType.fUpdtProvider.createContentHandler();
        fContentHandler.parseResourceDefinition(fXmlReader, this, pUri, pLocalName, pQName, pAttributes);
      }else if (pLocalName == "source"){
        try{
          // The loader is chosen by the type attribute and receives the element's events through
          // the serializer, so the definition is both captured as text and built into a source
          // system.
          ISrcSystemLoader vDocSrvLoader = SrcSystemFactory.getInstanceLoader(pAttributes.getValue("type"));
          if (fSerilizerXml == null) fSerilizerXml = new SaxHandlerToXmlAndSub();
          fSerilizerXml.fSubHandler = vDocSrvLoader;
          fSerilizerXml.hSetXmlReader(fXmlReader, true);
          fSerilizerXml.initNs(fListPrefixesNs);
          fSerilizerXml.startElement(pUri, pLocalName, pQName, pAttributes);
          // Setup failures are only logged, and the space is then left without a source system.
          fCurrentSystemSpace.fSourceSystem = vDocSrvLoader.getSrcSystem();
         }catch (Exception e){
          HLogMgr.hPublishException(e, "Echec à l'initialisation de l'espace système:" + fCurrentSystemSpace);
        }
      }
    }
    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException{
      if (fListPrefixesNs == null) return;
      // The search runs backwards in steps of two, so the innermost mapping of the prefix is the
      // one removed. Removing at the same index twice drops the prefix and then its uri. For
      // example, [a,u1,b,u2,a,u3] with a closing becomes [a,u1,b,u2].
      for (int i = fListPrefixesNs.size() - 2; i >= 0; i-=2){
        if (fListPrefixesNs.get(i) == pPrefix){
          fListPrefixesNs.remove(i);
          fListPrefixesNs.remove(i);
          return;
        }
      }
    }
    /**
     * Mappings are appended in the order they are declared, which the backward search in
     * endPrefixMapping relies on.
     */
    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException{
      if (fListPrefixesNs == null) fListPrefixesNs = new ArrayList();
      fListPrefixesNs.add(pPrefix);
      fListPrefixesNs.add(pUri);
    }
  }

  /**************************************************************************************************************/
  /**
   * Décrit un atelier.
   * Cela peut soit être un atelier standard soit un atelier spécifique
   */
  public static class WspType{

    /**********************************************************************************************************/
    public static class SystemSpace{
      /**
       * Le nom de l'espace système
       */
      public String fSpace = null;
      /**
       * La clé de la version à charger de la ressource
       */
      public String fUpdateKey = null;
      /**
       * Les infos relatives au système
       */
      public ISrcSystem fSourceSystem = null;
      /**
       * Contenu Xml de la description de la définition source du systemSpace
       */
      public String fSourceXmlDef = null;
      /**
       * Version courrante de la ressource
       */
      public String fCurrentVersion = null;
      /**
       * Politique objet de réactualisation de la version courrante :
       * - major : auto update vers de nouvelles versions majeures
       * - medium : auto update vers de nouvelles versions intermédiaires
       * - minor : auto update vers de nouvelles versions mineures
       */
      public String fLocalAutoUpdate = null;
      /**
       * Indique que les versions de la ressource est verrouillée
       * et qu'il ne faut pas chercher de version autre que la version courrante si celle ci est disponible manquante
       */
      public boolean fStrictReload = false;
      /**
       * Indique si l'on doit automatiquement télécharger la ressource si elle n'existe pas
       */
      public boolean fAutoDownload = true;
      /**
       * Indique qu'en lecture seule le contenu de cette feuille de stockage ne peut être édité.
       */
      public boolean fReadOnly = true;
      /**
       * Indique si on doit vérifier les mise à jour des items pour cet espace
       */
      public boolean fCheckUpdates = false;
      /**
       * Indique si cet espace est optionnel
       */
      public boolean fOptional = false;
      public ArrayList fWspOptions = new ArrayList();

      /**
       * Writes only the attributes that differ from the parse defaults, so reading the output back
       * gives the same flags. The body is the captured source markup when there is one, and
       * otherwise the provider's description of the update key.
       */
      protected void writeXml(IXmlWriter pWriter, IUpdtProvider pProvider) throws Exception{
        pWriter.writeStartTag("systemSpace");
        pWriter.writeAttribute("space", fSpace);
        if (fCurrentVersion != null) pWriter.writeAttribute("currentVersion", fCurrentVersion);
        if (fStrictReload) pWriter.writeAttribute("strictReload", "true");
        if (!fAutoDownload) pWriter.writeAttribute("autoDownload", "false");
        if (fLocalAutoUpdate != null) pWriter.writeAttribute("localAutoUpdate", fLocalAutoUpdate);
        if (!fReadOnly) pWriter.writeAttribute("readOnly", "false");
        if (fCheckUpdates) pWriter.writeAttribute("checkUpdates", "true");
        if (fOptional) pWriter.writeAttribute("optional", "true");
        pWriter.writeEndOpenTag();
        if (fSourceXmlDef != null)
          pWriter.writeXmlFragment(fSourceXmlDef);
        else
          pProvider.writeXml(fUpdateKey, pWriter);
        pWriter.writeCloseTag("systemSpace");
      }

    }

    /**********************************************************************************************************/
    public static class EditionSheet{
      public String fPack = null;
      public String fXpi = null;
      public String fMinVersion = null;
      public String fMaxVersion = null;

      /**
       * pack and xpi are always written, while the version bounds are written only when present.
       */
      protected void writeXml(IXmlWriter pWriter) throws Exception {
        pWriter.writeStartTag("editionSheet");
        pWriter.writeAttribute("pack", fPack);
        pWriter.writeAttribute("xpi", fXpi);
        if (fMinVersion != null) pWriter.writeAttribute("minVersion", fMinVersion);
        if (fMaxVersion != null) pWriter.writeAttribute("maxVersion", fMaxVersion);
        pWriter.writeEndEmptyTag();
      }
    }

    /**********************************************************************************************************/
    /*                                        Data                                                            */
    /**********************************************************************************************************/

    public IUpdtProvider fUpdtProvider = null;

    public String fDefaultCode = null;

    /**
     * L'URI de ce type d'atelier
     */
    public String fUri = null;
    /**
     * Le titre dans l'atelier de ce type d'atelier
     */
    public String fTitle = null;
    /**
     * Description de ce type d'atelier
     */
    public String fDescription = null;
    /**
     * La clé de la version du wsp à charger
     */
    public String fWspUpdateKey = null;
    /**
     * Version courrante de l'atelier
     */
    public UpdtVersion fWspCurrentVersion = UpdtVersion.UNDEFINED_VERSION;
        /**
     * La configuration XML spécifique à l'atelier
     */
    public String fConfig = null;
    /**
     * Politique objet de réactualisation de la version courrante :
     * - major : auto update vers de nouvelles versions majeures
     * - medium : auto update vers de nouvelles versions intermédiaires
     * - minor : auto update vers de nouvelles versions mineures
     * - always : auto update vers la dernière version sans condition
     */
    public String fLocalAutoUpdate = null;
    /**
     * Les versions systêmes de cet atelier
     */
    public List fSystemSpaces = new ArrayList();
    /**
     * La liste des feuilles de style à utiliser avec les médias pour l'édition via cet atelier 
     */
    public List fEditionSheets = new ArrayList();
    /**
     * La liste des surcharges de feuilles de stockage
     */
    public List fOverlaysSs = null;
    /**
     * Liste des options
     */
    public List fOptions = null;
    /**
     * The provider is shared by the type and its spaces for lookups and for writing res
     * definitions.
     */
    public WspType(IUpdtProvider pUpdtProvider){
      fUpdtProvider = pUpdtProvider;
    }

    /**
     * Writes, in order, the attributes, the config fragment, wspUpdate, the system spaces, the
     * overlays, each option and the edition sheets. Options go through this same method and get
     * their own root tag from getTagRoot.
     */
    public void writeXml(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag(getTagRoot());
      if (fDefaultCode != null)
        pWriter.writeAttribute("defaultCode", fDefaultCode);
      pWriter.writeAttribute("title", fTitle);
      pWriter.writeAttribute("description", fDescription);
      if (fUri != null) pWriter.writeAttribute("uri", fUri);
      pWriter.writeEndOpenTag();

      // The config fragment is written verbatim as captured, including its config tag.
      if (fConfig != null){
        pWriter.writeXmlFragment(fConfig);
      }
      // Without its own update key, a type gets no wspUpdate element, so its version and
      // auto-update policy are not saved.
      if (fWspUpdateKey != null){
        pWriter.writeStartTag("wspUpdate");
        if (fWspCurrentVersion != null) pWriter.writeAttribute("currentVersion", fWspCurrentVersion.toString());
        if (fLocalAutoUpdate != null) pWriter.writeAttribute("localAutoUpdate", fLocalAutoUpdate);
        pWriter.writeEndOpenTag();
        fUpdtProvider.writeXml(fWspUpdateKey, pWriter);
        pWriter.writeCloseTag("wspUpdate");
      }
      for (int i=0;i<fSystemSpaces.size(); i++){
        WspType.SystemSpace vSystSp = (WspType.SystemSpace) fSystemSpaces.get(i);
        vSystSp.writeXml(pWriter, fUpdtProvider);
      }
      if (fOverlaysSs != null){
        for (int i=0;i<fOverlaysSs.size(); i++){
          XSsOverlay vSsOverlay = (XSsOverlay) fOverlaysSs.get(i); 
          pWriter.writeStartTag("ssOverlay");
          pWriter.writeAttribute("space", vSsOverlay.fSpaceSs);
          pWriter.writeAttribute("code", vSsOverlay.fCodeeSs);
          pWriter.writeEndOpenTag();
          pWriter.writeXmlFragment(vSsOverlay.fContentOverlay);
          pWriter.writeCloseTag("ssOverlay");
        }
      }
      if (fOptions != null){
        for (int i=0;i<fOptions.size(); i++){
          WspType vOption = (WspType) fOptions.get(i);
          vOption.writeXml(pWriter);
        }
      }
      for(int i=0;i<fEditionSheets.size(); i++){
        WspType.EditionSheet vEdSheet = (WspType.EditionSheet) fEditionSheets.get(i);
        vEdSheet.writeXml(pWriter); 
      }
      pWriter.writeCloseTag(getTagRoot());
    }

    /**
     * Teste l'équivalence des wspType
     */
    @Override
    public boolean equals(Object pObj){
      // Equality requires the same concrete class (WspType or WspOption), the same uri (the same key
      // without uri) and the same current version, and option lists of equal size where each option
      // has an equal counterpart. Order is ignored, so options [A,B] equal [B,A]. This decides whether
      // slaves share a master.
      if (pObj.getClass() == getClass()){
        // Uris must match. When both uris are null, the update keys must match instead. The
        // current versions must also be equal.
        WspType vOther = (WspType) pObj;
        if (java.util.Objects.equals(fUri, vOther.fUri) && (fUri != null || java.util.Objects.equals(fWspUpdateKey, vOther.fWspUpdateKey))
            && fWspCurrentVersion.equals(vOther.fWspCurrentVersion)){
          // Two types without options are equal. A type with options is never equal to one
          // without.
          if (fOptions == null && vOther.fOptions == null)return true;
          // Every option must have an equal option somewhere in the other list, and the sizes must
          // be the same. The order does not matter.
          if (fOptions != null && vOther.fOptions != null && fOptions.size() == vOther.fOptions.size()){
            for (int i=0,l=fOptions.size();i<l; i++){
              WspOption vOpt = (WspOption) fOptions.get(i);
              boolean vFound = false;
              for (int j=0;j<l; j++){
                WspOption vOtherOpt = (WspOption) vOther.fOptions.get(j);
                if (vOpt.equals(vOtherOpt)){
                  vFound = true;
                  break;
                }
              }
              if (!vFound) return false;
            }
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Gives the root tag for writeXml, and WspOption overrides it. This keeps options written as
     * wspOption, so the parser rebuilds them as options.
     */
    protected String getTagRoot(){
      return "wspType";
    }
  }

  /**************************************************************************************************************/
  public static class WspOption extends WspType{

    public WspOption(IUpdtProvider pUpdtProvider){
      super(pUpdtProvider);
    }
    /**
     * Gives the element name the parser uses to push a nested option.
     */
    @Override
    protected String getTagRoot(){
      return "wspOption";
    }
  }

  /***********************************************************************************************************************/
  /*                                      Factory                                                                        */
  /***********************************************************************************************************************/
  
public HRepositoryFs2(IWUnivers pUniverse){
  // Nothing is loaded here, and wInitFs2 must be called before the repository is used.
  super(pUniverse);
}

  /********************************************************************************************************/
  /*                          Implémentation de l'interface IHRepository                                             */
  /********************************************************************************************************/

  @Override
  public IHWorkspace hGetWorkspace(String pCode, boolean pForceToLoad) throws Exception{
    // An unknown code gives null. When loading is forced, this may block until loading completes.
    WspHandler vWspHandler = wGetWspHandler(pCode);
    if (vWspHandler == null) return null;
    if (pForceToLoad){
      return vWspHandler.getWsp();
    }else{
      // Without forcing, a workspace is returned only if its loading has already started. It can
      // still be null while resources download or after a failure.
      return vWspHandler.getStatus() != WspHandler.STATUS_NOTINIT ? vWspHandler.getWsp() : null;
    }
  }

  @Override
  public int hListWorkspaces(List pList) throws Exception{
    // Appends every code in list order under the list lock, and returns how many were added.
    List vWspList = xGetDomain().fListWsp;
    synchronized (vWspList) {
      int vSize = vWspList.size();
      for (int i=0;i<vSize;i++){
        pList.add(((WspHandler)vWspList.get(i)).fCode);
      }
      return vSize;
    }
  }

  /**************************************************************************************************************/
  /*                                            Accessor public                                                 */
  /**************************************************************************************************************/
  
  /**
   * Initialise le dossier
   * @param pInternDataFolder Répertoire de stockage des données interne du domaine
   * @param pUpdtMgr un gestionnaire de mise à jour qui fournit les ressources à mettre à jour
   * @param pSsOfSsFolder Dossier de stockage des feuilles de stockage
   * @param pDefaultFolderWsp Répertoire source du contenu des ateliers
   * @param pTransfCacheFolder Répertoire du cache des transformations (si vide, un sous-dossier des données internes)
   * @param pModeAllItensLoaded Indique si l'on doit charger les ItemSd de tous les ItemSm au lancement de ce repository.
   * @param pCheckUpdateItems Indique si l'on vérifie à chaque accés à un Item Sd si Sm a été modifié.
   * @param pSharedWspType Indique si les ateliers partage la même définition d'atelier type
   * @throws Exception
   */
  public final void wInitFs2(
      String pInternDataFolder,
      IUpdtMgr pUpdtMgr,
      String pSsOfSsFolder,
      String pDefaultFolderWsp,
      String pTransfCacheFolder,
      boolean pModeAllItensLoaded,
      boolean pCheckUpdateItems,
      boolean pSharedWspType
      ) throws Exception{
    // The flags are set before the domain is built, because handlers read them during the list
    // load at the end.
    fModeAllItemsLoaded = pModeAllItensLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    fSharedWspType = pSharedWspType;
    fUpdtMgr = pUpdtMgr;
    // The domain and its list must exist before the list is read, because every parsed handler
    // captures the domain and is added to that list.
    fDomain = new DomainFs2(this);
    fDomain.fListWsp = new ArrayList();
    //Source de la liste des ateliers
    fDomain.fRootInternData = FsBasicFactory.newNodeFromPath(pInternDataFolder);
    // The list file is found by its relative path under the internal data root. If it does not
    // exist yet, the domain starts with no workspaces.
    fDomain.fWspListSource = SrcFeaturePaths.findContentByPath(fDomain.fRootInternData, sWspListPath, false);
    //Dossiers des feuilles de stockage et des contenus
    fFolderSsOfSs = FsBasicFactory.newNodeFromPath(pSsOfSsFolder);
    fDomain.fFolderWspContents = FsBasicFactory.newNodeFromPath(pDefaultFolderWsp);
    // The transform cache defaults to a subfolder of the internal data folder when no folder is
    // given, and both folders are created if they are missing.
    if (pTransfCacheFolder != null && pTransfCacheFolder.length() > 0){
      fDomain.fTransfCache = new  File(pTransfCacheFolder);
    }else{
      fDomain.fTransfCache = new  File(pInternDataFolder, sTransformCachePath);
    }
    fDomain.fTransfCache.mkdirs();
    fDomain.fPrivateData = new  File(pInternDataFolder, sPrivateDataPath);
    fDomain.fPrivateData.mkdirs();
    // Reading the list only creates handlers in NOTINIT. No workspace is loaded until it is asked
    // for.
    fDomain.xLoadWspList();
  }
  
  /**************************************************************************************************************/
  /*                                             Gestion des ateliers                                           */
  /**************************************************************************************************************/

  public WspHandler wGetWspHandler(String pCode) throws Exception{
    //On teste dabord s'il s'agit d'un atelier maître
    if (fSharedWspType && pCode.charAt(0) == '~'){
      // In shared-type mode, codes starting with a tilde are master codes, which xGetWspMaster
      // builds as ~1, ~2 and so on. Masters are looked up first, and a code not found among them
      // still falls through to the ordinary list.
      if (fListWspMaster == null) return null;
      synchronized (fListWspMaster) {
        int vSize = fListWspMaster.size();
        for (int i=0;i<vSize;i++){
          WspHandler vWspHandler = (WspHandler) fListWspMaster.get(i);
          if (vWspHandler.fCode.equals(pCode)) return vWspHandler;
        }
      }
    }
    // Ordinary handlers are searched by exact code under the list lock. A null list, as left after
    // wUnload, gives null.
    DomainFs2 vDomain = xGetDomain();
    List vListWsp = vDomain.fListWsp;
    if (vListWsp == null) return null;
    synchronized (vListWsp) {
      int vSize = vListWsp.size();
      for (int i=0;i<vSize;i++){
        WspHandler vWspHandler = (WspHandler) vListWsp.get(i);
        if (vWspHandler.fCode.equals(pCode)) return vWspHandler;
      }
      return null;
    }
  }
  
  /**
   * @return Le gestionnaire de mise à jour utilisé pour cette instance de repository.
   */
  public IUpdtMgr wGetUpdtMgr(){
    // Returns the repository-wide manager, which handlers use unless their list entry names their
    // own.
    return fUpdtMgr;
  }
  
  public boolean hCheckRightAdminListWsp(IWUser pUser) {
    // An account given as the invite literal passes at once. Otherwise the system-administrator
    // right decides, and an error counts as no right.
    if (pUser.hGetAccount() == "invite") return true;
    try {
      return pUser.hHasRight(sRightAdminSystem) != 0;
    } catch (Exception e){
      HLogMgr.hPublishException(e);
      return false;
    }
  }

  
  /**
   * Registers a new workspace and returns its handler, or returns null when the code is already
   * used. It resolves the content and generation locations, writes the type file, adds the handler
   * and saves the list, all under the list lock, so two creations of the same code cannot both
   * succeed.
   */
  public WspHandler hCreateWsp(String pCode, Object pPathContent, Object pPathGen, InputStream pXmlWspType, Map pKeyResMap) throws Exception {
    DomainFs2 vDomain = xGetDomain();
    List vWspHandlerList = vDomain.fListWsp;
    WspHandler vHandler = null;
    // An empty or null code is rejected before anything else is touched.
    if (pCode == null || pCode.length() == 0) throw HLogMgr.hNewException("Code non autorisé : '"+pCode+"'");
    synchronized (vWspHandlerList) {
      for (int i=0, vSize = vWspHandlerList.size(); i<vSize; i++){
        WspHandler vWspHandler = (WspHandler) vWspHandlerList.get(i);
        if (vWspHandler.fCode.equals(pCode)) return null;
      }

      // The handler kind follows the repository mode, as in the list parser.
      if (fSharedWspType) vHandler = new WspHandlerSlave(vDomain, pCode);
      else vHandler = new WspHandler(vDomain, pCode);
        
      boolean vNeedPathContent = true;
      boolean vNeedPathGen = true;
      // A source-system argument is used as it is and becomes owned by the handler. A plain path
      // argument is handled by the layout rules below.
      if (pPathContent != null && pPathContent instanceof ISrcSystem){
        vHandler.fTypeContent = SOURCETYPE_SYSTEM;
        vHandler.fSystemSourceContent = (ISrcSystem) pPathContent;
        vHandler.fSystemSourceContent.setOwner(vHandler);
        vNeedPathContent = false;
      }
      if (pPathGen != null && pPathGen instanceof ISrcSystem){
        vHandler.fTypeGenerations = SOURCETYPE_SYSTEM;
        vHandler.fSystemSourceGeneration = (ISrcSystem) pPathGen;
        vHandler.fSystemSourceGeneration.setOwner(vHandler);
        vNeedPathGen = false;
      }
      
      // In server mode, the paths are relative to the domain folders. With a separate generations
      // folder, both are the code itself. Otherwise, code w1 gives w1/sources for content and
      // w1/~gen for generations.
      if (fServerMode){
        if (vNeedPathContent) vHandler.fTypeContent = SOURCETYPE_REL;
        if (vNeedPathGen) vHandler.fTypeGenerations = SOURCETYPE_REL;
        if (vDomain.fFolderGenerations != null){
          if (vNeedPathContent)vHandler.fPathContent = pCode;
          if (vNeedPathGen)vHandler.fPathGeneration = pCode;
        }else{
          if (vNeedPathContent)vHandler.fPathContent = pCode+"/"+sNameFolderContent;
          if (vNeedPathGen)vHandler.fPathGeneration = pCode+"/"+sNameFolderGen;
        }
      }else{
        // Outside server mode, non-system arguments are expected to be path strings and are cast
        // as such.
        String vPathContent = vNeedPathContent ? (String) pPathContent : null;
        String vPathGen = vNeedPathGen ? (String) pPathGen : null;
        // Without a content path, content defaults to code/sources under the contents folder when
        // a generation path is given. Otherwise both default either to the code folder plus the
        // code under the generations folder, or to code/sources and code/~gen.
        if (vPathContent == null || vPathContent.length() == 0){
          ISrcNode vRoot = vDomain.fFolderWspContents.findNodeChild(pCode);
          if (vPathGen != null && vPathGen.length() != 0){
            if (vNeedPathContent)vPathContent = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderContent));
          }else{
            if (vDomain.fFolderGenerations != null){
              if (vNeedPathContent)vPathContent = SrcFeatureAlternateUrl.getFilePath(vRoot);
              if (vNeedPathGen)vPathGen = SrcFeatureAlternateUrl.getFilePath(vDomain.fFolderGenerations.findNodeChild(pCode));
            }else{
              if (vNeedPathContent)vPathContent = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderContent));
              if (vNeedPathGen)vPathGen = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderGen));
            }
          }
        } else if (vNeedPathGen && (vPathGen == null || vPathGen.length() == 0)){
          // Content was given but generations were not, so generations default to code/~gen under
          // the contents folder.
          ISrcNode vRoot = vDomain.fFolderWspContents.findNodeChild(pCode);
          vPathGen = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderGen));
        }
    
        // Both paths are made canonical so that the comparisons below are not fooled by relative
        // segments or links.
        if (vNeedPathContent && vNeedPathGen){
          File vContent = new File(vPathContent);
          File vGen= new File(vPathGen);
          // A single folder given for both is split into two subfolders. For example, /data/w for
          // both gives /data/w/sources and /data/w/~gen.
          if (vContent.equals(vGen)){
            vPathContent = new File(vContent, sNameFolderContent).getCanonicalPath();
            vPathGen= new File(vGen, sNameFolderGen).getCanonicalPath();
          }else{
            vPathContent = vContent.getCanonicalPath();
            vPathGen = vGen.getCanonicalPath();
            // Nested folders are refused when one path is a prefix of the other at a different
            // depth. /a/b with /a/b/c is refused, because the last separators sit at 2 and 4. /a/b
            // with /a/bc shares a prefix but sits at the same depth, and is allowed.
            if ((vPathContent.startsWith(vPathGen) || vPathGen.startsWith(vPathContent)) && vPathContent.lastIndexOf(File.separator) != vPathGen.lastIndexOf(File.separator)) throw HLogMgr.hNewException("Impossible de créer un atelier dont les générations et les contenus sont stockés dans des répertoires imbriqués : '"+vPathContent+"' et '"+vPathGen+"'.");
          }
        }
    
        if (vNeedPathContent){
          vHandler.fTypeContent = SOURCETYPE_FS;
          vHandler.fPathContent = vPathContent;
        }
        if (vNeedPathGen){
          vHandler.fTypeGenerations = SOURCETYPE_FS;
          vHandler.fPathGeneration = vPathGen;
        }
        // The key-to-file map applies only outside server mode. In server mode the workspace uses
        // the repository's update manager.
        vHandler.fUpdtMgrMapRes = pKeyResMap;
      }
      // Resolving the sources creates the generation folder and finds the metadata file node,
      // which is needed before the type can be read from it or written to it.
      vHandler.initWspHandler();
      // The type comes from the given XML when there is one, and otherwise from a metadata file
      // already present in the content folder.
      WspType vWspType;
      if (pXmlWspType != null)
        vWspType = vHandler.xLoadWspType(new SrcNodeOneShot(pXmlWspType));
      else
        vWspType = vHandler.xLoadWspType(vHandler.fPathWspType);
      // The type file is written before the handler is listed, so if writing throws, the list file
      // never names the workspace.
      vHandler.xSaveWspType(vWspType);
      // The handler joins the list still in NOTINIT, and it loads on its first access.
      vWspHandlerList.add(vHandler);
      vDomain.xSaveWspList();
      return vHandler;
    }
  }

  /**
   * Reads a type from a content folder without registering anything. It returns null when the
   * metadata file is missing or cannot be parsed.
   */
  public WspType hLookForWspType(String pCode, String pPathContent) throws Exception {
    DomainFs2 vDomain = xGetDomain();
    String vRootContent;
    ISrcNode vWspMetaSource;
    // With no path, the default layout under the contents folder is used, that is code/sources.
    if (pPathContent == null || pPathContent.length() == 0){
      vRootContent = SrcFeatureAlternateUrl.getFilePath(vDomain.fFolderWspContents.findNodeChild(pCode).findNodeChild(sNameFolderContent));
      vWspMetaSource = vDomain.fFolderWspContents.findNodeChild(pCode).findNodeChild(sNameFolderContent).findNodeChild(fNameFileWspMeta);
    }else{
      vRootContent = pPathContent;
      vWspMetaSource = FsMiniFactory.newNodeFromPath(vRootContent, true).findNodeChild(fNameFileWspMeta);
    }
    WspType vWspType = null;
    //Statut 1 : le fichier existe
    if (vWspMetaSource.getContentStatus() == 1){
      // Status 1 is the only one parsed. The provider is based on the content folder's URL, and
      // parse errors are discarded, so the caller just gets null.
      try{
        vWspType = xParseWspType(vWspMetaSource, fUpdtMgr.createAnonymousProvider(new File(vRootContent).toURL())); 
      }catch(Exception e){
      }
    }
    return vWspType;
  }
  
  /**
   * A fresh content handler is used for each parse, while the reader comes from the pool and is
   * returned in the finally block.
   */
  protected WspType xParseWspType(ISrcContent pWspMetaSource,  IUpdtProvider pUpdtProvider) throws Exception, IOException, SAXException{
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try{
      WspTypeContentHandler vHanlder = new WspTypeContentHandler(vReader, pUpdtProvider);
      vReader.setContentHandler(vHanlder);
      InputStream vWspTypeIn = pWspMetaSource.newInputStream(false);
      // A missing file is reported with the source in the message, instead of the parser failing
      // on a null stream.
      if (vWspTypeIn == null) throw HLogMgr.hNewException("Fichier de définition de l'atelier '"+pWspMetaSource+"' est introuable.");
      vReader.parse(new InputSource(vWspTypeIn));
      // The result is the root type with its options attached, as built by the content handler.
      return vHanlder.fWspType;
    } finally{
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }
  
  /**
   * The new access list is applied to the handler first and then saved with the whole list. A
   * parse failure leaves both the handler and the file unchanged.
   */
  public void hSaveListUsersWsp(String pCdWSp, InputStream pStream) throws Exception{
    WspHandler vWsp = wGetWspHandler(pCdWSp);
    vWsp.xUpdateListUsers(pStream);
    xGetDomain().xSaveWspList();
  }
  
  /**
   * Returns false for an unknown code. Otherwise it removes the workspace, optionally deletes its
   * content and generation folders, drops the handler from the list and saves the list, all under
   * the list lock.
   */
  public boolean hRemoveWsp(String pCode, boolean pDropContent, boolean pDropGenerations) throws Exception{
    DomainFs2 vDomain = xGetDomain();
    List vWspList = vDomain.fListWsp;
    synchronized (vWspList) {
      for (int i=0, vSize = vWspList.size(); i<vSize; i++){
        WspHandler vWspHandler = (WspHandler) vWspList.get(i);
        if (vWspHandler.fCode.equals(pCode)) {
          try{
            // A handler that was never loaded still needs its sources resolved, so that the
            // folders can be deleted. The removal event is then fired by code, because no
            // workspace object is registered.
            if (vWspHandler.fStatusWsp == WspHandler.STATUS_NOTINIT) {
              vWspHandler.initWspHandler();
              xFireWspRemoved(pCode);
            } else {
              xRemoveWsp(vWspHandler.fWsp);
            }
            // Content and generation folders are deleted independently, as the flags request.
            if (pDropContent){
              vWspHandler.fRootWsp.removeSrc();
            }
            if (pDropGenerations){
              vWspHandler.fFolderGeneration.removeSrc();
            }
            // When both were dropped, the content folder's parent is removed if it is left empty.
            // For example, deleting w1/sources and w1/~gen also removes w1.
            if (pDropContent && pDropGenerations){
              //On vérifie s'il n'y a pas lieu de supprimer le folder parent (par exemple si les wsp sont calé dans un sous sous dossier)
              ISrcNode vContentParent = SrcFeaturePaths.findNodeByPath(vWspHandler.fRootWsp, "..", false);
              // The parent's children are listed into a new list, and an empty result means
              // nothing else lives there.
              List vList = new ArrayList();
              vContentParent.listChildrenNodes(vList);
              if (vList.size() == 0) vContentParent.removeSrc();
            }
          }catch(Exception e){
            // Errors while tearing down are only logged. The entry is still removed from the list,
            // so a broken definition cannot block removal.
            HLogMgr.hPublishException(e, "Wsp definition '"+pCode+"' was wrong. Wsp has been hurriedly dropped from the reposirory list");
          }
          // The index is the one found inside the same locked loop, so it still points at this
          // handler.
          vWspList.remove(i);
          vDomain.xSaveWspList();
          return true;
        }
      }
      
      return false;
    }
  }

  
  /**
   * Returns a snapshot array taken under the list lock, so callers can iterate without holding it.
   */
  public WspHandler[] wListPublicWsp() throws Exception{
    List vWspList = xGetDomain().fListWsp;
    synchronized (vWspList) {
      return (WspHandler[]) vWspList.toArray(new WspHandler[vWspList.size()]);
    }
  }
  
  /**************************************************************************************************************/
  /*                                           Déchargement de ce repository                                    */
  /**************************************************************************************************************/
  
  public synchronized void wUnload() throws Exception{
    // Fires a removal event for every listed workspace and every loaded master, and then drops
    // both lists. Until wReload builds a new list, lookups see no workspaces.
    if (fDomain.fListWsp != null){
      synchronized (fDomain.fListWsp) {
        for (int i=0, l=fDomain.fListWsp.size(); i<l; i++){
          WspHandler vWspHandler = (WspHandler) fDomain.fListWsp.get(i);
          xFireWspRemoved(vWspHandler.fWsp);
        }
      }
    }
    if (fListWspMaster != null){
      synchronized (fListWspMaster) {
        int vSize = fListWspMaster.size();
        for (int i=0;i<vSize;i++){
          WspHandler vWspHandler = (WspHandler) fListWspMaster.get(i);
          if (vWspHandler.fWsp != null) xFireWspRemoved(vWspHandler.fWsp);
        }
      }
    }
    // The master list is dropped as well, so the next shared load creates new masters and keeps
    // counting up from the current counter.
    fDomain.fListWsp = null;
    fListWspMaster = null;
  }
  
  /**
   * Writes the access element only when there is an actor manager. Users without any role are left
   * out.
   */
  public void wWriteWspListAccess(IXmlWriter pXmlWriter, IHActorMgr pActorMgr) throws Exception{
    if (pActorMgr != null){
      pXmlWriter.writeOpenTag("access");
      // The total number of roles decides whether the rights attribute is needed. A user holding
      // as many roles as exist is written without it, which reading treats as all rights.
      int vNbRoles = pActorMgr.hGetRoles().size();
      Iterator iter = pActorMgr.hGetUsers();
      while(iter.hasNext()){
        String vUser = (String) iter.next();
        List vList = pActorMgr.hGetRolesByUser(vUser);
        if (vList.size() > 0){
          pXmlWriter.writeStartTag("user");
          pXmlWriter.writeAttribute("account", vUser);
          // For example, with five roles, a user holding Read and Write is written as rights="Read
          // Write", while a user holding all five gets no rights attribute.
          if (vList.size() != vNbRoles){
            // The capacity is only an estimate, twelve characters per role.
            StringBuilder vBuf = new StringBuilder(vList.size()*12);
            vBuf.append((String)vList.get(0));
            for (int j=1;j<vList.size(); j++){
              vBuf.append(' ');
              vBuf.append((String)vList.get(j));
            }
            pXmlWriter.writeAttribute("rights", vBuf.toString());
          }
          pXmlWriter.writeEndEmptyTag();
        }
      }
      pXmlWriter.writeCloseTag("access");
    }
  }

  /**************************************************************************************************************/
  /*                                          Accesseurs                                                        */
  /**************************************************************************************************************/

  public ISrcNode wGetDefaultFolderWsp() throws Exception {
    return xGetDomain().fFolderWspContents;
  }
  

  /**
   * Describes one pending space update: the version before, the new resource, and the type and
   * space it applies to. switchNewWsp copies the resource's version into that space.
   */
  public static class Update{
    protected UpdtVersion fOldVersion = null;
    protected IUpdtRes fRes = null;
    protected WspType fWspType = null;
    protected WspType.SystemSpace fSystemSpace = null;
    
    /**
     * The old version may be the undefined version for a space that the new type adds.
     */
    public Update(UpdtVersion pOldVersion, IUpdtRes pRes, WspType pWspType, WspType.SystemSpace pSystemSpace){
      fOldVersion = pOldVersion;
      fRes = pRes;
      fWspType = pWspType;
      fSystemSpace = pSystemSpace;
    }
    
    public UpdtVersion getOldVersion(){
      return fOldVersion;
    }
    
    public IUpdtRes getNewRes(){
      return fRes;
    }
    
    public WspType.SystemSpace getSystemSpace(){
      return fSystemSpace;
    }
    
    /**
     * The resource lists the change descriptions since the old version.
     */
    public List listDescriptionUpdate(){
      return fRes.listDescriptionSince(fOldVersion);
    }
    
    /**
     * UpdtRes resources give their own title. Others are named by the type's provider from their
     * key.
     */
    public String getTitleRes(){
      if (fRes  instanceof UpdtRes) return fRes.getTitleRes();
      return fWspType.fUpdtProvider.getTitleRes(fRes.getKey());
    }
  }

  /**************************************************************************************************************/
  /*                                          Maintenance et maj                                                */
  /**************************************************************************************************************/
  
  public void hInstallResFromJar(InputStream pStreamJar, int pSize, boolean pInstallAllVersions, boolean pScanLinkedUpdtProviders, boolean pReplaceCurrentVersion) throws Exception{
    // Installs through the repository-wide manager and then reloads the whole repository, even if
    // installing throws, so that every handler restarts against the resources now present.
    IUpdtMgr vUpdtMrg = fUpdtMgr;
    try{
      vUpdtMrg.installResFromJar(pStreamJar, pSize, pInstallAllVersions, pScanLinkedUpdtProviders, pReplaceCurrentVersion);
    } finally{
      // wReload unloads every workspace, so any workspace open elsewhere is reported as removed.
      wReload();
    }
  }

  public void hInstallResFromJar(File pJar, boolean pInstallAllVersions, boolean pScanLinkedUpdtProviders, boolean pReplaceCurrentVersion) throws Exception{
    IUpdtMgr vUpdtMrg = fUpdtMgr;
    try{
      vUpdtMrg.installResFromJar(pJar, pInstallAllVersions, pScanLinkedUpdtProviders, pReplaceCurrentVersion);
    } finally{
      wReload();
    }
  }
  
  /**
   * Unloads, creates a new empty list and reads the list file again. All handlers come back in
   * NOTINIT.
   */
  public synchronized void wReload() throws Exception {
    wUnload();
    fDomain.fListWsp = new ArrayList();
    fDomain.xLoadWspList();
  }
  
  /**************************************************************************************************************/
  /*                                               Fonctions internes                                           */
  /**************************************************************************************************************/

  /**
   * Cherche si la définition de l'atelier type est déjà chargée dans un autre atelier de ce domaine.
   * @param pWspType
   * @param pUpdtMgrMapRes
   * @return Un des prototypes d'atelier stocké dans la liste des prototypes
   */
  protected WspHandlerMaster xGetWspMaster(WspType pWspType, Map pUpdtMgrMapRes){
    // Finds the master for a slave's type, or creates one. The master list is created on first
    // use.
    if (fListWspMaster == null) fListWspMaster = new ArrayList();
    WspHandlerMaster vWspResult = null;
    synchronized (fListWspMaster) {
      // Masters are shared only by workspaces without their own resource map. A workspace with a
      // map always gets a new master that nobody else reuses.
      if (pUpdtMgrMapRes == null) {
        for (int i=0;i<fListWspMaster.size();i++){
          vWspResult = (WspHandlerMaster) fListWspMaster.get(i);
          if (vWspResult.fWspType.equals(pWspType)) return vWspResult;
        }
      }
      // Master codes are a tilde followed by a counter, so the first master is ~1 and the next ~2.
      vWspResult = new WspHandlerMaster(fDomain, "~".concat(Integer.toString(fWspMasterCounterId++)), pWspType);
      vWspResult.fUpdtMgrMapRes = pUpdtMgrMapRes;
      fListWspMaster.add(vWspResult);
    }
    // The master is loaded after the lock is released, so a slow load does not block other lookups
    // in the master list. The slave then reads the master's status.
    vWspResult.getWsp();
    return vWspResult;
  }
  
  /**
   * Removes masters that no slave points to any more. This only applies in shared-type mode, where
   * every listed handler is a slave.
   */
  public void wCleanupMasters() throws Exception {
    if (!fSharedWspType || fListWspMaster == null) return;
    synchronized (fListWspMaster) {
      int i=0;
      while(i < fListWspMaster.size()) {
        WspHandlerMaster vWspMaster = (WspHandlerMaster) fListWspMaster.get(i) ;
        boolean vHasChild = false;
        while(true){
          try{
            // The domain list is walked without its lock. If another thread changes the list
            // meanwhile, the walk throws and is simply retried until it completes.
            Iterator vIt = fDomain.fListWsp.iterator();
            while (vIt.hasNext()){
              WspHandlerSlave vWspSlave = (WspHandlerSlave) vIt.next();
              if (vWspSlave.fWspMaster == vWspMaster){
                vHasChild = true;
                break;
              }
            }
            if (!vHasChild){
              // The decrement cancels the increment that follows, so the element that moves into
              // this slot is checked next. For example, with masters [~1,~2] and only ~2 in use,
              // ~1 is removed and ~2 is then checked at index 0.
              fListWspMaster.remove(i--);
            }
            break;
          }catch(ConcurrentModificationException e){
            //Essai en boucle inf jusqu'à ce qu'on ait pu parcourir la liste sans que la collection ai été modifiée
          }
        }
        i++;
      }
    }
  }
  
  /**
   * Subclasses can override this to supply a different domain. Every public operation reaches the
   * list through it.
   */
  protected DomainFs2 xGetDomain() throws Exception{
    return fDomain;
  }


  public String wGetNameFileWspMeta() {
    return fNameFileWspMeta;
  }


  /**
   * Only handlers that resolve their sources after this call use the new metadata file name.
   */
  public void wSetNameFileWspMeta(String pNameFileWspMeta) {
    fNameFileWspMeta = pNameFileWspMeta;
  }
  
  /**
   * The mode is read by hCreateWsp when it chooses between relative and absolute locations.
   */
  public void wSetServerMode(boolean pServerMode){
    fServerMode = pServerMode;
  }

  /**
   * The default content root is the code folder when generations live in their own folder, and
   * code/sources under the contents folder otherwise. It is relocated as a root node.
   */
  protected ISrcNode wBuildDefaultContentSource(WspHandler pWspHandler) throws Exception {
    if (pWspHandler.fDomain.fFolderGenerations != null) {
      return SrcFeatureRelocate.relocateAsRoot(pWspHandler.fDomain.fFolderWspContents.findNodeChild(pWspHandler.fCode));
    }
    return SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(pWspHandler.fDomain.fFolderWspContents,pWspHandler.fCode +"/" +  sNameFolderContent, false));
  }
  

  /**
   * The default generation root is the code folder under the generations folder when one exists,
   * and code/~gen under the contents folder otherwise.
   */
  protected ISrcNode wBuildDefaultGenSource(WspHandler pWspHandler) throws Exception {
    if (pWspHandler.fDomain.fFolderGenerations != null) {
      return SrcFeatureRelocate.relocateAsRoot(pWspHandler.fDomain.fFolderGenerations.findNodeChild(pWspHandler.fCode));
    }
    return SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(pWspHandler.fDomain.fFolderWspContents,pWspHandler.fCode + "/" + sNameFolderGen, false));
  }
}
