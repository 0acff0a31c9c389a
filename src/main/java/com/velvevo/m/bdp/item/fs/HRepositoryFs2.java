/*
 * Keeps a disk-based repository of workspaces in one of two modes. In provider mode, set up by
 * wInitRepository, workspace definitions come from an IWspProvider and one handler per code is
 * kept in a map. In domain mode, set up by wInitFs2, wsplist.xml lists the workspaces, and
 * WspListDefContentHandler turns it into nested WspHandler objects. Each nested handler loads its
 * workspace lazily through a status machine (not loaded, loading, downloading resources, ok,
 * migrating, failed). Loading reads the workspace type from the metadata file with
 * WspTypeContentHandler and resolves system spaces through an update manager, which may queue
 * downloads that delay activation. With shared types, slave handlers sit on a master tree per
 * type, and WspTypeUpdater scans for newer type versions, switches to them, saves the type and
 * reloads.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.HActorMgrInMem;
import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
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
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.src.system.ISrcSystem;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemBase;
import com.velvevo.src.system.SrcSystemFactory;
import com.velvevo.src.system.SrcSystemLoaderBase;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.updt.src.IUpdtProviderHandler;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.repos.IWspExternalEvent;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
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
 * Implémentation sur disque du dépôt.
 * 
 * Les ateliers d'un dépôt sont identifiés par un code (attribut "code").
 */
public class HRepositoryFs2 extends HRepositoryFsBase implements IHRepository, IRepository {
  /**
   * The source-type constants are compared with == throughout, for example in initWspHandler and
   * xSaveWspList. This works only because xGetTypeSource and the code that assigns fTypeContent
   * and fTypeGenerations always store these exact instances. A value built at runtime, even with
   * equal characters, would match no branch.
   */
  public static final String SOURCETYPE_FS = "fs";

  public static final String SOURCETYPE_REL = "rel";

  public static final String SOURCETYPE_SYSTEM = "systemSource";

  protected static final String FILENAMEINRES_WSPTYPE = "wsptype.xml";

  /**
   * Default file name of the workspace metadata in a content root. Each instance copies it into
   * fNameFileWspMeta when it is built, so a later change to this static value does not reach
   * repositories that already exist.
   */
  public static String sNameFileWspMeta = ".wspmeta";

  /**
   * Name of the content subfolder created under a workspace folder when the domain has no separate
   * generations folder, as in "code/sources".
   */
  public static String sNameFolderContent = "sources";

  /**
   * Name of the generations subfolder paired with sNameFolderContent, as in "code/~gen".
   */
  public static String sNameFolderGen = "~gen";

  /**
   * Path of the workspace list, relative to the internal data folder given to wInitFs2.
   */
  public static String sWspListPath = "wsplist.xml";

  /**
   * Transform cache folder under the internal data folder. Each workspace gets a subfolder named
   * by its code, which removeCache deletes.
   */
  public static String sTransformCachePath = "transformCache";

  /**
   * Private data folder under the internal data folder, also split by workspace code.
   * xOverideWspTypeOnWspHandler moves the content root there when the type asks to store its
   * metadata outside the content.
   */
  public static String sPrivateDataPath = "privData";

  /**
   * When false, a source element in a workspace type makes WspTypeContentHandler throw a
   * SAXException, and the whole parse fails.
   */
  public static boolean sAllowDynamicExternalSource = true;

  /**
   * Set only by wInitFs2. Many public methods test it for null to tell provider mode from domain
   * mode.
   */
  protected DomainFs2 fDomain = null;

  /**
   * When true, every handler calls hSetModeLoadAllItems(true) on its workspace right after it
   * loads or reloads.
   */
  protected boolean fModeAllItemsLoaded = false;

  /**
   * Copied onto each standalone or slave workspace when it is created. Master workspaces always
   * get false.
   */
  protected boolean fCheckUpdateItems = true;

  /**
   * Chooses slave handlers, which share a master tree per type, over standalone ones. A handler's
   * kind is fixed when it is created, so changing this value later does not affect handlers that
   * already exist.
   */
  protected boolean fSharedWspType = true;

  /**
   * Masters of domain mode. The list is created on the first call to xGetWspMaster(WspType, Map),
   * and wUnload sets it back to null. Code that walks it locks on the list itself.
   */
  protected List fListWspMaster = null;

  /**
   * Shared by both xGetWspMaster methods, so master codes run "~1", "~2" and so on without
   * repeating. wGetWspHandler uses the leading '~' to look up masters.
   */
  protected int fWspMasterCounterId = 1;

  protected ISrcNode fFolderSsOfSs = null;

  protected IUpdtMgr fUpdtMgr = null;

  protected String fNameFileWspMeta = sNameFileWspMeta;

  // ------------------------------------------------------------------------------------------
  // Dépôt sur un fournisseur de définitions de wsp (IRepository) : les wsp sont ceux que le
  // fournisseur définit ; chacun a un handler (com.velvevo.m.bdp.item.fs.WspHandler) qui le charge
  // à la demande.
  // ------------------------------------------------------------------------------------------

  /** Le fournisseur des définitions de wsp. */
  protected IWspProvider fWspProvider = null;

  /** Le gestionnaire des ressources (types de wsp, espaces système) partagé par les wsp. */
  protected IResMgr fResMgr = null;

  /** Le gestionnaire des packs installés, null s'il n'y en a pas. */
  protected IPackMgr fPackMgr = null;

  /** Les handlers des wsp, par code de wsp. */
  protected Map<String, com.velvevo.m.bdp.item.fs.WspHandler> fWspHandlers = new HashMap<String, com.velvevo.m.bdp.item.fs.WspHandler>();

  /** Les handlers des arbres 'master' partagés par les wsp de même type. */
  protected List<com.velvevo.m.bdp.item.fs.WspHandlerMaster> fWspHandlerMasters = new ArrayList<com.velvevo.m.bdp.item.fs.WspHandlerMaster>();

  /**
   * Guarded by locking on the list itself. xFireWspHandlerEvent works on a copy so that listeners
   * can be added or removed while an event is being delivered.
   */
  protected List<IWspHandlerListener> fWspHandlerListeners = new ArrayList<IWspHandlerListener>();

  /**
   * Verrou des chargements de types de wsp : tant que des ressources s'installent (compteur non nul),
   * les types ne sont pas chargés.
   */
  public final LoadWspTypeLock fLoadWspTypeLock = new LoadWspTypeLock();

  /**
   * Compteur des installations de ressources en cours, sur lequel attendent les chargements de types
   * de wsp.
   */
  public static class LoadWspTypeLock {
    /**
     * Number of installs now in progress. Only the synchronized methods below read or change it,
     * so every access is serialized on this object.
     */
    protected int fCount = 0;

    /**
     * Gives a snapshot, which a waiting thread checks again after it wakes.
     */
    public synchronized int hGet() {
      return fCount;
    }

    /**
     * Each acquire must be matched by one hRelease, or the count never returns to zero.
     */
    public synchronized void hAcquire() {
      fCount++;
    }

    /**
     * Wakes every thread waiting on this object's monitor, so each one can read hGet again and
     * decide whether to go on.
     */
    public synchronized void hRelease() {
      fCount--;
      notifyAll();
    }
  }

  /**
   * Initialise le dépôt sur un fournisseur de wsp.
   * @param pInternDataFolder Dossier des données internes du dépôt (caches de transformation,
   *          données privées des wsp).
   * @param pSsOfSsFolder Dossier de la feuille de stockage des feuilles de stockage (root.ss.xml),
   *          monté en "/~system" dans chaque wsp.
   */
  public final void wInitRepository(IWspProvider pWspProvider, IResMgr pResMgr, IPackMgr pPackMgr, File pInternDataFolder, File pSsOfSsFolder, boolean pModeAllItemsLoaded, boolean pCheckUpdateItems, boolean pSharedWspType) throws Exception {
    // Stores the settings before creating any folders, because handlers built later through
    // getWspHandler read these fields.
    fWspProvider = pWspProvider;
    fResMgr = pResMgr;
    fPackMgr = pPackMgr;
    fModeAllItemsLoaded = pModeAllItemsLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    fSharedWspType = pSharedWspType;
    // A canonical file gives the node an absolute, resolved path. That node is mounted into every
    // workspace as the storage-sheet root.
    fFolderSsOfSs = FsBasicFactory.newNodeFromCanonicalFile(pSsOfSsFolder.getCanonicalFile());
    fTransfCache = new File(pInternDataFolder, sTransformCachePath);
    // mkdirs also creates missing parent folders and does nothing when the folder already exists.
    fTransfCache.mkdirs();
    fPrivateData = new File(pInternDataFolder, sPrivateDataPath);
    fPrivateData.mkdirs();
    // Order 0: the repository hears of a deleted wsp before the services.
    fWspProvider.addWspDefListener(new IWspDefListener() {
      @Override
      public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
        xOnWspDefEvent(pEvent);
      }
    }, 0);
  }

  @Override
  public IHWorkspace getWsp(String pWspCode, boolean pEnableWaitMigration) {
    // Returns null when no handler can be found or created. Otherwise it delegates to the handler,
    // which loads the workspace on demand.
    IWspHandler vHandler = getWspHandler(pWspCode, pEnableWaitMigration);
    return vHandler != null ? vHandler.getWsp() : null;
  }

  @Override
  public IWspHandler getWspHandler(String pWspCode, boolean pEnableWaitMigration) {
    // In domain mode fWspProvider is null, so this always returns null there. Domain lookups go
    // through wGetWspHandler instead.
    if (fWspProvider == null || pWspCode == null) return null;
    // Lookup and creation happen under one lock, so two callers asking for the same new code get
    // the same handler. An unknown code leaves the map unchanged.
    synchronized (fWspHandlers) {
      com.velvevo.m.bdp.item.fs.WspHandler vHandler = fWspHandlers.get(pWspCode);
      if (vHandler == null) {
        IWspDefinition vDef = fWspProvider.getWspDefinition(pWspCode);
        if (vDef == null) return null;
        // The shared-type setting is read only here, when a handler is first made for a code.
        vHandler = fSharedWspType ? new com.velvevo.m.bdp.item.fs.WspHandlerSlave(this, vDef) : new com.velvevo.m.bdp.item.fs.WspHandler(this, vDef);
        fWspHandlers.put(pWspCode, vHandler);
      }
      return vHandler;
    }
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }

  @Override
  public IPackMgr getPackMgr() {
    return fPackMgr;
  }

  @Override
  public void addWspHandlerListener(IWspHandlerListener pListener) {
    synchronized (fWspHandlerListeners) {
      // The contains check keeps a listener from being registered twice, so it never gets the same
      // event twice.
      if (!fWspHandlerListeners.contains(pListener)) fWspHandlerListeners.add(pListener);
    }
  }

  @Override
  public void removeWspHandlerListener(IWspHandlerListener pListener) {
    synchronized (fWspHandlerListeners) {
      fWspHandlerListeners.remove(pListener);
    }
  }

  @Override
  public void unloadRepository() {
    // The handlers are copied and the map and master list are cleared under their locks. The
    // unload calls then run outside the locks, so a slow unload cannot block getWspHandler.
    // Masters are appended last, so they unload after the workspaces that use them.
    List<com.velvevo.m.bdp.item.fs.WspHandler> vHandlers;
    synchronized (fWspHandlers) {
      vHandlers = new ArrayList<com.velvevo.m.bdp.item.fs.WspHandler>(fWspHandlers.values());
      fWspHandlers.clear();
    }
    synchronized (fWspHandlerMasters) {
      vHandlers.addAll(fWspHandlerMasters);
      fWspHandlerMasters.clear();
    }
    for (com.velvevo.m.bdp.item.fs.WspHandler vHandler : vHandlers) {
      vHandler.unload();
    }
  }

  /**
   * Le handler d'un wsp supprimé par le fournisseur est supprimé avec ses caches et ses données
   * privées ; celui d'un wsp mis à jour est rechargé avec sa nouvelle définition.
   */
  protected void xOnWspDefEvent(WspDefEvent pEvent) {
    String vCode = pEvent.getWspDefinition().getWspCode();
    com.velvevo.m.bdp.item.fs.WspHandler vHandler;
    synchronized (fWspHandlers) {
      // A deleted workspace is taken out of the map under the lock, before delete runs, so no new
      // caller can get its handler. For any other event the handler stays in place.
      vHandler = pEvent.getEventType() == WspDefEvent.TYPE_DELETED ? fWspHandlers.remove(vCode) : fWspHandlers.get(vCode);
    }
    if (vHandler == null) return;
    // Only deletions and property updates act on the handler; every other event type is ignored.
    if (pEvent.getEventType() == WspDefEvent.TYPE_DELETED) vHandler.delete();
    else if (pEvent.getEventType() == WspDefEvent.TYPE_PROPERTIES_UPDATED) vHandler.reload(pEvent.getWspDefinition());
  }

  protected void xFireWspHandlerEvent(com.velvevo.m.bdp.item.fs.WspHandler pWspHandler, WspHandlerEvent.EWspHandlerEvent pEventType) {
    IWspHandlerListener[] vListeners;
    synchronized (fWspHandlerListeners) {
      // Copying to an array lets listeners change the registration list during delivery without a
      // concurrent modification.
      vListeners = fWspHandlerListeners.toArray(new IWspHandlerListener[fWspHandlerListeners.size()]);
    }
    // With no listener, no event object is created.
    if (vListeners.length == 0) return;
    WspHandlerEvent vEvent = new WspHandlerEvent(pWspHandler, pEventType);
    for (IWspHandlerListener vListener : vListeners) {
      try {
        // Each listener runs inside its own try, so one that throws is logged and the rest still
        // get the event.
        vListener.onWspHandlerEvent(vEvent);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Le type complet d'une instance de type : le wsptype.xml de la ressource du type que donnent les
   * packs, puis de même pour chacune de ses options (une option que les packs n'ont pas est omise) ;
   * null si les packs n'ont pas le type.
   */
  @Override
  public eu.velvevo.wsp.repos.wsptype.WspType getWspTypeFull(IWspTypeInst pWspTypeInst) {
    try {
      eu.velvevo.wsp.repos.wsptype.WspType vType = xLoadWspTypeFromPacks(pWspTypeInst);
      // A type with no options is returned as loaded. Otherwise its option list is replaced by the
      // options loaded from the packs.
      if (vType == null || pWspTypeInst.getOptions() == null) return vType;
      List<eu.velvevo.wsp.repos.wsptype.WspType> vOptions = new ArrayList<>();
      for (IWspTypeRef vRef : pWspTypeInst.getOptions()) {
        eu.velvevo.wsp.repos.wsptype.WspType vOption = xLoadWspTypeFromPacks(vRef);
        // A reference that the packs lack gives null, and a loaded type that is not a WspOption is
        // also left out, so the final list can be shorter than the references.
        if (vOption instanceof eu.velvevo.wsp.repos.wsptype.WspOption) vOptions.add(vOption);
      }
      vType.setOptions(vOptions);
      return vType;
    } catch (Exception e) {
      // The method declares no checked exception, so any failure, including a pack or parse error,
      // is wrapped and thrown unchecked.
      throw TunneledException.wrap(e);
    }
  }

  /** Le type (ou l'option) lu dans le wsptype.xml de sa ressource, null si les packs ne l'ont pas. */
  protected eu.velvevo.wsp.repos.wsptype.WspType xLoadWspTypeFromPacks(IWspTypeRef pRef) throws Exception {
    if (fPackMgr == null) return null;
    // The same version is passed as both bounds, so only a resource in exactly that version is
    // accepted.
    IRes vRes = fPackMgr.findRes(pRef.getWspTypeKeyRes(), pRef.getLang(), pRef.getVersion(), pRef.getVersion());
    if (vRes != null) vRes = vRes.getAvailableRes();
    if (vRes == null || vRes.getLocalFile() == null) return null;
    ISrcNode vFolder = FsMiniFactory.newNodeFromCanonicalFile(vRes.getLocalFile().getCanonicalFile(), true);
    // The type file is read from the root of the resource folder. If it is missing, the read in
    // xLoadWspType fails.
    return xLoadWspType(vFolder.findNodeChild(FILENAMEINRES_WSPTYPE));
  }

  /**
   * Un évènement survenu hors du dépôt sur les sources d'un wsp : chaque uri concernée est
   * rafraîchie dans le wsp s'il est chargé (sinon il lira les sources à son chargement).
   */
  @Override
  public void dispatchExternalEvent(IWspExternalEvent pEvent) {
    String vWspCode;
    String[] vUris;
    // A move refreshes both the old and the new uri. Any other event refreshes only the changed
    // uri. An event that cannot be adapted is dropped without a log.
    if (pEvent.getWspEvtType() == IWspExternalEvent.WspExtEvtType.intraWspMoved) {
      IWspExternalEvent.ISrcMoveAdapter vMove = pEvent.getAdapted(IWspExternalEvent.ISrcMoveAdapter.class);
      if (vMove == null) return;
      vWspCode = vMove.getWspCode();
      vUris = new String[] {vMove.getSrcUriFrom(), vMove.getSrcUriTo()};
    } else {
      IWspExternalEvent.ISrcChangeAdapter vChange = pEvent.getAdapted(IWspExternalEvent.ISrcChangeAdapter.class);
      if (vChange == null) return;
      vWspCode = vChange.getWspCode();
      vUris = new String[] {vChange.getChangedSrcUri()};
    }
    com.velvevo.m.bdp.item.fs.WspHandler vHandler;
    synchronized (fWspHandlers) {
      // This uses get rather than getWspHandler, so an event for a code with no handler yet does
      // not create one.
      vHandler = fWspHandlers.get(vWspCode);
    }
    IHWorkspace vWsp = vHandler != null ? vHandler.getWspIfAvailable() : null;
    if (vWsp == null) return;
    for (String vUri : vUris) {
      try {
        // Each uri is refreshed on its own, so one failure is logged and the next uri is still
        // tried.
        vWsp.refreshUri(vUri);
      } catch (Exception e) {
        LogMgr.publishException(e, "Refreshing '%s' in workspace '%s' failed.", vUri, vWspCode);
      }
    }
  }

  /**
   * Le type du wsp, lu dans ses métadonnées (.wspmeta) ; un type vide si le wsp n'en a pas encore.
   */
  protected eu.velvevo.wsp.repos.wsptype.WspType xLoadWspType(IWspDefinition pWspDef) throws Exception {
    // The metadata file sits in the content root (fNameFileWspMeta); a wsp created without it has no
    // type yet.
    if (pWspDef.getSrcRootContent().findNodeChild(fNameFileWspMeta).getContentStatus() != 1) return new eu.velvevo.wsp.repos.wsptype.WspType(fResMgr);
    // When the handler ends with no type, for example because the file holds no type element, an
    // empty type is returned instead of null.
    eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler vHandler = new eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler(fResMgr);
    pWspDef.readWspMeta(vHandler);
    eu.velvevo.wsp.repos.wsptype.WspType vWspType = vHandler.getWspType();
    return vWspType != null ? vWspType : new eu.velvevo.wsp.repos.wsptype.WspType(fResMgr);
  }

  /**
   * Le type de wsp décrit par une source (wsptype.xml d'une ressource).
   */
  protected eu.velvevo.wsp.repos.wsptype.WspType xLoadWspType(ISrcNode pWspTypeSrc) throws Exception {
    eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler vHandler = new eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler(fResMgr);
    // The reader comes from a shared pool. The finally block closes the stream and returns the
    // reader even when parsing throws.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    InputStream vIn = pWspTypeSrc.newInputStream(false);
    try {
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vIn));
    } finally {
      vIn.close();
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    return vHandler.getWspType();
  }

  /**
   * Le handler de l'arbre 'master' des wsp de ce type, créé et chargé au premier wsp de ce type.
   */
  protected com.velvevo.m.bdp.item.fs.WspHandlerMaster xGetWspMaster(eu.velvevo.wsp.repos.wsptype.WspType pWspType) {
    com.velvevo.m.bdp.item.fs.WspHandlerMaster vResult = null;
    synchronized (fWspHandlerMasters) {
      // The search and creation happen under one lock, so two wsp of the same type cannot each
      // create a master.
      for (com.velvevo.m.bdp.item.fs.WspHandlerMaster vMaster : fWspHandlerMasters) {
        if (xIsSameMaster(vMaster.getWspType(), pWspType)) {
          vResult = vMaster;
          break;
        }
      }
      if (vResult == null) {
        // The counter is shared with the domain-mode xGetWspMaster, so codes stay unique across
        // both master lists.
        vResult = new com.velvevo.m.bdp.item.fs.WspHandlerMaster(this, "~".concat(Integer.toString(fWspMasterCounterId++)), pWspType);
        fWspHandlerMasters.add(vResult);
      }
    }
    // getWsp runs outside the lock, so loading a master does not block other lookups. A second
    // caller may reach it while it is still loading and then waits inside getWsp.
    vResult.getWsp(); // Anticipate load of master
    return vResult;
  }

  /**
   * Deux types partagent le même arbre 'master'. WspType.isSameMaster demande une uri : un type sans
   * uri (atelier sans métadonnées, type déclaré sans ressource) ne partage son arbre qu'avec un autre
   * type sans uri de même clé et de même version, sans options.
   */
  protected static boolean xIsSameMaster(eu.velvevo.wsp.repos.wsptype.WspType pWspType, eu.velvevo.wsp.repos.wsptype.WspType pOther) {
    // Worked case: two types without a uri, both with key "k", the same version and no options,
    // share one master. If either one has options, each gets its own.
    if (pWspType.getUri() != null && pOther.getUri() != null) return pWspType.isSameMaster(pOther);
    return pWspType.getUri() == null && pOther.getUri() == null && java.util.Objects.equals(pWspType.getKey(), pOther.getKey())
        && pWspType.getWspVersion().equals(pOther.getWspVersion()) && pWspType.getOptions() == null && pOther.getOptions() == null;
  }

  public static class DomainFs2 extends Domain {
    protected HRepositoryFs2 fRepos = null;

    /**
     * Root node of the internal data folder. The workspace list file is resolved under it.
     */
    protected ISrcNode fRootInternData = null;

    protected ISrcContent fWspListSource = null;

    /**
     * The domain's handlers, guarded by locking on the list itself. wUnload sets it to null and
     * wReload replaces it with a new list.
     */
    protected List fListWsp = null;

    public DomainFs2(HRepositoryFs2 pRepos) {
      fRepos = pRepos;
    }

    protected void xLoadWspList() throws Exception {
      // A null stream, as when the list file does not yet exist, leaves the list empty and raises
      // no error.
      InputStream vListWspInput = fWspListSource.newInputStream(false);
      if (vListWspInput != null) {
        XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
        try {
          vReader.setContentHandler(new WspListDefContentHandler(this, vReader));
          vReader.parse(new InputSource(vListWspInput));
        } catch (Exception e) {
          // A parse failure is rethrown with the domain named in the message. Handlers added
          // before the failure stay in fListWsp.
          throw (Exception) LogMgr.addMessage(e, "Echec au chargement des ateliers du domaine " + this);
        } finally {
          vListWspInput.close();
          HPoolXmlReader.hGet().hFreeXmlReader(vReader);
        }
      }
    }

    protected void xSaveWspList() throws Exception {
      // The whole file is rewritten from the in-memory list on each call. Closing the XML writer
      // in the finally block also ends the write when serializing fails.
      OutputStream vOutput = fWspListSource.newOutputStream(false);
      Writer vWriter = new OutputStreamWriter(vOutput, "UTF-8");
      IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
      try {
        xSaveWspList(fListWsp, vXmlWriter);
      } finally {
        vXmlWriter.close();
      }
    }

    protected void xSaveWspList(List pWspList, IXmlWriter pXmlWriter) throws Exception {
      pXmlWriter.writeHeaderXml("UTF-8");
      pXmlWriter.writeOpenTag("wspList");
      // The list stays locked while it is written, so no handler can be added or removed halfway
      // through.
      synchronized (pWspList) {
        // Each wsp element is first built in this scratch buffer, and only a complete element is
        // copied to the output. A handler that throws therefore leaves no partial element in the
        // file.
        StringBuilder vBuf = new StringBuilder(256);
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vBuf);
        for (int i = 0; i < pWspList.size(); i++) {
          try {
            WspHandler vWsp = (WspHandler) pWspList.get(i);
            vXmlWriter.writeStartTag("wsp");
            vXmlWriter.writeAttribute("code", vWsp.fCode);
            vXmlWriter.writeEndOpenTag();

            vXmlWriter.writeStartTag("content");
            vXmlWriter.writeAttribute("type", vWsp.fTypeContent);
            // For a system source the definition is written inside the element. For fs and rel
            // only the path attribute is written, and the element closes empty.
            if (vWsp.fTypeContent == SOURCETYPE_SYSTEM) {
              vXmlWriter.writeEndOpenTag();
              vWsp.fSystemSourceContent.publishDefinition(vXmlWriter);
              vXmlWriter.writeCloseTag("content");
            } else {
              vXmlWriter.writeAttribute("path", vWsp.fPathContent);
              vXmlWriter.writeEndEmptyTag();
            }

            // Written only once a content source has been replaced, so that the original content
            // location is kept.
            if (vWsp.fInitialContentSrcSystem != null) {
              vXmlWriter.writeOpenTag("initialContent");
              vWsp.fInitialContentSrcSystem.publishDefinition(vXmlWriter);
              vXmlWriter.writeCloseTag("initialContent");
            }

            vXmlWriter.writeStartTag("generations");
            vXmlWriter.writeAttribute("type", vWsp.fTypeGenerations);
            if (vWsp.fTypeGenerations == SOURCETYPE_SYSTEM) {
              vXmlWriter.writeEndOpenTag();
              vWsp.fSystemSourceGeneration.publishDefinition(vXmlWriter);
              vXmlWriter.writeCloseTag("generations");
            } else {
              vXmlWriter.writeAttribute("path", vWsp.fPathGeneration);
              vXmlWriter.writeEndEmptyTag();
            }

            // When a path is set it wins, and the map is then not written even if present.
            if (vWsp.fUpdtMgrPath != null) {
              vXmlWriter.writeStartTag("updatemanager");
              vXmlWriter.writeAttribute("path", vWsp.fUpdtMgrPath);
              vXmlWriter.writeEndEmptyTag();
            } else if (vWsp.fUpdtMgrMapRes != null) {
              vXmlWriter.writeOpenTag("updatemanager");
              Iterator vIt = vWsp.fUpdtMgrMapRes.entrySet().iterator();
              while (vIt.hasNext()) {
                Map.Entry vEntry = (Map.Entry) vIt.next();
                vXmlWriter.writeStartTag("keyRes");
                vXmlWriter.writeAttribute("key", (String) vEntry.getKey());
                vXmlWriter.writeAttribute("path", ((File) vEntry.getValue()).getAbsolutePath());
                vXmlWriter.writeEndEmptyTag();
              }
              vXmlWriter.writeCloseTag("updatemanager");
            }

            // Writes the access list only when the handler has an actor manager. A wsp without one
            // is read back as having no access control.
            fRepos.wWriteWspListAccess(vXmlWriter, vWsp.fActorMgr);

            vXmlWriter.writeCloseTag("wsp");
            pXmlWriter.writeXmlFragment(vBuf);
            vBuf.setLength(0);
          } catch (Exception e) {
            // The failing handler is left out of the saved file only; the in-memory list is not
            // changed.
            LogMgr.publishException(e, "Writing a wspDefintion failed. It has been removed from the list.");
            vBuf.setLength(0);
            // A new writer is created because the old one may be stuck inside an unfinished
            // element. The next wsp then starts from a clean state.
            vXmlWriter = new XmlWriterAppendable(vBuf);
          }
        }
      }
      pXmlWriter.writeCloseTag("wspList");
    }

    /**
     * @see com.velvevo.m.bdp.item.fs.HRepositoryFsBase.Domain#getRepository()
     */
    @Override
    public HRepositoryFs2 getRepository() {
      return fRepos;
    }
  }

  public static class DefaultWspSourceSystemLoader extends SrcSystemLoaderBase {
    public static final String ATT_TARGET = "target";

    /**
     * Only the root element creates the source system, whose target comes from the "target"
     * attribute. Every other element is refused by returning false.
     */
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (isRootElt()) {
        // The owner must be a nested WspHandler, because getStartSrcNode casts it to one when it
        // resolves the root.
        fCurrentSystem = new DefaultWspSourceSystem(pAttributes.getValue(ATT_TARGET));
        fCurrentSystem.setOwner(fOwner);
        return true;
      }
      return false;
    }
  }

  public static class DefaultWspSourceSystem extends SrcSystemBase {

    public static enum Target {
      /**
       * Selects which of the handler's roots the source system exposes: the default content root,
       * the initial content or the default generations root.
       */
      defaultContent, initialContent, defaultGen
    }

    protected Target fType = Target.defaultContent;

    protected ISrcNode fRootSource = null;

    public DefaultWspSourceSystem(String pTarget) {
      // A null or empty target keeps defaultContent, and "content" also maps to it. Any other
      // value must match a constant name exactly, or valueOf throws IllegalArgumentException.
      if (pTarget != null && pTarget.length() > 0) {
        if (pTarget.equals("content")) // Alias de 'defaultContent'
          fType = Target.defaultContent;
        else
          fType = Target.valueOf(pTarget);
      }
    }

    public DefaultWspSourceSystem(Target pTarget) {
      this.fType = pTarget;
    }

    public ISrcNode getStartSrcNode() throws Exception {
      // The root is resolved on the first call and cached. Later changes to the owner's roots are
      // not seen by this system.
      if (fRootSource == null) {
        WspHandler vWspHandler = (WspHandler) fOwner;
        switch (fType) {
          case defaultContent:
            fRootSource = vWspHandler.getDefaultContentSource();
            break;
          case initialContent:
            fRootSource = vWspHandler.getInitialContentSrc();
            break;
          case defaultGen:
            fRootSource = vWspHandler.getDefaultGenSource();
            break;
        }
      }
      return fRootSource;
    }

    public void publishDefinition(ContentHandler pHandler) throws SAXException {
      HXmlParserAttributes vAtts = new HXmlParserAttributes(2);
      // Writes the loader class name as the type and the target name. DefaultWspSourceSystemLoader
      // can then read the element back into an equal system.
      vAtts.hAdd("", "type", "type", DefaultWspSourceSystemLoader.class.getName());
      vAtts.hAdd("", "target", "target", fType.name());
      pHandler.startElement("", "source", "source", vAtts);
      pHandler.endElement("", "source", "source");
    }
  }

  /**
   * Informations sur les ateliers et accès aux "Item".
   */
  public static class WspHandler implements IUpdtProviderHandler {

    /**
     * Status moves from NOTINIT to LOADING in xLoadWspHandler, and then to OK, DOWNLOADING_RES or
     * FAILED in xActivateWsp. Migration goes from OK to MIGRATING and back to OK through
     * xMigrationFailed. Every change is followed by notifyAll for the threads waiting in getWsp.
     */
    public static final int STATUS_NOTINIT = 0;

    public static final int STATUS_LOADING = 1;

    public static final int STATUS_DOWNLOADING_RES = 2;

    public static final int STATUS_OK = 3;

    public static final int STATUS_MIGRATING = 4;

    public static final int STATUS_FAILED = -1;

    public static final String RIGHT_UPDATE_WSP_TYPE = "UpdateWspType";

    public static final String RIGHT_ADMIN_USERS = "AdminUsers";

    public static final String RIGHT_ADMIN_WSP = "AdminWsp";

    /**
     * An inner class, so it reads and writes the enclosing handler's fields directly, among them
     * fNeedMigration, fListDownloads, fUpdtMgrWsp and fUpdater.
     */
    public class WspTypeUpdater {
      /**
       * Order matters: getGlobalResultScan keeps the smallest value across the option updaters.
       * For example, a root with NO_UPDATES (4) and an option with UPDATES_AVAILABLE (2) report 2
       * overall.
       */
      protected static final int SCANRESULT_NOT_CALCULATED = 0;

      public static final int SCANRESULT_PROCESSING = 1;

      public static final int SCANRESULT_UPDATES_AVAILABLE = 2;

      public static final int SCANRESULT_NO_UPDATES_ACCESS_FAILED = 3;

      public static final int SCANRESULT_NO_UPDATES = 4;

      protected volatile int fScanResult = SCANRESULT_NOT_CALCULATED;

      protected WspType fOldWspType = null;

      protected WspType fNewWspType = null;

      protected IUpdtRes fNewWspTypeRes = null;

      protected List fListUpdates = new ArrayList();

      protected List fListNewDownloads = null;

      protected List fOptionsUpdater = null;

      /**
       * Snapshot of the handler's migration flag at creation. scanUpdates clears the flag, and
       * abort puts this value back.
       */
      protected boolean fBackUpNeedMigration;

      public WspTypeUpdater(WspType pOldWspType) {
        fOldWspType = pOldWspType;
        fBackUpNeedMigration = fNeedMigration;
      }

      public synchronized void scanUpdates() {
        // The scan runs at most once per updater. A rescan needs a new updater from newUpdater.
        if (fScanResult != SCANRESULT_NOT_CALCULATED) return;
        fScanResult = SCANRESULT_PROCESSING;
        // Pending downloads and the migration flag are reset before providers are refreshed, so
        // the new scan starts from a clean state.
        if (fListDownloads != null) fListDownloads.clear();
        fNeedMigration = false;
        fUpdtMgrWsp.refreshAllProviders();
        xScanUpdates();
      }

      protected void xScanUpdates() {
        boolean vWithFailures = false;
        try {
          fNewWspType = fOldWspType;
          try {
            // The last two arguments are the maximum and minimum versions. This asks for any
            // version at or above the next one, with no upper limit. A lookup failure is logged
            // and marked, and the scan continues with the system spaces.
            fNewWspTypeRes = fOldWspType.fUpdtProvider.lookForUpdates(fOldWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, fOldWspType.fWspCurrentVersion.getNextVersion());
          } catch (Exception e) {
            LogMgr.publishException(e);
            vWithFailures = true;
          }
          if (fNewWspTypeRes != null) {
            // The resource is installed first. The new type is read only when the install made it
            // available locally; otherwise the type update is dropped.
            fNewWspTypeRes.install(true, false);
            if (fNewWspTypeRes.isLocallyAvailable()) {
              try {
                ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(fNewWspTypeRes.getLocalFile().getCanonicalFile(), true);
                fNewWspType = xLoadWspType(vNewWspTypeFolder.findNodeChild(HRepositoryFs2.FILENAMEINRES_WSPTYPE));
                if (WspMigrator.isMigrationNeeded(fOldWspType, fNewWspType, vNewWspTypeFolder))
                  fNeedMigration = true;
                if (fOldWspType.fOptions != null)
                  fNewWspType.fOptions = new ArrayList(fOldWspType.fOptions);
              } catch (Exception e) {
                LogMgr.publishException(e, "Echec à la lecture de l'atelier type issu d'une mise à jour : " + fNewWspTypeRes);
                // A type that cannot be read is treated as no update, so the system spaces of the
                // old type are scanned below instead.
                fNewWspTypeRes = null;
              }
            } else fNewWspTypeRes = null;
          }
          // Without a new type, fNewWspType is the old type object itself, so switchNewWsp later
          // writes the new versions onto the live type.
          if (fNewWspTypeRes == null) {
            List vListSpaces = fOldWspType.fSystemSpaces;
            for (int i = 0; i < vListSpaces.size(); i++) {
              WspType.SystemSpace vSystSpace = (WspType.SystemSpace) vListSpaces.get(i);
              if (vSystSpace.fUpdateKey != null) {
                IUpdtRes vNewRes = null;
                UpdtVersion vOldVersion = new UpdtVersion(vSystSpace.fCurrentVersion);
                try {
                  vNewRes = fOldWspType.fUpdtProvider.lookForUpdates(vSystSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, vOldVersion.getNextVersion());
                } catch (Exception e) {
                  LogMgr.publishException(e);
                  vWithFailures = true;
                }
                if (vNewRes != null) fListUpdates.add(new Update(vOldVersion, vNewRes, fOldWspType, vSystSpace));
              }
            }
          } else {
            List vNewListSpaces = fNewWspType.fSystemSpaces;
            for (int i = 0; i < vNewListSpaces.size(); i++) {
              WspType.SystemSpace vSystSpace = (WspType.SystemSpace) vNewListSpaces.get(i);
              if (vSystSpace.fUpdateKey != null) {
                WspType.SystemSpace vOldSystSpace = null;
                for (int j = 0; j < fOldWspType.fSystemSpaces.size(); j++) {
                  WspType.SystemSpace vCandidate = (WspType.SystemSpace) fOldWspType.fSystemSpaces.get(j);
                  if (vCandidate.fSpace.equals(vSystSpace.fSpace)) {
                    vOldSystSpace = vCandidate;
                    break;
                  }
                }
                // A space absent from the old type takes UNDEFINED_VERSION as its old version, so
                // any version found counts as an update for it.
                UpdtVersion vOldVersion = vOldSystSpace != null ? new UpdtVersion(vOldSystSpace.fCurrentVersion) : UpdtVersion.UNDEFINED_VERSION;
                IUpdtRes vNewRes = null;
                try {
                  vNewRes = fOldWspType.fUpdtProvider.lookForUpdates(vSystSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, vOldVersion.getNextVersion());
                } catch (Exception e) {
                  LogMgr.publishException(e);
                  vWithFailures = true;
                }
                if (vNewRes != null) fListUpdates.add(new Update(vOldVersion, vNewRes, fOldWspType, vSystSpace));
              }
            }
          }
          // Each option gets its own WspOptionUpdater, with the option as its old type. Its scan
          // skips the provider refresh and the reset of handler state.
          if (fNewWspType.fOptions != null) {
            if (fOptionsUpdater == null) fOptionsUpdater = new ArrayList();
            for (int i = 0; i < fNewWspType.fOptions.size(); i++) {
              WspType vNewWspOption = (WspType) fNewWspType.fOptions.get(i);
              WspOptionUpdater vUpdt = new WspOptionUpdater(vNewWspOption);
              vUpdt.scanUpdates();
              fOptionsUpdater.add(vUpdt);
            }
          }
        } finally {
          // This runs in finally, so the result is set even after an exception. Options are left
          // out here and counted only by getGlobalResultScan.
          if (fNewWspTypeRes == null && fListUpdates.size() <= 0) fScanResult = vWithFailures ? SCANRESULT_NO_UPDATES_ACCESS_FAILED : SCANRESULT_NO_UPDATES;
          else fScanResult = SCANRESULT_UPDATES_AVAILABLE;
        }
      }

      /**
       * Used instead of scanUpdates when the caller supplies the target type as XML. Only a fresh
       * updater accepts it. Parsing happens before the try, so a parse error reaches the caller.
       */
      public synchronized void prepareNewWspType(InputStream pXmlWspType) throws Exception {
        if (fScanResult != SCANRESULT_NOT_CALCULATED) throw LogMgr.newException("WspUpdater already initialized.");
        fScanResult = SCANRESULT_PROCESSING;
        WspType vNewWspType = xLoadWspType(new SrcNodeOneShot(pXmlWspType));
        try {
          fNewWspType = vNewWspType;
          if (fListDownloads != null) fListDownloads.clear();
          fNeedMigration = false;
          fUpdtMgrWsp.refreshAllProviders();
          xPrepareNewWspType();
          fScanResult = SCANRESULT_UPDATES_AVAILABLE;
        } catch (Exception e) {
          fScanResult = SCANRESULT_NO_UPDATES_ACCESS_FAILED;
          LogMgr.publishException(e);
        }
      }

      protected void xPrepareNewWspType() throws Exception {
        // Both bounds are undefined, so the resource for the type key is looked up with no version
        // range.
        fNewWspTypeRes = fNewWspType.fUpdtProvider.lookForUpdates(fNewWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, UpdtVersion.UNDEFINED_VERSION);
        if (fNewWspTypeRes != null) {
          fNewWspTypeRes.install(true, false);
          if (fNewWspTypeRes.isLocallyAvailable()) {
            ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(fNewWspTypeRes.getLocalFile().getCanonicalFile(), true);
            if (WspMigrator.isMigrationNeeded(fOldWspType, fNewWspType, vNewWspTypeFolder)) fNeedMigration = true;
          } else fNewWspTypeRes = null;
        }
        List vNewListSpaces = fNewWspType.fSystemSpaces;
        for (int i = 0; i < vNewListSpaces.size(); i++) {
          WspType.SystemSpace vSystSpace = (WspType.SystemSpace) vNewListSpaces.get(i);
          if (vSystSpace.fUpdateKey != null) {
            IUpdtRes vNewRes = null;
            vNewRes = fNewWspType.fUpdtProvider.lookForUpdates(vSystSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, UpdtVersion.UNDEFINED_VERSION);
            // Only spaces whose resource is not yet local are listed as updates. Those are the
            // ones downloadRes must fetch.
            if (vNewRes != null && !vNewRes.isLocallyAvailable()) fListUpdates.add(new Update(new UpdtVersion(vSystSpace.fCurrentVersion), vNewRes, fNewWspType, vSystSpace));
          }
        }
        if (fNewWspType.fOptions != null) {
          if (fOptionsUpdater == null) fOptionsUpdater = new ArrayList();
          for (int i = 0; i < fNewWspType.fOptions.size(); i++) {
            WspType vNewWspOption = (WspType) fNewWspType.fOptions.get(i);
            // The option updater keeps the root's old type as its old type and gets the option as
            // its new type, because the old type's options are not matched to the new ones.
            WspOptionUpdater vUpdt = new WspOptionUpdater(fOldWspType);
            vUpdt.fNewWspType = vNewWspOption;
            vUpdt.xPrepareNewWspType();
            vUpdt.fScanResult = SCANRESULT_UPDATES_AVAILABLE;
            fOptionsUpdater.add(vUpdt);
          }
        }
      }

      public String getUriWspType() {
        // The new type wins over the old one. An empty string means neither is known.
        if (fNewWspType != null) return fNewWspType.fUri;
        if (fOldWspType != null) return fOldWspType.fUri;
        return "";
      }

      public IUpdtRes getNewWspTypeRes() {
        // The getters below start the scan on first use, so a caller never sees NOT_CALCULATED.
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fNewWspTypeRes;
      }

      public UpdtVersion getWspTypeCurrentVersion() {
        return fOldWspType.fWspCurrentVersion;
      }

      public List listSpaceUpdates() {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fListUpdates;
      }

      public int getResultScan() {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fScanResult;
      }

      public int getGlobalResultScan() {
        // Starts from this updater's own result and lowers it with each option's global result.
        int vScan = fScanResult;
        if (vScan == SCANRESULT_NOT_CALCULATED) {
          scanUpdates();
          vScan = fScanResult;
        }
        if (fOptionsUpdater != null) {
          for (int i = 0; i < fOptionsUpdater.size(); i++) {
            vScan = Math.min(vScan, ((WspTypeUpdater) fOptionsUpdater.get(i)).getGlobalResultScan());
          }
        }
        return vScan;
      }

      public List getOptionsUpdater() {
        return fOptionsUpdater;
      }

      public synchronized void downloadRes(List pList) {
        // Installers are started only on the first call and then cached. Repeated calls return the
        // same installers and do not start the downloads again.
        if (fListNewDownloads == null) {
          fListNewDownloads = new ArrayList();
          for (int i = 0; i < fListUpdates.size(); i++) {
            Update vUpdt = (Update) fListUpdates.get(i);
            // Only UpdtRes resources can be installed here; other updates add no installer.
            if (vUpdt.fRes instanceof UpdtRes) {
              IUpdtResInstaller vInstaller = ((UpdtRes) vUpdt.fRes).install(false, false);
              if (vInstaller != null) fListNewDownloads.add(vInstaller);
            }
          }
        }
        pList.addAll(fListNewDownloads);
        if (fOptionsUpdater != null) {
          for (int i = 0; i < fOptionsUpdater.size(); i++) {
            ((WspTypeUpdater) fOptionsUpdater.get(i)).downloadRes(pList);
          }
        }
      }

      public synchronized void switchNewWsp() throws Exception {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        // The new versions are stamped onto the new type and its spaces before the save, so the
        // saved type records what was installed.
        if (fNewWspTypeRes != null) fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
        for (int i = 0; i < fListUpdates.size(); i++) {
          Update vUpdt = (Update) fListUpdates.get(i);
          vUpdt.fSystemSpace.fCurrentVersion = vUpdt.fRes.getVersion().toString();
        }
        if (fOptionsUpdater != null) {
          for (int i = 0; i < fOptionsUpdater.size(); i++) {
            WspTypeUpdater vOptUpdt = (WspTypeUpdater) fOptionsUpdater.get(i);
            vOptUpdt.switchNewWsp();
            // Option i of the new type is replaced by option updater i's result. This relies on
            // fOptionsUpdater having been filled in the same order as fOptions.
            fNewWspType.fOptions.set(i, vOptUpdt.fNewWspType);
          }
        }
        // Saving and reloading come before killMe. If the reload fails, the handler's updater is
        // still cleared.
        xSaveAndReloadWsp(fNewWspType);
        killMe();
      }

      public synchronized void killMe() {
        // Clearing the handler's reference makes getUpdater build a new updater next time.
        fUpdater = null;
        if (fListDownloads != null) fListDownloads.clear();
        fNeedMigration = false;
      }

      public synchronized void abort() {
        fUpdater = null;
        if (fListDownloads != null) fListDownloads.clear();
        // Unlike killMe, abort restores the migration flag as it was before the scan.
        fNeedMigration = fBackUpNeedMigration;
      }

      public synchronized WspMigrator migrateAndSwitchNewWsp() throws Exception {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        // When migration is needed, the migrator is started and returned; it is null if the
        // workspace is still loading. Otherwise the switch happens in place and null is returned.
        if (fNeedMigration) {
          return xStartMigration(this);
        }
        switchNewWsp();
        return null;
      }

      public ILogMsg checkBeforeMigration() throws Exception {
        // No check is made while the workspace is loading or already migrating; null is returned
        // then.
        if (fStatusWsp == STATUS_LOADING) return null;
        if (fStatusWsp == STATUS_MIGRATING) return null;
        WspMigrator vMigr = new WspMigrator(WspHandler.this, this);
        return vMigr.checkBeforeMigration();
      }
    }

    public class WspOptionUpdater extends WspTypeUpdater {
      public WspOptionUpdater(WspType pOldWspType) {
        super(pOldWspType);
      }

      /**
       * Unlike the root updater, this does not refresh providers or reset the handler's downloads
       * and migration flag; the root scan has already done that.
       */
      public void scanUpdates() {
        if (fScanResult != SCANRESULT_NOT_CALCULATED) return;
        fScanResult = SCANRESULT_PROCESSING;
        xScanUpdates();
      }

      /**
       * Only stamps versions and recurses. The root updater's switchNewWsp saves and reloads the
       * whole type once.
       */
      public void switchNewWsp() throws Exception {
        if (fNewWspTypeRes != null) fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
        for (int i = 0; i < fListUpdates.size(); i++) {
          Update vUpdt = (Update) fListUpdates.get(i);
          vUpdt.fSystemSpace.fCurrentVersion = vUpdt.fRes.getVersion().toString();
        }
        if (fOptionsUpdater != null) {
          for (int i = 0; i < fOptionsUpdater.size(); i++) {
            WspTypeUpdater vOptUpdt = (WspTypeUpdater) fOptionsUpdater.get(i);
            vOptUpdt.switchNewWsp();
            fNewWspType.fOptions.set(i, vOptUpdt.fNewWspType);
          }
        }
      }

      /**
       * Does nothing, so finishing an option updater never clears the handler's own updater.
       */
      public void killMe() {
      }
    }

    /** Code/nom de l'atelier */
    public String fCode = null;

    /**
     * Holds one of the SOURCETYPE_ constant instances, or null before it is set.
     */
    public String fTypeContent = null;

    public String fTypeGenerations = null;

    /** Racine des contenus. */
    public String fPathContent = null;

    /**
     * Used only when fTypeContent is SOURCETYPE_SYSTEM.
     */
    public ISrcSystem fSystemSourceContent = null;

    /**
     * The content location as it was before a system source replaced it. It is built once by
     * backupAndSetRootContentSrcSystem and written to the list as initialContent.
     */
    protected ISrcSystem fInitialContentSrcSystem = null;

    /** Racine des générations. */
    public String fPathGeneration = null;

    public ISrcSystem fSystemSourceGeneration = null;

    /**
     * A path gives an UpdtMgrNoVersions and a map gives an UpdtMgrStatic; see initWspHandler. With
     * neither, the repository's manager is used.
     */
    public String fUpdtMgrPath = null;

    public Map fUpdtMgrMapRes = null;

    protected IUpdtMgr fUpdtMgrWsp = null;

    /**
     * Null means access is not controlled: checkRight then grants every right.
     */
    public HActorMgrInMem fActorMgr = null;

    /** WspType de cet atelier */
    public WspType fWspType = null;

    /**
     * Volatile so getStatus and hGetWorkspace can read it without the lock. Changes are made under
     * the handler's lock and followed by notifyAll.
     */
    protected volatile int fStatusWsp = STATUS_NOTINIT;

    public Throwable fExceptionOnLoad = null;

    /** L'implémentation de serveur de l'atelier */
    protected HWorkspaceFs fWsp;

    /**
     * The content root resolved from the fs, rel or system setting. getContentRoot falls back to
     * it when the type gives no root of its own.
     */
    protected ISrcNode fDefaultContentRootSrc = null;

    protected ISrcNode fFolderGeneration = null;

    /**
     * The metadata node in the content root. It is moved when the type asks to store the metadata
     * outside the content.
     */
    public ISrcNode fWspTypeSrc = null;

    protected WspTypeUpdater fUpdater = null;

    protected WspMigrator fMigrator = null;

    /**
     * Installers the workspace waits on while its status is DOWNLOADING_RES. Volatile because
     * getStatus reads it without the lock.
     */
    protected volatile List fListDownloads = null;

    /** Indique qu'il faut sauver le wspType. */
    protected boolean fNeedSaveWspType = false;

    /**
     * Set whenever the content source changes, so that the next activation or reload rewrites the
     * workspace list.
     */
    protected boolean fNeedSaveWspList = false;

    protected boolean fNeedMigration = false;

    protected DomainFs2 fDomain;

    /**
     * The handler starts with the repository's update manager; initWspHandler may replace it. The
     * workspace object is created right away but not loaded.
     */
    public WspHandler(DomainFs2 pDomain, String pCode) {
      fDomain = pDomain;
      fCode = pCode;
      fUpdtMgrWsp = fDomain.fRepos.fUpdtMgr;
      xCreateWsp();
    }

    public boolean isMigrationNeeded() {
      return fNeedMigration;
    }

    public boolean checkRight(IUser pUser, String pRight) {
      if (fActorMgr == null) return true;
      try {
        // A super administrator passes without a role check. An error during the check is logged
        // and the right is denied.
        if (pUser.isSuperAdmin()) return true;
        return fActorMgr.hIsUserRole(pUser.getAccount(), pRight);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return false;
    }

    public int getStatus() {
      int vStatus = fStatusWsp;
      // While downloads run, each call polls the installers. One failure marks the handler FAILED,
      // and when every installer has reached phase 3 the workspace is activated.
      if (vStatus == STATUS_DOWNLOADING_RES) {
        boolean vOk = true;
        for (int i = 0; i < fListDownloads.size(); i++) {
          IUpdtResInstaller vInstaller = (IUpdtResInstaller) fListDownloads.get(i);
          short vPhase = vInstaller.getCurrentPhase();
          if (vPhase == 4) { // Phase d'échec de l'installation
            synchronized (this) {
              LogMgr.publishException("Echec à l'installation de la ressource " + vInstaller.getRes());
              fStatusWsp = STATUS_FAILED;
              notifyAll();
              return fStatusWsp;
            }
          } else if (vPhase != 3) vOk = false; // Phase 3 : installation terminée
        }
        // Status is checked again under the lock, so two threads that both see the downloads
        // finished activate only once.
        if (vOk) {
          synchronized (this) {
            if (fStatusWsp == STATUS_DOWNLOADING_RES) xActivateWsp();
            vStatus = fStatusWsp;
          }
        }
      }
      return vStatus;
    }

    public DomainFs2 getDomain() {
      return fDomain;
    }

    public HWorkspaceFs getWsp() {
      while (true) {
        // The loop reads the status again after each wait or load. LOADING waits on the monitor,
        // NOTINIT starts the load here, and OK returns the workspace. FAILED, DOWNLOADING_RES and
        // MIGRATING return null without waiting.
        switch (getStatus()) {
          case STATUS_LOADING:
            synchronized (this) {
              while (fStatusWsp == STATUS_LOADING) {
                try {
                  // An interrupted wait is ignored, and the loop checks the status again.
                  wait();
                } catch (Exception e) {
                }
              }
            }
            break;
          case STATUS_NOTINIT:
            xLoadWspHandler();
            break;
          case STATUS_OK:
            return fWsp;
          default:
            return null;
        }
      }
    }

    public List getListDownloads() {
      return fListDownloads;
    }

    public synchronized WspTypeUpdater getUpdater() {
      // Loads the workspace first when needed, so the updater gets the loaded type. The updater is
      // then reused until killMe or abort clears it.
      if (fStatusWsp == STATUS_NOTINIT) xLoadWspHandler();
      if (fUpdater == null) fUpdater = new WspTypeUpdater(fWspType);
      return fUpdater;
    }

    public synchronized WspTypeUpdater newUpdater() {
      // No new updater is given out during a migration. Otherwise any current updater is ended
      // first.
      if (fStatusWsp == STATUS_MIGRATING) return null;
      if (fStatusWsp == STATUS_NOTINIT) xLoadWspHandler();
      if (fUpdater != null) fUpdater.killMe();
      fUpdater = new WspTypeUpdater(fWspType);
      return fUpdater;
    }

    public synchronized WspMigrator getMigrator() {
      return fMigrator;
    }

    public synchronized int unload() {
      // Returns -1 while loading, downloading or migrating, and 0 when nothing is loaded.
      // Otherwise it returns the number of items removed with the workspace.
      switch (fStatusWsp) {
        case STATUS_DOWNLOADING_RES:
        case STATUS_LOADING:
        case STATUS_MIGRATING:
          return -1;
        case STATUS_NOTINIT:
          return 0;
        default:
          // Status goes back to NOTINIT first, so the next getWsp loads it again. fWsp is set to
          // null so that xLoadWspHandler creates a new workspace.
          fStatusWsp = STATUS_NOTINIT;
          notifyAll();
          fUpdater = null;
          fListDownloads = null;
          fNeedSaveWspType = false;
          fNeedMigration = false;
          int vUnloadedItems = fDomain.fRepos.xRemoveWsp(fWsp);
          fWsp = null;
          return vUnloadedItems;
      }
    }

    public synchronized void removeCache() {
      // Deletes only this workspace's subfolder of the domain transform cache.
      File vCache = new File(fDomain.fTransfCache, fCode);// Efface le cache
      XItemCache.deleteFiles(vCache);
    }

    public synchronized void reload() {
      try {
        // Marked LOADING before any work, so getWsp callers wait until the reload ends.
        fStatusWsp = STATUS_LOADING;
        notifyAll();
        fUpdater = null;
        fListDownloads = null;
        fNeedSaveWspType = false;
        fNeedMigration = false;

        // The old workspace is removed and a new one created. initWspHandler is not called, so the
        // sources resolved at the first load are kept, and only the type is read again.
        fDomain.fRepos.xRemoveWsp(fWsp);
        xCreateWsp();
        fWspType = xLoadWspType(fWspTypeSrc);
        fWspType = xCheckLocalAutoUdate(fWspType);

        xActivateWsp();

        if (fWsp != null && fDomain.fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
      } catch (Throwable e) {
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        LogMgr.publishException(e, "Loading workspace %s failed.", fCode);
      }
    }

    public ISrcNode getContentRoot() throws Exception {
      // A source system declared by the type wins when it gives a node; otherwise the handler's
      // default root is used.
      if (fWspType.getContentRootSrcSystem() != null) {
        ISrcNode vRoot = fWspType.getContentRootSrcSystem().getStartSrcNode();
        if (vRoot != null) return vRoot;
      }
      return fDefaultContentRootSrc;
    }

    public ISrcNode getDefaultContentSource() throws Exception {
      // The repository builds the path from the domain folders; see wBuildDefaultContentSource.
      return fDomain.fRepos.wBuildDefaultContentSource(this);
    }

    public ISrcNode getInitialContentSrc() throws Exception {
      // Falls back to the current default root when no initial content was ever backed up.
      return fInitialContentSrcSystem != null ? fInitialContentSrcSystem.getStartSrcNode() : fDefaultContentRootSrc;
    }
    
    public ISrcNode getDefaultGenSource() throws Exception {
      return fDomain.fRepos.wBuildDefaultGenSource(this);
    }

    public IUpdtProvider getUpdtProvider() {
      return fUpdtMgrWsp.createAnonymousProvider(null);
    }

    protected void xCreateWsp() {
      // Subclasses override this to build slave or master workspaces. The actor manager reference
      // is copied at creation; xUpdateListUsers sets it again after the list changes.
      fWsp = new HWspStandAlone(fDomain.fRepos, fCode);
      fWsp.fCheckUpdateItems = fDomain.fRepos.fCheckUpdateItems;
      fWsp.fActorMgr = fActorMgr;
    }

    protected synchronized void xLoadWspHandler() {
      // The status check and the switch to LOADING happen under the lock, so only one thread
      // loads; the others wait in getWsp.
      if (fStatusWsp != STATUS_NOTINIT) return;
      fStatusWsp = STATUS_LOADING;
      notifyAll();
      try {
        if (fWsp == null) xCreateWsp();
        // Order matters: sources first, then the type read from the metadata they locate, then
        // local auto-update, and activation last.
        initWspHandler();
        fWspType = xLoadWspType(fWspTypeSrc);
        fWspType = xCheckLocalAutoUdate(fWspType);

        xActivateWsp();

        if (fWsp != null && fDomain.fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
      } catch (Throwable e) {
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        LogMgr.publishException(e, "Loading workspace " + fCode + " failed. It was removed from the list.");
        fDomain.fRepos.xRemoveWsp(fWsp);
      }
    }

    protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception, IOException {
      WspType vNewWspType = pWspType;
      // Without a local auto-update policy the root type is kept, and only its options are checked
      // below.
      if (vNewWspType.fLocalAutoUpdate != null) {
        UpdtVersion vCurrentVersion = vNewWspType.fWspCurrentVersion;
        UpdtVersion vMaxVersion = new UpdtVersion(vNewWspType.fWspCurrentVersion.toString());
        // The policy caps the local search. "minor" fixes the major and medium parts of the
        // current version, and "medium" fixes the major part. For example, from 2.3.1, "minor"
        // builds the cap from 2 and 3, and "medium" from 2. "major" removes the cap.
        if (vNewWspType.fLocalAutoUpdate.equals("minor")) vMaxVersion.setVersion(vNewWspType.fWspCurrentVersion.getMajorVersion(), vNewWspType.fWspCurrentVersion.getMediumVersion());
        else if (vNewWspType.fLocalAutoUpdate.equals("medium")) vMaxVersion.setVersion(vNewWspType.fWspCurrentVersion.getMajorVersion());
        else if (vNewWspType.fLocalAutoUpdate.equals("major")) vMaxVersion.setVersionUndefined();
        else if (vNewWspType.fLocalAutoUpdate.equals("always")) {
          // "always" also treats the current version as undefined, so any local version found is
          // taken, even one that is not newer.
          vMaxVersion.setVersionUndefined();
          vCurrentVersion = UpdtVersion.UNDEFINED_VERSION;
        }

        UpdtVersion vNewVersion = fUpdtMgrWsp.searchLocalVersion(vNewWspType.fWspUpdateKey, vMaxVersion, vNewWspType.fWspCurrentVersion);
        // A version found is taken only when it is newer than the current one, or when the
        // "always" policy applies.
        if (vNewVersion != null && (vCurrentVersion.equals(UpdtVersion.UNDEFINED_VERSION) || vNewVersion.compareTo(vNewWspType.fWspCurrentVersion) > 0)) {
          IUpdtRes vNewWspTypeRes = fUpdtMgrWsp.searchLocalRes(vNewWspType.fWspUpdateKey, vNewVersion, vNewVersion);
          ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(vNewWspTypeRes.getLocalFile().getCanonicalFile(), true);
          vNewWspType = xLoadWspType(vNewWspTypeFolder.findNodeChild(FILENAMEINRES_WSPTYPE));
          vNewWspType.fWspCurrentVersion = vNewVersion;
          // When the new type needs a migration, the old type is kept and only the flag is set;
          // the switch happens later through an updater.
          if (WspMigrator.isMigrationNeeded(pWspType, vNewWspType, vNewWspTypeFolder)) {
            fNeedMigration = true;
            return pWspType;
          }
          // The new type keeps the options already chosen, and the type is marked to be saved.
          vNewWspType.fOptions = pWspType.fOptions;
          fNeedSaveWspType = true;
        }
      }

      // Options are checked one by one with the same rules. The option list is changed in place. A
      // migration needed in any option returns the original root type unchanged.
      if (vNewWspType.fOptions != null) {
        for (int i = 0; i < vNewWspType.fOptions.size(); i++) {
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

    protected void initWspHandler() throws Exception {
      // fs takes an absolute path, rel a path under the domain's contents folder, and system the
      // start node of its source system.
      if (fTypeContent == SOURCETYPE_FS) fDefaultContentRootSrc = FsBasicFactory.newNodeFromPath(fPathContent);
      else if (fTypeContent == SOURCETYPE_REL) fDefaultContentRootSrc = SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(fDomain.fFolderWspContents, fPathContent, false));
      else if (fTypeContent == SOURCETYPE_SYSTEM) fDefaultContentRootSrc = fSystemSourceContent.getStartSrcNode();
      // A missing root, shown by a negative status, is created as a folder.
      if (fDefaultContentRootSrc.getContentStatus() <= -1) fDefaultContentRootSrc.createAsFolder();

      if (fTypeGenerations == SOURCETYPE_FS) {
        fFolderGeneration = FsMiniFactory.newNodeFromPath(fPathGeneration, true);
      } else if (fTypeGenerations == SOURCETYPE_REL) {
        // Relative generations go under the domain's generations folder when one is set, and
        // otherwise under the contents folder.
        ISrcNode vRoot = fDomain.fFolderGenerations != null ? fDomain.fFolderGenerations : fDomain.fFolderWspContents;
        fFolderGeneration = SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(vRoot, fPathGeneration, false));
      } else if (fTypeGenerations == SOURCETYPE_SYSTEM) fFolderGeneration = fSystemSourceGeneration.getStartSrcNode();

      if (fFolderGeneration.getContentStatus() <= -1) fFolderGeneration.createAsFolder();

      // The metadata file is looked up in the default content root, not in a root given by the
      // type.
      fWspTypeSrc = fDefaultContentRootSrc.findNodeChild(fDomain.fRepos.fNameFileWspMeta);

      if (fUpdtMgrPath != null) {
        fUpdtMgrWsp = new UpdtMgrNoVersions();
        ((UpdtMgrNoVersions) fUpdtMgrWsp).initMgr(new File(fUpdtMgrPath));
      } else if (fUpdtMgrMapRes != null) {
        fUpdtMgrWsp = new UpdtMgrStatic();
        ((UpdtMgrStatic) fUpdtMgrWsp).initMgr(fUpdtMgrMapRes);
      } else fUpdtMgrWsp = fDomain.fRepos.fUpdtMgr;
    }

    /**
     * Order: remove the old workspace, create a new one, apply the type's content-root settings,
     * save the type (which also purges the cache), save the list if flagged, then activate.
     */
    protected synchronized void xSaveAndReloadWsp(WspType pWspType) throws Exception {
      fStatusWsp = STATUS_LOADING;
      notifyAll();
      try {
        fDomain.fRepos.xRemoveWsp(fWsp);
        xCreateWsp();
        xOverideWspTypeOnWspHandler(pWspType);
        xSaveWspType(pWspType);
        if (fNeedSaveWspList) {
          fDomain.xSaveWspList();
          fNeedSaveWspList = false;
        }
        fWspType = pWspType;
        xActivateWsp();
        if (fWsp != null && fDomain.fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
      } catch (Throwable e) {
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        LogMgr.publishException(e, "Reloading workspace %s failed.", fCode);
        fDomain.fRepos.xRemoveWsp(fWsp);
      }
    }

    protected WspType xLoadWspType(ISrcContent pSource) throws Exception {
      return fDomain.fRepos.xParseWspType(pSource, fUpdtMgrWsp.createAnonymousProvider(new URL("file://")));
    }

    protected void xActivateWsp() {
      try {
        // The download count is compared before and after loading system spaces. If it grew,
        // xAddToDownloads has already set DOWNLOADING_RES, and activation waits until getStatus
        // sees every installer done.
        int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
        List vListSpaceDefs = new ArrayList();
        xLoadSystemSpaces(fWspType, vListSpaceDefs);
        if (vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)) {
          xOverideWspTypeOnWspHandler(fWspType);
          ((HWspStandAlone) fWsp).wInitStandAlone(getContentRoot(), fDomain.fRepos.fFolderSsOfSs, fFolderGeneration, vListSpaceDefs, new File(fDomain.fTransfCache, fCode), new File(
              fDomain.fPrivateData, fCode), xFillOverlaysSs(fWspType, new ArrayList()));
          // The type and list are saved only after the workspace is set up, so a failed setup
          // leaves the stored files as they were.
          if (fNeedSaveWspType) xSaveWspType(fWspType);
          if (fNeedSaveWspList) {
            fDomain.xSaveWspList();
            fNeedSaveWspList = false;
          }
          fStatusWsp = STATUS_OK;
          notifyAll();
        } else {
          // Reached only when downloads were queued, which leaves the status at DOWNLOADING_RES.
          assert fStatusWsp == STATUS_DOWNLOADING_RES;
        }
      } catch (Throwable e) {
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        LogMgr.publishException(e, "Loading workspace %s failed.", fCode);
      }
    }

    protected List xFillOverlaysSs(WspType pWspType, List pList) {
      // Depth first: the type's own overlays, then each option's overlays in list order.
      if (pWspType.fOverlaysSs != null) pList.addAll(pWspType.fOverlaysSs);
      if (pWspType.fOptions != null) {
        List vListOptions = pWspType.fOptions;
        for (int i = 0; i < vListOptions.size(); i++)
          xFillOverlaysSs((WspType) vListOptions.get(i), pList);
      }
      return pList;
    }

    protected void xLoadSystemSpaces(WspType pWspType, List pListSpaceDefs) throws Exception {
      List vListSpaces = pWspType.fSystemSpaces;
      for (int i = 0; i < vListSpaces.size(); i++) {
        WspType.SystemSpace vSSpace = (WspType.SystemSpace) vListSpaces.get(i);
        // A space with an update key is served from a local resource. A space with a source system
        // is served directly. A space with neither adds no definition.
        if (vSSpace.fUpdateKey != null) {
          UpdtVersion vVersion = new UpdtVersion(vSSpace.fCurrentVersion);
          // Local auto-update is skipped while a migration is pending, so space versions are not
          // raised under a type that is about to change.
          if (!fNeedMigration && vSSpace.fLocalAutoUpdate != null) {
            UpdtVersion vMaxVersion = new UpdtVersion(vVersion.toString());
            if (vSSpace.fLocalAutoUpdate.equals("minor")) vMaxVersion.setVersion(vVersion.getMajorVersion(), vVersion.getMediumVersion());
            if (vSSpace.fLocalAutoUpdate.equals("medium")) vMaxVersion.setVersion(vVersion.getMajorVersion());
            if (vSSpace.fLocalAutoUpdate.equals("major")) vMaxVersion.setVersionUndefined();

            UpdtVersion vNewVersion = fUpdtMgrWsp.searchLocalVersion(vSSpace.fUpdateKey, vMaxVersion, vVersion);
            // Only a strictly newer local version replaces the current one, and the type is then
            // marked to be saved.
            if (vNewVersion != null && vNewVersion.compareTo(vVersion) > 0) {
              vVersion = vNewVersion;
              vSSpace.fCurrentVersion = vVersion.toString();
              fNeedSaveWspType = true;
            }
          }
          IUpdtRes vRes = fUpdtMgrWsp.searchLocalRes(vSSpace.fUpdateKey, vVersion, vVersion);
          if (vRes == null) {
            if (vSSpace.fStrictReload) { // Ressource locale dans la version exacte
              if (!vSSpace.fAutoDownload) {
                vSSpace.fCurrentVersion = null; // La ressource locale est absente et on ne peut pas la DLer.
                throw LogMgr.newException("Echec à la récupération locale de la ressource : '" + vSSpace.fUpdateKey + "' dans la version '" + vVersion + "'");
              } else { // DL de la version attendue
                IUpdtRes vResToDownload = null;
                try {
                  vResToDownload = pWspType.fUpdtProvider.lookForUpdates(vSSpace.fUpdateKey, true, true, vVersion, vVersion);
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
                if (vResToDownload == null) {
                  vSSpace.fCurrentVersion = null; // L'échec de la MAJ empêche le chargement de l'atelier
                  throw LogMgr.newException("Echec à la récupération locale et distante de la ressource : '" + vSSpace.fUpdateKey + "' dans la version '" + vVersion + "'");
                }
                xAddToDownloads(vResToDownload);
              }
            } else { // Number version range
              // The range comes from the type's provider. The local search takes the maximum first
              // and the minimum second.
              UpdtVersion vMaxVersion = pWspType.fUpdtProvider.getMaxVersionForRes(vSSpace.fUpdateKey);
              UpdtVersion vMinVersion = pWspType.fUpdtProvider.getMinVersionForRes(vSSpace.fUpdateKey);
              vRes = fUpdtMgrWsp.searchLocalRes(vSSpace.fUpdateKey, vMaxVersion, vMinVersion);
              if (vRes == null) {
                if (vSSpace.fAutoDownload) { // En ligne : on DL la dernière version.
                  IUpdtRes vResToDownload = null;
                  try {
                    vResToDownload = pWspType.fUpdtProvider.lookForUpdates(vSSpace.fUpdateKey, true, true, vMaxVersion, vMinVersion);
                  } catch (Exception e) {
                    LogMgr.publishException(e);
                  }
                  if (vResToDownload != null) {
                    xAddToDownloads(vResToDownload);
                  } else { // vRes == null
                    vSSpace.fCurrentVersion = null; // L'échec de la MAJ empêche le chargement de l'atelier
                    // An optional space whose resource cannot be found is skipped without an
                    // error; a required one stops the load.
                    if (!vSSpace.fOptional) throw LogMgr.newException("Echec à la récupération locale et distante de la ressource : '" + vSSpace.fUpdateKey + "' dans la plage de version spécifiée '" + vMinVersion + "' et '" + vMaxVersion + "'");
                  }
                } else { // Hors ligne : Impossible de DL la dernière version
                  vSSpace.fCurrentVersion = null; // La ressource locale est absente et on ne peut pas la DLer.
                  if (!vSSpace.fOptional) throw LogMgr.newException("Echec à la récupération locale de la ressource : '" + vSSpace.fUpdateKey + "' dans la plage de version spécifiée '" + vMinVersion
                      + "' et '" + vMaxVersion + "'");
                }
              }
            }
          }
          if (vRes != null) {
            // When the resource found has another version than the expected one, as can happen in
            // a range search, the real version is recorded and the type is marked to be saved.
            if (!vRes.getVersion().equals(vVersion)) {
              fNeedSaveWspType = true;
              vSSpace.fCurrentVersion = vRes.getVersion().toString();
            }
            HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
            vSpaceDef.setSpace(vSSpace.fSpace);
            vSpaceDef.setSource(FsBasicFactory.newNodeFromCanonicalFile(vRes.getLocalFile().getCanonicalFile()));
            // Required spaces are preloaded; optional ones are not.
            vSpaceDef.setNeedPreload(!vSSpace.fOptional);
            vSpaceDef.setCheckUpdates(vSSpace.fCheckUpdates);
            vSpaceDef.setOverwriteMode(vSSpace.fOverwrite);
            pListSpaceDefs.add(vSpaceDef);
          } else {
            // Without a local resource the space gets no definition and its version is cleared.
            vSSpace.fCurrentVersion = null;
          }
        } else if (vSSpace.fSourceSystem != null) { // Case system source.
          HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
          vSpaceDef.setSpace(vSSpace.fSpace);
          // The source system needs this handler as owner before its server is asked for.
          vSSpace.fSourceSystem.setOwner(this);
          vSpaceDef.setSource(vSSpace.fSourceSystem.getSrcServer());
          vSpaceDef.setNeedPreload(!vSSpace.fOptional);
          vSpaceDef.setCheckUpdates(vSSpace.fCheckUpdates);
          vSpaceDef.setReadOnly(vSSpace.fReadOnly);
          vSpaceDef.setOverwriteMode(vSSpace.fOverwrite);
          pListSpaceDefs.add(vSpaceDef);
        }
      }
      // Options add their space definitions after the root's, so the list runs root first, then
      // each option in order.
      if (pWspType.fOptions != null) {
        List vListOptions = pWspType.fOptions;
        for (int i = 0; i < vListOptions.size(); i++) {
          WspType vWspOption = (WspType) vListOptions.get(i);
          xLoadSystemSpaces(vWspOption, pListSpaceDefs);
        }
      }
    }

    protected void xAddToDownloads(IUpdtRes pResToDownload) {
      // The list is created lazily. An install that returns no installer adds nothing, but the
      // status still changes.
      if (fListDownloads == null) fListDownloads = new ArrayList();
      IUpdtResInstaller vResInstaller = pResToDownload.install(false, false);
      if (vResInstaller != null) fListDownloads.add(vResInstaller);
      // The status changes and waiters are woken only once, on the first download queued.
      if (fStatusWsp != STATUS_DOWNLOADING_RES) {
        fStatusWsp = STATUS_DOWNLOADING_RES;
        notifyAll();
      }
    }

    protected void xOverideWspTypeOnWspHandler(WspType pWspType) throws Exception {
      // A source system in the type needs this handler as owner before it is started.
      if (pWspType.getContentRootSrcSystem() != null) {
        pWspType.getContentRootSrcSystem().setOwner(this);
      }

      // Storing the metadata outside the content needs a source system that keeps the content
      // where it was. If the type has none, one is built from the handler's current content
      // setting and stored in the type.
      if (pWspType.isStoreWspMetaOutside()) {
        if (pWspType.getContentRootSrcSystem() == null) {
          pWspType.setContentRootSrcSystem(buildRootContentSrcSystem());
          fNeedSaveWspType = true;
        }
        File vRoot = new File(fDomain.fPrivateData, fCode);
        String vRootPath = vRoot.getCanonicalPath();
        // The handler's own content path then becomes privData/code, and the metadata node moves
        // there. This is done only once, when the path is not already that folder.
        if (!vRootPath.equals(fPathContent)) {
          backupAndSetRootContentSrcSystem(null);
          // backupAndSetRootContentSrcSystem set SYSTEM; this switches the handler back to fs on
          // the private folder, keeping only the backup and the list-save flag.
          fTypeContent = SOURCETYPE_FS;
          fPathContent = vRootPath;
          fDefaultContentRootSrc = FsBasicFactory.newNodeFromPath(fPathContent);
          try {
            // Removes the old metadata file from the content. A failure is ignored, and the new
            // metadata node is used from then on.
            fWspTypeSrc.removeSrc();
          } catch (Exception e) {
          }
          fWspTypeSrc = fDefaultContentRootSrc.findNodeChild(fDomain.fRepos.fNameFileWspMeta);
          fNeedSaveWspType = true;
        }
      } else if (pWspType.getContentRootSrcSystem() != null
          && (fTypeContent != SOURCETYPE_SYSTEM || isSrcSystemsEquals(fSystemSourceContent, pWspType.getContentRootSrcSystem()))) {
        // The type's source system is taken when the handler is not already on a system source, or
        // when both systems publish the same definition.
        backupAndSetRootContentSrcSystem(pWspType.getContentRootSrcSystem());
        fDefaultContentRootSrc = fSystemSourceContent.getStartSrcNode();
        fWspTypeSrc = SrcFeaturePaths.findNodeByPath(fDefaultContentRootSrc, fDomain.fRepos.fNameFileWspMeta, false);
      }
    }

    protected void backupAndSetRootContentSrcSystem(ISrcSystem pNewRootContent) throws Exception {
      // The current content location is backed up as initial content only the first time, so later
      // switches keep the original.
      if (fInitialContentSrcSystem == null) fInitialContentSrcSystem = buildRootContentSrcSystem();
      fTypeContent = SOURCETYPE_SYSTEM;
      fSystemSourceContent = pNewRootContent;
      fNeedSaveWspList = true;
    }

    protected ISrcSystem buildRootContentSrcSystem() throws Exception {
      // fs and rel give a basic file system rooted at the content folder, and system returns the
      // existing source system. Any other value, including null, throws.
      if (fTypeContent == SOURCETYPE_FS) {
        FsBasicSystem vSystem = new FsBasicSystem(this);
        vSystem.initRoot(fPathContent);
        return vSystem;
      }
      if (fTypeContent == SOURCETYPE_REL) {
        FsBasicSystem vSystem = new FsBasicSystem(this);
        String vPath = SrcFeatureAlternateUrl.getFilePath(SrcFeaturePaths.findNodeByPath(fDomain.fFolderWspContents, fPathContent, false));
        vSystem.initRoot(vPath);
        return vSystem;
      }
      if (fTypeContent == SOURCETYPE_SYSTEM) return fSystemSourceContent;
      throw new Exception();
    }

    protected boolean isSrcSystemsEquals(ISrcSystem pSystem1, ISrcSystem pSystem2) throws Exception {
      // Two systems are equal when they are the same object, or when they have the same class and
      // publish the same XML text.
      if (pSystem1 == pSystem2) return true;
      if (pSystem1.getClass() == pSystem2.getClass()) {
        StringBuilder vBuf1 = new StringBuilder(256);
        IXmlWriter vXmlWriter1 = new XmlWriterAppendable(vBuf1);
        pSystem1.publishDefinition(vXmlWriter1);
        StringBuilder vBuf2 = new StringBuilder(256);
        IXmlWriter vXmlWriter2 = new XmlWriterAppendable(vBuf2);
        pSystem2.publishDefinition(vXmlWriter2);
        return vBuf1.toString().equals(vBuf2.toString());
      }
      return false;
    }

    protected void xSaveWspType(WspType pWspType) throws Exception {
      OutputStream vStream = fWspTypeSrc.newOutputStream(false);
      Writer vWriter = new OutputStreamWriter(vStream, "UTF-8");
      try {
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
        vXmlWriter.writeHeaderXml("UTF-8");
        pWspType.writeXml(vXmlWriter);
      } finally {
        vWriter.close();
      }
      // The flag is cleared only after a successful write. The transform cache is then purged so
      // nothing cached under the previous type is reused. A purge failure is logged but does not
      // undo the save.
      fNeedSaveWspType = false;
      try {
        removeCache();
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec à la purge du cache de l'atelier");
      }
    }

    protected synchronized void xUpdateListUsers(InputStream pStream) throws Exception {
      int vCurrentStatus = fStatusWsp;
      // The status is set to LOADING while the list is parsed, so getWsp callers wait, and it is
      // restored in finally.
      fStatusWsp = STATUS_LOADING;
      notifyAll();
      HActorMgrInMem vOldActorMgr = fActorMgr;
      try {
        // fActorMgr is cleared first, so only an access element in the stream creates a new
        // manager. Users listed without one are ignored, and the workspace ends up without access
        // control.
        fActorMgr = null;
        XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        WspListDefContentHandler vContentHandler = new WspListDefContentHandler(fDomain, vReader);
        // Presetting the current handler makes access and user elements apply to this handler
        // without a wsp element.
        vContentHandler.fCurrentWspHandler = this;
        try {
          vReader.setContentHandler(vContentHandler);
          vReader.parse(new InputSource(pStream));
        } finally {
          HPoolXmlReader.hGet().hFreeXmlReader(vReader);
        }
        fWsp.fActorMgr = fActorMgr;
      } catch (Exception e) {
        // On failure the previous manager is restored, and the error is rethrown with a message.
        fActorMgr = vOldActorMgr;
        throw (Exception) LogMgr.addMessage(e, "Echec au parsing de la liste des users de cet atelier.");
      } finally {
        fStatusWsp = vCurrentStatus;
        notifyAll();
      }
    }

    protected synchronized WspMigrator xStartMigration(WspTypeUpdater pUpdater) {
      // Returns null while loading, and the running migrator when a migration has already started.
      // Otherwise the migrator runs on a new thread.
      if (fStatusWsp == STATUS_LOADING) return null;
      if (fStatusWsp == STATUS_MIGRATING) return fMigrator;
      fMigrator = new WspMigrator(this, pUpdater);// Doit obligatoirement être fait avant notifyAll
      fStatusWsp = STATUS_MIGRATING;
      notifyAll();
      new Thread(fMigrator).start();
      return fMigrator;
    }

    protected synchronized void xMigrationFailed() {
      // A failed migration returns the handler to OK, and waiting threads are woken.
      fStatusWsp = STATUS_OK;
      notifyAll();
    }

    public ISrcNode getFolderGeneration() {
      return fFolderGeneration;
    }
  }

  /**
   * A handler whose workspace sits on a master tree shared by all wsp of the same type.
   */
  public static class WspHandlerSlave extends WspHandler {
    protected WspHandler fWspMaster = null;

    public WspHandlerSlave(DomainFs2 pDomain, String pCode) {
      super(pDomain, pCode);
    }

    protected void xCreateWsp() {
      // Builds a slave workspace instead of a standalone one. The rest matches the base class.
      fWsp = new HWspSlave(fDomain.fRepos, fCode);
      fWsp.fCheckUpdateItems = fDomain.fRepos.fCheckUpdateItems;
      fWsp.fActorMgr = fActorMgr;
    }

    protected void xActivateWsp() {
      try {
        // A handler with its own resource map always gets a new master; see xGetWspMaster(WspType,
        // Map).
        fWspMaster = fDomain.fRepos.xGetWspMaster(fWspType, fUpdtMgrMapRes);
        switch (fWspMaster.getStatus()) {
          // While the master downloads, the slave waits on the same installers. getStatus polls
          // them and activates the slave once they finish.
          case STATUS_DOWNLOADING_RES:
            if (fListDownloads == null) fListDownloads = new ArrayList();
            fListDownloads.addAll(fWspMaster.getListDownloads());
            fStatusWsp = STATUS_DOWNLOADING_RES;
            notifyAll();
            break;
          case STATUS_FAILED:
            // The master's load failure is rethrown and recorded as the slave's own failure in the
            // catch below.
            throw fWspMaster.fExceptionOnLoad;
          case STATUS_OK:
            int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
            List vListSpaceDefs = new ArrayList();
            xLoadSystemSpaces(fWspType, vListSpaceDefs);
            // As in the base class, the slave is set up only when its own system spaces queued no
            // new download.
            if (vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)) {
              xOverideWspTypeOnWspHandler(fWspType);
              ((HWspSlave) fWsp).wInitSlave((HWspMaster) fWspMaster.getWsp(), getContentRoot(), fFolderGeneration, new File(fDomain.fTransfCache, fCode), new File(fDomain.fPrivateData, fCode),
                  vListSpaceDefs);
              if (fNeedSaveWspType) xSaveWspType(fWspType);
              if (fNeedSaveWspList) {
                fDomain.xSaveWspList();
                fNeedSaveWspList = false;
              }
              fStatusWsp = STATUS_OK;
              notifyAll();
            }
        }
      } catch (Throwable e) {
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        LogMgr.publishException(e, "Echec au chargement de l'atelier '" + fCode + "' (après tentative de téléchargement de ressources distantes).");
      }
    }

  }

  /**
   * A hidden handler whose code starts with '~'. It holds the type-wide tree that slaves share and
   * has no content, metadata file or access list of its own.
   */
  public static class WspHandlerMaster extends WspHandler {

    protected List fListWspSlaves = new ArrayList();

    public WspHandlerMaster(DomainFs2 pDomain, String pCode, WspType pWspType) {
      super(pDomain, pCode);
      // The type is fixed at construction. xLoadWspType below returns it, so the master never
      // reads a metadata file.
      this.fWspType = pWspType;
    }

    protected void xCreateWsp() {
      fWsp = new HWspMaster(fDomain.fRepos, fCode);
      // Item update checks are always off for masters, whatever the repository setting.
      fWsp.fCheckUpdateItems = false;
      fWsp.fActorMgr = fActorMgr;
    }

    protected void xActivateWsp() {
      try {
        int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
        List vListSpaceDefs = new ArrayList();
        xLoadSystemSpaces(fWspType, vListSpaceDefs);
        // A master is initialized only when no download was queued; then it is set up with the
        // storage-sheet root, its spaces and the overlays.
        if (vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)) {
          ((HWspMaster) fWsp).wInitMaster(fDomain.fRepos.fFolderSsOfSs, vListSpaceDefs, xFillOverlaysSs(fWspType, new ArrayList()));
          fStatusWsp = STATUS_OK;
          notifyAll();
        }
      } catch (Throwable e) {
        fExceptionOnLoad = e;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        fDomain.fRepos.xRemoveWsp(fWsp);
        LogMgr.publishException(e, "Echec au chargement de l'atelier '" + fCode + "' (après tentative de téléchargement de ressources distantes).");
      }
    }

    /**
     * Masters have no metadata file, so the type is never saved.
     */
    protected void xSaveWspType(WspType pWspType) throws Exception {
    }

    protected WspType xLoadWspType(ISrcContent pSource) throws Exception {
      return fWspType;
    }

    /**
     * Auto-update is never applied to a master; it keeps the type it was built with.
     */
    protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception, IOException {
      return pWspType;
    }

    protected void xUpdateListUsers(InputStream pStream) throws Exception {
      throw LogMgr.newException("bug : call xUpdateListUsers() on WspMaster.");
    }

    /**
     * Masters have no content or generations source to resolve.
     */
    protected void initWspHandler() throws Exception {
    }
  }

  /**
   * Builds handlers from wsplist.xml. Every element after a wsp element applies to the last
   * handler created.
   */
  public static class WspListDefContentHandler extends DefaultHandler {
    protected DomainFs2 fDomain;

    protected XMLReader fXmlReader;

    /**
     * While a content, initialContent or system generations element is open, this loader receives
     * the child SAX events; endElement collects the source system it built.
     */
    protected ISrcSystemLoader fCurrentsystemLoader = null;

    protected WspHandler fCurrentWspHandler = null;

    public WspListDefContentHandler(DomainFs2 pDomain, XMLReader pXmlReader) {
      fDomain = pDomain;
      fXmlReader = pXmlReader;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
      if (pName == "wsp") {
        // The handler kind follows the shared-type setting, as in hCreateWsp.
        if (fDomain.fRepos.fSharedWspType) fCurrentWspHandler = new WspHandlerSlave(fDomain, pAttributes.getValue("code"));
        else fCurrentWspHandler = new WspHandler(fDomain, pAttributes.getValue("code"));
        // The new handler is added under the list lock, so readers never see a half-built list.
        synchronized (fDomain.fListWsp) {
          fDomain.fListWsp.add(fCurrentWspHandler);
        }
      } else if (pName == "content") {
        fCurrentWspHandler.fTypeContent = xGetTypeSource(pAttributes);
        if (fCurrentWspHandler.fTypeContent == SOURCETYPE_SYSTEM) {
          fCurrentsystemLoader = SrcSystemFactory.getGenericSourceSystemLoader(fCurrentWspHandler, null);
          fCurrentsystemLoader.initSaxHandlerForChildren(fXmlReader);
        } else {
          fCurrentWspHandler.fPathContent = pAttributes.getValue("path");
        }
      } else if (pName == "initialContent") {
        fCurrentsystemLoader = SrcSystemFactory.getGenericSourceSystemLoader(fCurrentWspHandler, null);
        fCurrentsystemLoader.initSaxHandlerForChildren(fXmlReader);
      } else if (pName == "generations") {
        fCurrentWspHandler.fTypeGenerations = xGetTypeSource(pAttributes);
        if (fCurrentWspHandler.fTypeGenerations == SOURCETYPE_SYSTEM) {
          fCurrentsystemLoader = SrcSystemFactory.getGenericSourceSystemLoader(fCurrentWspHandler, null);
          fCurrentsystemLoader.initSaxHandlerForChildren(fXmlReader);
        } else {
          fCurrentWspHandler.fPathGeneration = pAttributes.getValue("path");
        }
      } else if (pName == "updatemanager") {
        fCurrentWspHandler.fUpdtMgrPath = pAttributes.getValue("path");
      } else if (pName == "keyRes") {
        if (fCurrentWspHandler.fUpdtMgrMapRes == null) fCurrentWspHandler.fUpdtMgrMapRes = new HashMap();
        fCurrentWspHandler.fUpdtMgrMapRes.put(pAttributes.getValue("key"), new File(pAttributes.getValue("path")));
      } else if (pName == "access") {
        // The access element creates a manager with exactly five roles. Rights named in user
        // elements must be among them.
        HActorMgrInMem vActorMgr = new HActorMgrInMem();
        vActorMgr.wAddRole("Read");
        vActorMgr.wAddRole("Write");
        vActorMgr.wAddRole(WspHandler.RIGHT_UPDATE_WSP_TYPE);
        vActorMgr.wAddRole(WspHandler.RIGHT_ADMIN_USERS);
        vActorMgr.wAddRole(WspHandler.RIGHT_ADMIN_WSP);
        fCurrentWspHandler.fActorMgr = vActorMgr;
      } else if (pName == "noaccess") {
        // noaccess removes access control, so checkRight grants every right.
        fCurrentWspHandler.fActorMgr = null;
      } else if (pName == "user") {
        // A user element with no active access element is ignored.
        if (fCurrentWspHandler.fActorMgr == null) return;
        String vUser = pAttributes.getValue("account");
        String vRights = pAttributes.getValue("rights");
        if (vUser != null) {
          HActorMgrInMem vActorMgr = fCurrentWspHandler.fActorMgr;
          if (vRights == null || vRights.length() == 0) {
            // Sans droits explicites, l'utilisateur reçoit tous les droits.
            vActorMgr.wAddActor(vUser, WspHandler.RIGHT_ADMIN_USERS);
            vActorMgr.wAddActor(vUser, WspHandler.RIGHT_ADMIN_WSP);
            vActorMgr.wAddActor(vUser, "Read");
            vActorMgr.wAddActor(vUser, WspHandler.RIGHT_UPDATE_WSP_TYPE);
            vActorMgr.wAddActor(vUser, "Write");
          } else {
            // Rights are split on spaces; "Read Write" gives two roles. A name that is not a known
            // role is logged and skipped.
            StringTokenizer vSt = new StringTokenizer(vRights, " ");
            while (vSt.hasMoreTokens()) {
              String vRole = vSt.nextToken();
              if (vActorMgr.hGetRoles().contains(vRole)) fCurrentWspHandler.fActorMgr.wAddActor(vUser, vRole);
              else LogMgr.publishException("Le droit '" + vRole + "' défini pour l'utilisateur '" + vUser + "' dans l'atelier '" + fCurrentWspHandler.fCode + "' est inconnu.");
            }
          }
        }
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
      if (pName == "content") {
        // The source system is collected only when the element opened as a system source. For fs
        // and rel the path has already been stored.
        if (fCurrentWspHandler.fTypeContent == SOURCETYPE_SYSTEM) fCurrentWspHandler.fSystemSourceContent = fCurrentsystemLoader.getSrcSystem();
      } else if (pName == "generations") {
        if (fCurrentWspHandler.fTypeGenerations == SOURCETYPE_SYSTEM) fCurrentWspHandler.fSystemSourceGeneration = fCurrentsystemLoader.getSrcSystem();
      } else if (pName == "initialContent") {
        fCurrentWspHandler.fInitialContentSrcSystem = fCurrentsystemLoader.getSrcSystem();
      }
    }

    private String xGetTypeSource(Attributes pAttributes) {
      // Returns the constant instances so that the identity comparisons elsewhere hold. A missing
      // or unknown type means fs.
      String vType = pAttributes.getValue("type");
      if (vType == null) return SOURCETYPE_FS;
      if (vType.equals(SOURCETYPE_FS)) return SOURCETYPE_FS;
      if (vType.equals(SOURCETYPE_REL)) return SOURCETYPE_REL;
      if (vType.equals(SOURCETYPE_SYSTEM)) return SOURCETYPE_SYSTEM;
      return SOURCETYPE_FS;
    }
  }

  /**
   * Parses a workspace type. fWspType is the type being filled, and fStackWspType holds the
   * parents while a wspOption is open.
   */
  public static class WspTypeContentHandler extends DefaultHandler {
    protected XMLReader fXmlReader = null;

    protected IUpdtProvider fUpdtProvider = null;

    protected WspType fWspType = null;

    /**
     * Parent types saved at each wspOption start and restored at its end, so options can nest.
     */
    protected List fStackWspType = null;

    protected WspType.SystemSpace fCurrentSystemSpace = null;

    protected IUpdtContentHanlder fContentHandler = null;

    /**
     * In-scope namespace declarations as a flat list of prefix and uri pairs. Captured fragments
     * declare them again so they stay valid on their own.
     */
    protected List fListPrefixesNs = null;

    protected XSsOverlay fSsOverlay = null;

    /**
     * Captures the raw XML of config, ssOverlay and system-space source bodies. It is made once
     * and reset after each capture.
     */
    protected SaxHandlerToXmlAndSub fSerilizerXml = null;

    /**
     * Capable de sérialiser en XML. Réalise aussi la transmission vers un sub contentHandler.
     */
    public static class SaxHandlerToXmlAndSub extends HExtraitSaxHandlerToXml {
      protected ContentHandler fSubHandler = null;

      protected List<String> fListPrefixesNs = null;

      public SaxHandlerToXmlAndSub() {
        hSetStringBuilder(new StringBuilder(256));
      }

      /**
       * Each event goes to the sub handler first, then into the captured text.
       */
      public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
        if (fSubHandler != null) fSubHandler.characters(pChar, pStart, pLength);
        super.characters(pChar, pStart, pLength);
      }

      public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
        if (fSubHandler != null) fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
        super.endElement(pNamespaceURI, pLocalName, pQName);
        // When the outermost captured element closes, the prefixes opened on it are closed again.
        if (fDepthTag == 0 && fListPrefixesNs != null) {
          for (int i = 0; i < fListPrefixesNs.size(); i += 2)
            endPrefixMapping(fListPrefixesNs.get(i));
        }
      }

      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
        if (fSubHandler != null) fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
        // The in-scope prefixes are declared again on the outermost captured element, so the
        // fragment can be read apart from the document.
        if (fDepthTag == 0 && fListPrefixesNs != null) {
          for (int i = 0; i < fListPrefixesNs.size(); i += 2)
            startPrefixMapping(fListPrefixesNs.get(i), fListPrefixesNs.get(i + 1));
        }
        super.startElement(pUri, pLocalName, pQName, pAttributes);
      }

      public void initNs(List<String> pListPrefixesNs) throws SAXException {
        fListPrefixesNs = pListPrefixesNs;
      }

      public void reset() {
        // Clears the sub handler and the text, ready for the next capture.
        fSubHandler = null;
        fStringBuilder.setLength(0);
      }
    }

    public WspTypeContentHandler(XMLReader pXmlReader, IUpdtProvider pUpdtProvider) {
      fXmlReader = pXmlReader;
      fUpdtProvider = pUpdtProvider;
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // End events are matched on the local name and compared by identity, like the start events.
      if (pLocalName == "systemSpace") fCurrentSystemSpace = null;
      else if (fSsOverlay != null && pLocalName == "ssOverlay") {
        fSsOverlay.fContentOverlay = fSerilizerXml.hGetStringBuilder().toString();
        fSerilizerXml.reset();
        // An overlay without a storage-sheet uri or content is logged as a warning and dropped.
        if (fSsOverlay.fSsUri == null || fSsOverlay.fSsUri.length() <= 0 || fSsOverlay.fContentOverlay == null || fSsOverlay.fContentOverlay.length() <= 0) LogMgr
            .publishMessage(new LogMsg("La surcharge dans le wspType de la feuille de stockage %s est mal définie.", ILogMsg.LogType.Warning, new String[] { fSsOverlay.fSsUri }));
        else {
          if (fWspType.fOverlaysSs == null) fWspType.fOverlaysSs = new ArrayList<XSsOverlay>();
          fWspType.fOverlaysSs.add(fSsOverlay);
        }
      } else if (pLocalName == "wspOption") {
        if (fStackWspType != null && fStackWspType.size() > 0) {
          // The finished option is attached to its parent, which becomes the current type again.
          // Without a saved parent the option stays current.
          WspType vParent = (WspType) fStackWspType.remove(fStackWspType.size() - 1);
          if (vParent.fOptions == null) vParent.fOptions = new ArrayList();
          vParent.fOptions.add(fWspType);
          fWspType = vParent;
        }
      } else if (pLocalName == "config") {
        fWspType.fConfig = fSerilizerXml.hGetStringBuilder().toString();
        fSerilizerXml.reset();
      } else if (pLocalName == "source" && fCurrentSystemSpace != null) {
        // The captured source XML is kept, so SystemSpace.writeXml can write it back as it was
        // read.
        fCurrentSystemSpace.fSourceXmlDef = fSerilizerXml.hGetStringBuilder().substring(0);
        fSerilizerXml.reset();
      }
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      if (pLocalName == "wspType") {
        // Only the first wspType element creates the type; a later one fills the same object.
        if (fWspType == null) fWspType = new WspType(fUpdtProvider);
        fWspType.fUri = pAttributes.getValue("uri");
        fWspType.fDefaultCode = pAttributes.getValue("defaultCode");
        fWspType.fTitle = pAttributes.getValue("title");
        fWspType.fDescription = pAttributes.getValue("description");
      } else if (pLocalName == "wspUpdate") {
        String vVal = pAttributes.getValue("currentVersion");
        if (vVal != null && vVal.length() > 0) fWspType.fWspCurrentVersion = new UpdtVersion(vVal);
        vVal = pAttributes.getValue("localAutoUpdate");
        if (vVal != null && vVal.length() > 0) fWspType.fLocalAutoUpdate = vVal;
      } else if (pLocalName == "contentRoot") {
        String vStoreWspMetaOutside = pAttributes.getValue("storeWspMetaOutside");
        if (vStoreWspMetaOutside != null) {
          fWspType.setStoreWspMetaOutside(Boolean.parseBoolean(vStoreWspMetaOutside));
        }
      } else if (pLocalName == "systemSpace") {
        fCurrentSystemSpace = new WspType.SystemSpace();
        fWspType.fSystemSpaces.add(fCurrentSystemSpace);
        fCurrentSystemSpace.fSpace = pAttributes.getValue("space");
        fCurrentSystemSpace.fCurrentVersion = pAttributes.getValue("currentVersion");

        String vVal = pAttributes.getValue("strictReload");
        // Defaults: strictReload, checkUpdates, optional and overwrite are true only when the
        // value is "true". autoDownload and readOnly are true unless the value is "false".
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
        vVal = pAttributes.getValue("overwrite");
        fCurrentSystemSpace.fOverwrite = vVal != null && vVal.equalsIgnoreCase("true");
      } else if (pLocalName == "ssOverlay") {
        fSsOverlay = new XSsOverlay();
        fSsOverlay.fSsUri = pAttributes.getValue("ssUri");
        if (fSerilizerXml == null) fSerilizerXml = new SaxHandlerToXmlAndSub();
        // The overlay's own start element is not replayed into the serializer, so only its body is
        // captured.
        fSerilizerXml.hSetXmlReader(fXmlReader, false);
        fSerilizerXml.initNs(fListPrefixesNs);
      } else if (pLocalName == "config") {
        if (fSerilizerXml == null) fSerilizerXml = new SaxHandlerToXmlAndSub();
        fSerilizerXml.hSetXmlReader(fXmlReader, true);
        fSerilizerXml.initNs(fListPrefixesNs);
        // For config, the start element is replayed, so the captured text includes the config
        // element itself.
        fSerilizerXml.startElement(pUri, pLocalName, pQName, pAttributes);
      } else if (pLocalName == "editionSheet") {
        WspType.EditionSheet vEditionSheet = new WspType.EditionSheet();
        fWspType.fEditionSheets.add(vEditionSheet);
        vEditionSheet.fPack = pAttributes.getValue("pack");
        vEditionSheet.fXpi = pAttributes.getValue("xpi");
        vEditionSheet.fVersion = pAttributes.getValue("version");
      } else if (pLocalName == "wspOption") {
        if (fWspType != null) {
          if (fStackWspType == null) fStackWspType = new ArrayList();
          fStackWspType.add(fWspType);
        }
        // The option records the current type as its parent, which the push above also saved.
        fWspType = new WspOption(fWspType, fUpdtProvider);
        fWspType.fUri = pAttributes.getValue("uri");
        fWspType.fTitle = pAttributes.getValue("title");
        fWspType.fDescription = pAttributes.getValue("description");
      } else if (pLocalName == "res") {
        // The key goes to the open system space, or to the type when no space is open.
        if (fCurrentSystemSpace != null) fCurrentSystemSpace.fUpdateKey = pAttributes.getValue("key");
        else fWspType.fWspUpdateKey = pAttributes.getValue("key");
        // A single content handler is made from the provider of the type current at the first res
        // element, and it is reused for later ones.
        if (fContentHandler == null) fContentHandler = fWspType.fUpdtProvider.createContentHandler();
        fContentHandler.parseResourceDefinition(fXmlReader, this, pUri, pLocalName, pQName, pAttributes);
      } else if (pLocalName == "source") {
        if (!sAllowDynamicExternalSource) {
          throw new SAXException("<source> tag in the .wspmeta is not allowed in this sercurized server.");
        }
        try {
          ISrcSystemLoader vDocSrvLoader = SrcSystemFactory.getInstanceLoader(pAttributes.getValue("type"));
          vDocSrvLoader.setOwner(fWspType);
          // A source outside any system space becomes the type's content root. Inside a space, its
          // events go through the serializer to the loader, so the XML is captured as well.
          if (fCurrentSystemSpace == null) {
            vDocSrvLoader.initSaxHandlerForElement(fXmlReader, pUri, pLocalName, pQName, pAttributes);
            fWspType.setContentRootSrcSystem(vDocSrvLoader.getSrcSystem());
          } else {
            vDocSrvLoader.initSaxHandlerForRoot(fXmlReader);
            if (fSerilizerXml == null) fSerilizerXml = new SaxHandlerToXmlAndSub();
            fSerilizerXml.fSubHandler = vDocSrvLoader;
            fSerilizerXml.hSetXmlReader(fXmlReader, true);
            fSerilizerXml.initNs(fListPrefixesNs);
            fSerilizerXml.startElement(pUri, pLocalName, pQName, pAttributes);
            fCurrentSystemSpace.fSourceSystem = vDocSrvLoader.getSrcSystem();
          }
        } catch (Exception e) {
          // An error here is logged and parsing goes on, so the type loads without that source.
          LogMgr.publishException(e, "Echec à l'initialisation de l'espace système:" + fCurrentSystemSpace);
        }
      }
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
      if (fListPrefixesNs == null) return;
      // Removes the latest pair for the prefix, searching from the end.
      for (int i = fListPrefixesNs.size() - 2; i >= 0; i -= 2)
        if (fListPrefixesNs.get(i) == pPrefix) {
          fListPrefixesNs.remove(i);
          fListPrefixesNs.remove(i);
          return;
        }
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      if (fListPrefixesNs == null) fListPrefixesNs = new ArrayList();
      // A prefix already in the list is not added again, so the first uri bound to it is kept.
      for (int i = fListPrefixesNs.size() - 2; i >= 0; i -= 2)
        if (fListPrefixesNs.get(i) == pPrefix) return;
      fListPrefixesNs.add(pPrefix);
      fListPrefixesNs.add(pUri);
    }

  }

  public static class WspType implements IUpdtProviderHandler {
    public static class SystemSpace {
      public String fSpace = null;

      public String fUpdateKey = null;

      public ISrcSystem fSourceSystem = null;

      public String fSourceXmlDef = null;

      public String fCurrentVersion = null;

      public String fLocalAutoUpdate = null;

      public boolean fStrictReload = false;

      public boolean fAutoDownload = true;

      public boolean fReadOnly = true;

      public boolean fCheckUpdates = false;

      public boolean fOptional = false;

      public boolean fOverwrite = false;

      public ArrayList fWspOptions = new ArrayList();

      /**
       * Attributes are written only when they differ from the parser's defaults, so a space that
       * is read and then written looks the same.
       */
      protected void writeXml(IXmlWriter pWriter, IUpdtProvider pProvider) throws Exception {
        pWriter.writeStartTag("systemSpace");
        pWriter.writeAttribute("space", fSpace);
        if (fCurrentVersion != null) pWriter.writeAttribute("currentVersion", fCurrentVersion);
        if (fStrictReload) pWriter.writeAttribute("strictReload", "true");
        if (!fAutoDownload) pWriter.writeAttribute("autoDownload", "false");
        if (fLocalAutoUpdate != null) pWriter.writeAttribute("localAutoUpdate", fLocalAutoUpdate);
        if (!fReadOnly) pWriter.writeAttribute("readOnly", "false");
        if (fCheckUpdates) pWriter.writeAttribute("checkUpdates", "true");
        if (fOptional) pWriter.writeAttribute("optional", "true");
        if (fOverwrite) pWriter.writeAttribute("overwrite", "true");
        pWriter.writeEndOpenTag();
        // Captured source XML wins. Otherwise the provider writes its description of the update
        // key.
        if (fSourceXmlDef != null) pWriter.writeXmlFragment(fSourceXmlDef);
        else {
          // The provider writes through the older writer interface; its output is copied as a fragment.
          StringWriter vProviderXml = new StringWriter();
          pProvider.writeXml(fUpdateKey, new HXmlWriterIO(vProviderXml));
          pWriter.writeXmlFragment(vProviderXml.toString());
        }
        pWriter.writeCloseTag("systemSpace");
      }
    }

    public static class EditionSheet {
      public String fPack = null;

      public String fXpi = null;

      public String fVersion = null;

      protected void writeXml(IXmlWriter pWriter) throws Exception {
        pWriter.writeStartTag("editionSheet");
        pWriter.writeAttribute("pack", fPack);
        pWriter.writeAttribute("xpi", fXpi);
        if (fVersion != null) pWriter.writeAttribute("version", fVersion);
        pWriter.writeEndEmptyTag();
      }
    }

    public IUpdtProvider fUpdtProvider = null;

    public String fDefaultCode = null;

    public String fUri = null;

    public String fTitle = null;

    public String fDescription = null;

    public String fWspUpdateKey = null;

    /**
     * Undefined until a wspUpdate element gives a currentVersion.
     */
    public UpdtVersion fWspCurrentVersion = UpdtVersion.UNDEFINED_VERSION;

    public String fConfig = null;

    public String fLocalAutoUpdate = null;

    /**
     * System spaces in document order. xLoadSystemSpaces keeps that order when it builds space
     * definitions.
     */
    public List fSystemSpaces = new ArrayList();

    public List fEditionSheets = new ArrayList();

    /**
     * Null until the first valid overlay is parsed.
     */
    public List<XSsOverlay> fOverlaysSs = null;

    /**
     * Null means no options, which isSameMaster treats differently from an empty list.
     */
    public List fOptions = null;

    /** Source du repository si elle est explicitement définie dans le wspType */
    protected ISrcSystem fContentRootSrcSystem = null;

    protected boolean fStoreWspMetaOutside = false;

    public WspType(IUpdtProvider pUpdtProvider) {
      fUpdtProvider = pUpdtProvider;
    }

    /**
     * Ecrit le type d'atelier sur un IHXmlWriter : le fragment de writeXml(IXmlWriter).
     */
    public void writeXml(IHXmlWriter pWriter) throws Exception {
      StringBuilder vBuf = new StringBuilder();
      writeXml(new XmlWriterAppendable(vBuf));
      pWriter.hWriteXmlFragment(vBuf);
    }

    public void writeXml(IXmlWriter pWriter) throws Exception {
      // Child order: config, wspUpdate, contentRoot, system spaces, overlays, options (written
      // recursively) and edition sheets.
      pWriter.writeStartTag(getTagRoot());
      if (fDefaultCode != null) pWriter.writeAttribute("defaultCode", fDefaultCode);
      pWriter.writeAttribute("title", fTitle);
      pWriter.writeAttribute("description", fDescription);
      if (fUri != null) pWriter.writeAttribute("uri", fUri);
      pWriter.writeEndOpenTag();

      if (fConfig != null) pWriter.writeXmlFragment(fConfig);

      if (fWspUpdateKey != null) {
        pWriter.writeStartTag("wspUpdate");
        if (fWspCurrentVersion != null) pWriter.writeAttribute("currentVersion", fWspCurrentVersion.toString());
        if (fLocalAutoUpdate != null) pWriter.writeAttribute("localAutoUpdate", fLocalAutoUpdate);
        pWriter.writeEndOpenTag();
        StringWriter vProviderXml = new StringWriter();
        fUpdtProvider.writeXml(fWspUpdateKey, new HXmlWriterIO(vProviderXml));
        pWriter.writeXmlFragment(vProviderXml.toString());
        pWriter.writeCloseTag("wspUpdate");
      }

      writeXmlContentRoot(pWriter);

      for (int i = 0; i < fSystemSpaces.size(); i++) {
        SystemSpace vSystSp = (SystemSpace) fSystemSpaces.get(i);
        vSystSp.writeXml(pWriter, fUpdtProvider);
      }

      if (fOverlaysSs != null) {
        for (int i = 0; i < fOverlaysSs.size(); i++) {
          XSsOverlay vSsOverlay = fOverlaysSs.get(i);
          pWriter.writeStartTag("ssOverlay");
          pWriter.writeAttribute("ssUri", vSsOverlay.fSsUri);
          pWriter.writeEndOpenTag();
          pWriter.writeXmlFragment(vSsOverlay.fContentOverlay);
          pWriter.writeCloseTag("ssOverlay");
        }
      }

      if (fOptions != null) {
        for (int i = 0; i < fOptions.size(); i++) {
          WspType vWspOpt = (WspType) fOptions.get(i);
          vWspOpt.writeXml(pWriter);
        }
      }

      for (int i = 0; i < fEditionSheets.size(); i++) {
        EditionSheet vEdSheet = (EditionSheet) fEditionSheets.get(i);
        vEdSheet.writeXml(pWriter);
      }

      pWriter.writeCloseTag(getTagRoot());
    }

    public void writeXmlContentRoot(IXmlWriter pWriter) throws Exception {
      // Nothing is written when the type neither names a content source nor stores its metadata
      // outside.
      if (fContentRootSrcSystem == null && !fStoreWspMetaOutside) return;
      pWriter.writeStartTag("contentRoot");
      if (fStoreWspMetaOutside) {
        pWriter.writeAttribute("storeWspMetaOutside", "true");
      }
      if (fContentRootSrcSystem != null) {
        pWriter.writeEndOpenTag();
        fContentRootSrcSystem.publishDefinition(pWriter);
        pWriter.writeCloseTag("contentRoot");
      } else {
        pWriter.writeEndEmptyTag();
      }
    }

    public boolean isSameMaster(WspType pOther) {
      // Types with a uri must have equal uris. Without a uri the update keys must match as well,
      // and the versions must always be equal.
      if (!java.util.Objects.equals(fUri, pOther.fUri)) return false;
      if (fUri == null && !java.util.Objects.equals(fWspUpdateKey, pOther.fWspUpdateKey)) return false;
      if (!fWspCurrentVersion.equals(pOther.fWspCurrentVersion)) return false;
      if (fOptions == null && pOther.fOptions == null) return true;
      if (fOptions == null || pOther.fOptions == null) return false;
      if (fOptions.size() != pOther.fOptions.size()) return false;
      // Options must match as a set, in any order: the lists have the same size, and each option
      // here has an equal one in the other list.
      for (int i = 0, l = fOptions.size(); i < l; i++) {
        WspOption vOpt = (WspOption) fOptions.get(i);
        boolean vFound = false;
        for (int j = 0; j < l; j++) {
          WspOption vOtherOpt = (WspOption) pOther.fOptions.get(j);
          if (vOpt.equals(vOtherOpt)) {
            vFound = true;
            break;
          }
        }
        if (!vFound) return false;
      }
      return true;
    }

    public IUpdtProvider getUpdtProvider() {
      return fUpdtProvider;
    }

    protected String getTagRoot() {
      return "wspType";
    }

    public WspType getWspTypeParent() {
      return null;
    }

    public WspType getWspTypeRoot() {
      return this;
    }

    public boolean isStoreWspMetaOutside() {
      return fStoreWspMetaOutside;
    }

    public void setStoreWspMetaOutside(boolean pStoreWspMetaOutside) {
      fStoreWspMetaOutside = pStoreWspMetaOutside;
    }

    public ISrcSystem getContentRootSrcSystem() {
      return fContentRootSrcSystem;
    }

    public void setContentRootSrcSystem(ISrcSystem pContentRootSource) {
      fContentRootSrcSystem = pContentRootSource;
    }
  }

  /**
   * A type nested in another. Content-root settings are delegated to the top type, so setting them
   * on any option changes the root.
   */
  public static class WspOption extends WspType {
    protected WspType fParent = null;

    public WspOption(WspType pParent, IUpdtProvider pUpdtProvider) {
      super(pUpdtProvider);
      fParent = pParent;
    }

    protected String getTagRoot() {
      return "wspOption";
    }

    public WspType getWspTypeParent() {
      return fParent;
    }

    public WspType getWspTypeRoot() {
      if (fParent != null) {
        return fParent.getWspTypeRoot();
      } else {
        return this;
      }
    }

    @Override
    public boolean isStoreWspMetaOutside() {
      // Walks up parents to the top type. For example, an option within an option reads the
      // wspType element's value.
      return getWspTypeRoot() == this ? super.isStoreWspMetaOutside() : getWspTypeRoot().isStoreWspMetaOutside();
    }

    @Override
    public void setStoreWspMetaOutside(boolean pStoreOutside) {
      if (getWspTypeRoot() == this) super.setStoreWspMetaOutside(pStoreOutside);
      else getWspTypeRoot().setStoreWspMetaOutside(pStoreOutside);
    }

    @Override
    public ISrcSystem getContentRootSrcSystem() {
      return getWspTypeRoot() == this ? super.getContentRootSrcSystem() : getWspTypeRoot().getContentRootSrcSystem();
    }

    @Override
    public void setContentRootSrcSystem(ISrcSystem pContentRootSource) {
      if (getWspTypeRoot() == this) super.setContentRootSrcSystem(pContentRootSource);
      else getWspTypeRoot().setContentRootSrcSystem(pContentRootSource);
    }

  }

  public HRepositoryFs2(IWUnivers pUniverse) {
    super(pUniverse);
  }

  /**
   * Provider mode always loads. In domain mode without pForceToLoad, a workspace that is not
   * loaded or still loading or downloading gives null instead of starting a load.
   */
  public IHWorkspace hGetWorkspace(String pCode, boolean pForceToLoad) throws Exception {
    // Dépôt initialisé par wInitRepository : l'atelier vient du fournisseur.
    if (fDomain == null && fWspProvider != null) return getWsp(pCode, true);
    WspHandler vWspHandler = wGetWspHandler(pCode);
    if (vWspHandler == null) {
      return null;
    }
    if (pForceToLoad) {
      return vWspHandler.getWsp();
    }
    int vStatus = vWspHandler.getStatus();
    return vStatus == WspHandler.STATUS_NOTINIT || vStatus == WspHandler.STATUS_LOADING || vStatus == WspHandler.STATUS_DOWNLOADING_RES ? null : vWspHandler.getWsp();
  }

  public int hListWorkspaces(List pList) throws Exception {
    if (fDomain == null && fWspProvider != null) {
      // Dépôt initialisé par wInitRepository : les ateliers sont ceux du fournisseur.
      int vSize = 0;
      // The codes come from iterating the provider's definitions, not from handlers already
      // created.
      for (IWspDefinition vDef : fWspProvider) {
        pList.add(vDef.getWspCode());
        vSize++;
      }
      return vSize;
    }
    List vWspList = xGetDomain().fListWsp;
    synchronized (vWspList) {
      int vSize = vWspList.size();
      for (int i = 0; i < vSize; i++) {
        pList.add(((WspHandler) vWspList.get(i)).fCode);
      }
      return vSize;
    }
  }

  public final void wInitFs2(String pInternDataFolder, IUpdtMgr pUpdtMgr, String pSsOfSsFolder, String pDefaultFolderWsp, String pTransfCacheFolder, boolean pModeAllItensLoaded, boolean pCheckUpdateItems,
      boolean pSharedWspType) throws Exception {
    // Settings and the update manager are stored before the list is read, because each handler's
    // constructor takes the repository's update manager.
    fModeAllItemsLoaded = pModeAllItensLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    fSharedWspType = pSharedWspType;
    fUpdtMgr = pUpdtMgr;
    fDomain = new DomainFs2(this);
    fDomain.fListWsp = new ArrayList();
    fDomain.fRootInternData = FsBasicFactory.newNodeFromPath(pInternDataFolder);
    fDomain.fWspListSource = SrcFeaturePaths.findContentByPath(fDomain.fRootInternData, sWspListPath, false);

    fFolderSsOfSs = FsBasicFactory.newNodeFromPath(pSsOfSsFolder);
    fDomain.fFolderWspContents = FsBasicFactory.newNodeFromPath(pDefaultFolderWsp);
    // An explicit cache folder wins over the default under the internal data folder.
    if (pTransfCacheFolder != null && pTransfCacheFolder.length() > 0) fDomain.fTransfCache = new File(pTransfCacheFolder);
    else fDomain.fTransfCache = new File(pInternDataFolder, sTransformCachePath);
    fDomain.fTransfCache.mkdirs();

    fDomain.fPrivateData = new File(pInternDataFolder, sPrivateDataPath);
    fDomain.fPrivateData.mkdirs();

    // Loading the list creates the handlers but does not load their workspaces.
    fDomain.xLoadWspList();
  }

  public WspHandler wGetWspHandler(String pCode) throws Exception {
    // With shared types, a code starting with '~' is looked up among the masters first. If no
    // master has it, the search goes on in the domain list.
    if (fSharedWspType && pCode.charAt(0) == '~') {
      if (fListWspMaster == null) return null;
      synchronized (fListWspMaster) {
        int vSize = fListWspMaster.size();
        for (int i = 0; i < vSize; i++) {
          WspHandler vWspHandler = (WspHandler) fListWspMaster.get(i);
          if (vWspHandler.fCode.equals(pCode)) return vWspHandler;
        }
      }
    }

    DomainFs2 vDomain = xGetDomain();
    List vListWsp = vDomain.fListWsp;
    if (vListWsp == null) return null;
    synchronized (vListWsp) {
      int vSize = vListWsp.size();
      for (int i = 0; i < vSize; i++) {
        WspHandler vWspHandler = (WspHandler) vListWsp.get(i);
        if (vWspHandler.fCode.equals(pCode)) return vWspHandler;
      }
    }
    return null;
  }

  /**
   * Retourne le gestionnaire de mises à jour du dépôt.
   */
  public IUpdtMgr wGetUpdtMgr() {
    return fUpdtMgr;
  }

  /**
   * Donne au dépôt initialisé par wInitRepository le gestionnaire de mises à jour que wInitFs2
   * reçoit en paramètre.
   */
  public void wSetUpdtMgr(IUpdtMgr pUpdtMgr) {
    fUpdtMgr = pUpdtMgr;
  }

  public boolean hCheckRightAdminListWsp(IUser pUser) {
    // An account identical to the literal "invite" passes. Any other passes only as super
    // administrator, and an error while checking denies.
    if (pUser.getAccount() == "invite") return true;
    try {
      return pUser.isSuperAdmin();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    return false;
  }

  /**
   * Si pPathContent et pPathGen sont nuls, les chemins sont déduits du dossier des ateliers par défaut (et du dossier des générations s'il
   * est défini).
   */
  public WspHandler hCreateWsp(String pCode, Object pPathContent, Object pPathGen, InputStream pXmlWspType, Map pKeyResMap) throws Exception {
    DomainFs2 vDomain = xGetDomain();
    // Dépôt initialisé par wInitRepository : l'atelier est créé par le fournisseur.
    if (vDomain == null && fWspProvider != null) {
      Map<String, Object> vParams = new HashMap<String, Object>();
      if (pPathContent instanceof String) vParams.put("contentPath", pPathContent);
      if (pPathGen instanceof String) vParams.put("genPath", pPathGen);
      fWspProvider.createWsp(pCode, vParams, pXmlWspType);
      return null;
    }
    List vWspHandlerList = vDomain.fListWsp;
    WspHandler vHandler = null;
    if (pCode == null || pCode.length() == 0) {
      throw LogMgr.newException("Code non autorisé : '" + pCode + "'");
    }
    synchronized (vWspHandlerList) {
      int vSize = vWspHandlerList.size();
      for (int i = 0; i < vSize; i++) {
        WspHandler vWspHandler = (WspHandler) vWspHandlerList.get(i);
        // An existing code returns null rather than throwing.
        if (vWspHandler.fCode.equals(pCode)) return null;
      }

      if (fSharedWspType) vHandler = new WspHandlerSlave(vDomain, pCode);
      else vHandler = new WspHandler(vDomain, pCode);

      boolean vNeedPathContent = true;
      boolean vNeedPathGen = true;
      // A source system object for content or generations is used as is and needs no path.
      if (pPathContent != null && pPathContent instanceof ISrcSystem) {
        vHandler.fTypeContent = SOURCETYPE_SYSTEM;
        vHandler.fSystemSourceContent = (ISrcSystem) pPathContent;
        vHandler.fSystemSourceContent.setOwner(vHandler);
        vNeedPathContent = false;
      }
      if (pPathGen != null && pPathGen instanceof ISrcSystem) {
        vHandler.fTypeGenerations = SOURCETYPE_SYSTEM;
        vHandler.fSystemSourceGeneration = (ISrcSystem) pPathGen;
        vHandler.fSystemSourceGeneration.setOwner(vHandler);
        vNeedPathGen = false;
      }

      // Server mode stores paths relative to the domain folders. For code "w1" that gives "w1"
      // with a generations folder, and otherwise "w1/sources" and "w1/~gen".
      if (fServerMode) {
        if (vNeedPathContent) vHandler.fTypeContent = SOURCETYPE_REL;
        if (vNeedPathGen) vHandler.fTypeGenerations = SOURCETYPE_REL;
        if (vDomain.fFolderGenerations != null) {
          if (vNeedPathContent) vHandler.fPathContent = pCode;
          if (vNeedPathGen) vHandler.fPathGeneration = pCode;
        } else {
          if (vNeedPathContent) vHandler.fPathContent = pCode + "/" + sNameFolderContent;
          if (vNeedPathGen) vHandler.fPathGeneration = pCode + "/" + sNameFolderGen;
        }
      } else { // NOT SERVER MODE
        String vPathContent = vNeedPathContent ? (String) pPathContent : null;
        String vPathGen = vNeedPathGen ? (String) pPathGen : null;
        // Missing paths are built from the workspace folder under the domain's contents folder, in
        // the same layout as server mode.
        if (vPathContent == null || vPathContent.length() == 0) { // vPathContent undefined
          ISrcNode vRoot = vDomain.fFolderWspContents.findNodeChild(pCode);
          if (vPathGen == null || vPathGen.length() == 0) { // vPathContent & vPathGen undefined.
            if (vDomain.fFolderGenerations != null) {
              if (vNeedPathContent) vPathContent = SrcFeatureAlternateUrl.getFilePath(vRoot);
              if (vNeedPathGen) vPathGen = SrcFeatureAlternateUrl.getFilePath(vDomain.fFolderGenerations.findNodeChild(pCode));
            } else {
              if (vNeedPathContent) vPathContent = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderContent));
              if (vNeedPathGen) vPathGen = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderGen));
            }
          } else { // vPathContent undefined, vPathGen defined
            if (vNeedPathContent) vPathContent = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderContent));
          }
        } else { // vPathContent defined
          if (vNeedPathGen && (vPathGen == null || vPathGen.length() == 0)) {
            ISrcNode vRoot = vDomain.fFolderWspContents.findNodeChild(pCode);
            vPathGen = SrcFeatureAlternateUrl.getFilePath(vRoot.findNodeChild(sNameFolderGen));
          }
        }

        if (vNeedPathContent && vNeedPathGen) { // On vérifie que vPathGen et vPathContent sont différents et valides.
          File vContent = new File(vPathContent);
          File vGen = new File(vPathGen);
          // The same folder for both is split into its sources and ~gen subfolders.
          if (vContent.equals(vGen)) { // Même racine définie pour vPathContent et vPathGen.
            vPathContent = new File(vContent, sNameFolderContent).getCanonicalPath();
            vPathGen = new File(vGen, sNameFolderGen).getCanonicalPath();
          } else { // Vérification que vPathGen et vPathContent ne sont pas imbriqués.
            vPathContent = vContent.getCanonicalPath();
            vPathGen = vGen.getCanonicalPath();
            // Nesting is refused when the paths sit at different depths. For example, /d/a with
            // /d/a/gen throws, while /d/ab with /d/a passes, because the last separator is at the
            // same place.
            if (vPathContent.startsWith(vPathGen) || vPathGen.startsWith(vPathContent)) {
              if (vPathContent.lastIndexOf(File.separator) != vPathGen.lastIndexOf(File.separator)) {
                throw LogMgr.newException("Impossible de créer un atelier dont les générations et les contenus sont stockés dans des répertoires imbriqués : '" + vPathContent + "' et '" + vPathGen
                    + "'.");
              }
            }
          }
        }

        if (vNeedPathContent) {
          vHandler.fTypeContent = SOURCETYPE_FS;
          vHandler.fPathContent = vPathContent;
        }
        if (vNeedPathGen) {
          vHandler.fTypeGenerations = SOURCETYPE_FS;
          vHandler.fPathGeneration = vPathGen;
        }
        // The resource map makes initWspHandler use a static update manager. It also makes the
        // slave take a master of its own.
        vHandler.fUpdtMgrMapRes = pKeyResMap;
      } // !FIN NOT SERVER MODE

      // Sources are resolved first, since the metadata file and the update manager used to parse
      // the type depend on them.
      vHandler.initWspHandler();
      WspType vWspType;
      if (pXmlWspType != null) {
        vWspType = vHandler.xLoadWspType(new SrcNodeOneShot(pXmlWspType));
      } else {
        vWspType = vHandler.xLoadWspType(vHandler.fWspTypeSrc);
      }
      // The type's content-root settings are applied before the first save, so the saved type and
      // the list agree.
      vHandler.xOverideWspTypeOnWspHandler(vWspType);
      vHandler.xSaveWspType(vWspType);
      vWspHandlerList.add(vHandler);
      vDomain.xSaveWspList();
      vHandler.fNeedSaveWspList = false;
      return vHandler;
    }
  }

  public WspType hLookForWspType(String pCode, String pPathContent) throws Exception {
    DomainFs2 vDomain = xGetDomain();
    String vRootContent;
    ISrcNode vWspMetaSource;
    if (pPathContent != null && pPathContent.length() != 0) {
      vRootContent = pPathContent;
      // Reads the metadata of a workspace that may not be registered, without creating a handler.
      vWspMetaSource = FsMiniFactory.newNodeFromPath(vRootContent, true).findNodeChild(fNameFileWspMeta);
    } else {
      vRootContent = SrcFeatureAlternateUrl.getFilePath(vDomain.fFolderWspContents.findNodeChild(pCode).findNodeChild(sNameFolderContent));
      vWspMetaSource = vDomain.fFolderWspContents.findNodeChild(pCode).findNodeChild(sNameFolderContent).findNodeChild(fNameFileWspMeta);
    }
    WspType vWspType = null;
    if (vWspMetaSource.getContentStatus() == 1) {
      try {
        // A missing file or any parse error gives null rather than an exception.
        vWspType = xParseWspType(vWspMetaSource, fUpdtMgr.createAnonymousProvider(new File(vRootContent).toURL()));
      } catch (Exception e) {
      }
    }
    return vWspType;
  }

  protected WspType xParseWspType(ISrcContent pWspMetaSource, IUpdtProvider pUpdtProvider) throws Exception, IOException, SAXException {
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      WspTypeContentHandler vHanlder = new WspTypeContentHandler(vReader, pUpdtProvider);
      vReader.setContentHandler(vHanlder);
      InputStream vWspTypeIn = pWspMetaSource.newInputStream(false);
      // A null stream is reported as a missing definition file, and the finally block still
      // returns the reader.
      if (vWspTypeIn == null) {
        throw LogMgr.newException("Fichier de définition de l'atelier '" + pWspMetaSource + "' est introuable.");
      }
      vReader.parse(new InputSource(vWspTypeIn));
      return vHanlder.fWspType;
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  public void hSaveListUsersWsp(String pCdWSp, InputStream pStream) throws Exception {
    WspHandler vWsp = wGetWspHandler(pCdWSp);
    // Parsing and the list save are separate steps. If the save fails, the new users stay in
    // memory.
    vWsp.xUpdateListUsers(pStream);
    xGetDomain().xSaveWspList();
  }

  public boolean hRemoveWsp(String pCode, boolean pDropContent, boolean pDropGenerations) throws Exception {
    DomainFs2 vDomain = xGetDomain();
    // Dépôt initialisé par wInitRepository : l'atelier est supprimé par le fournisseur.
    if (vDomain == null && fWspProvider != null) {
      IWspDefinition vDef = fWspProvider.getWspDefinition(pCode);
      if (vDef == null) return false;
      Map<String, Object> vParams = new HashMap<String, Object>();
      // Provider mode passes the two flags as "true" or "false" strings.
      vParams.put("deleteContent", String.valueOf(pDropContent));
      vParams.put("deleteGen", String.valueOf(pDropGenerations));
      vDef.deleteWsp(vParams);
      return true;
    }
    List vWspList = vDomain.fListWsp;
    synchronized (vWspList) {
      int vSize = vWspList.size();
      for (int i = 0; i < vSize; i++) {
        WspHandler vWspHandler = (WspHandler) vWspList.get(i);
        if (vWspHandler.fCode.equals(pCode)) {
          try {
            // A handler that was never loaded has its sources resolved, so the folders to delete
            // are known.
            if (vWspHandler.fStatusWsp == WspHandler.STATUS_NOTINIT) {
              vWspHandler.initWspHandler();
              // Notifie la suppression de l'atelier.
              xFireWspRemoved(pCode);
            } else {
              xRemoveWsp(vWspHandler.fWsp);
            }
            if (pDropContent) {
              vWspHandler.getContentRoot().removeSrc();
            }
            if (pDropGenerations) {
              vWspHandler.fFolderGeneration.removeSrc();
            }
            // When both are dropped, the shared parent folder is removed too if nothing else is
            // left in it. Errors there are ignored.
            if (pDropContent && pDropGenerations) {
              try {
                ISrcNode vContentParent = SrcFeaturePaths.findNodeByPath(vWspHandler.getContentRoot(), "..", false);
                List vList = new ArrayList();
                vContentParent.listChildrenNodes(vList);
                if (vList.size() == 0) {
                  vContentParent.removeSrc();
                }
              } catch (Exception e) {
              }
            }
          } catch (Exception e) {
            LogMgr.publishException(e, "Wsp definition '" + pCode + "' was wrong. Wsp has been hurriedly dropped from the reposirory list");
          }
          // The handler is dropped from the list and the list saved even when the cleanup above
          // failed.
          vWspList.remove(i);
          vDomain.xSaveWspList();
          return true;
        }
      }
      return false;
    }
  }

  public WspHandler[] wListPublicWsp() throws Exception {
    DomainFs2 vDomain = xGetDomain();
    List vWspList = vDomain.fListWsp;
    synchronized (vWspList) {
      // A snapshot taken under the list lock, so later changes to the list do not affect the array
      // returned.
      WspHandler[] vArray = new WspHandler[vWspList.size()];
      vArray = (WspHandler[]) vWspList.toArray(vArray);
      return vArray;
    }
  }

  public synchronized void wUnload() throws Exception {
    // Dépôt sur un fournisseur de wsp (wInitRepository) : ses ateliers sont déchargés par handler.
    if (fDomain == null) {
      unloadRepository();
      return;
    }
    if (fDomain.fListWsp != null) {
      synchronized (fDomain.fListWsp) {
        for (int i = 0, l = fDomain.fListWsp.size(); i < l; i++) {
          WspHandler vWspHandler = (WspHandler) fDomain.fListWsp.get(i);
          xFireWspRemoved(vWspHandler.fWsp);
        }
      }
    }
    if (fListWspMaster != null) {
      synchronized (fListWspMaster) {
        for (int i = 0, l = fListWspMaster.size(); i < l; i++) {
          WspHandler vWspHandler = (WspHandler) fListWspMaster.get(i);
          if (vWspHandler.fWsp != null) xFireWspRemoved(vWspHandler.fWsp);
        }
      }
    }
    // Setting the lists to null makes wGetWspHandler return null until wReload reads the list
    // again.
    fDomain.fListWsp = null;
    fListWspMaster = null;
  }

  public void wWriteWspListAccess(IXmlWriter pXmlWriter, IHActorMgr pActorMgr) throws Exception {
    if (pActorMgr != null) {
      pXmlWriter.writeOpenTag("access");
      int vNbRoles = pActorMgr.hGetRoles().size();
      for (Iterator iter = pActorMgr.hGetUsers(); iter.hasNext();) {
        String vUser = (String) iter.next();
        List vList = pActorMgr.hGetRolesByUser(vUser);
        // Users with no role are not written.
        if (vList.size() <= 0) continue;
        pXmlWriter.writeStartTag("user");
        pXmlWriter.writeAttribute("account", vUser);
        // A user holding every role is written without a rights attribute, which the parser reads
        // back as every right. For example, with five roles, a user holding all five has no rights
        // attribute.
        if (vList.size() != vNbRoles) {
          StringBuilder vBuf = new StringBuilder(vList.size() * 12);
          vBuf.append((String) vList.get(0));
          for (int j = 1; j < vList.size(); j++) {
            vBuf.append(' ');
            vBuf.append((String) vList.get(j));
          }
          pXmlWriter.writeAttribute("rights", vBuf.toString());
        }
        pXmlWriter.writeEndEmptyTag();
      }
      pXmlWriter.writeCloseTag("access");
    }
  }

  /**
   * Ecrit la liste des accès sur un IHXmlWriter : le fragment de wWriteWspListAccess(IXmlWriter, IHActorMgr).
   */
  public void wWriteWspListAccess(IHXmlWriter pXmlWriter, IHActorMgr pActorMgr) throws Exception {
    StringBuilder vBuf = new StringBuilder();
    wWriteWspListAccess(new XmlWriterAppendable(vBuf), pActorMgr);
    pXmlWriter.hWriteXmlFragment(vBuf);
  }

  public ISrcNode wGetDefaultFolderWsp() throws Exception {
    // Dépôt sur un fournisseur de wsp (wInitRepository) : le dossier des ateliers du fournisseur.
    if (fDomain == null) return fWspProvider instanceof FsWspProvider ? ((FsWspProvider) fWspProvider).getRootWspContents() : null;
    return xGetDomain().fFolderWspContents;
  }

  public static class Update {
    protected UpdtVersion fOldVersion = null;

    protected IUpdtRes fRes = null;

    protected WspType fWspType = null;

    protected WspType.SystemSpace fSystemSpace = null;

    public Update(UpdtVersion pOldVersion, IUpdtRes pRes, WspType pWspType, WspType.SystemSpace pSystemSpace) {
      fOldVersion = pOldVersion;
      fRes = pRes;
      fWspType = pWspType;
      fSystemSpace = pSystemSpace;
    }

    public UpdtVersion getOldVersion() {
      return fOldVersion;
    }

    public IUpdtRes getNewRes() {
      return fRes;
    }

    public WspType.SystemSpace getSystemSpace() {
      return fSystemSpace;
    }

    /**
     * Retourne la liste des descriptions de la ressource depuis l'ancienne version.
     */
    public List listDescriptionUpdate() {
      // Lists the descriptions of the resource since the old version, so callers can show what
      // changed.
      return fRes.listDescriptionSince(fOldVersion);
    }

    public String getTitleRes() {
      // An UpdtRes knows its own title; otherwise the type's provider is asked for it, by key.
      if (fRes instanceof UpdtRes) return fRes.getTitleRes();
      else return fWspType.fUpdtProvider.getTitleRes(fRes.getKey());
    }
  }

  public void hInstallResFromJar(InputStream pStreamJar, int pSize, boolean pInstallAllVersions, boolean pScanLinkedUpdtProviders, boolean pReplaceCurrentVersion) throws Exception {
    IUpdtMgr vUpdtMrg = fUpdtMgr;
    try {
      vUpdtMrg.installResFromJar(pStreamJar, pSize, pInstallAllVersions, pScanLinkedUpdtProviders, pReplaceCurrentVersion);
    } finally {
      // The repository reloads even when the install fails, so workspaces see whatever was
      // installed.
      wReload();
    }
  }

  public void hInstallResFromJar(File pJar, boolean pInstallAllVersions, boolean pScanLinkedUpdtProviders, boolean pReplaceCurrentVersion) throws Exception {
    IUpdtMgr vUpdtMrg = fUpdtMgr;
    try {
      vUpdtMrg.installResFromJar(pJar, pInstallAllVersions, pScanLinkedUpdtProviders, pReplaceCurrentVersion);
    } finally {
      wReload();
    }
  }

  public IUpdtMgr getUpdtResMgr() {
    return fUpdtMgr;
  }

  public synchronized void wReload() throws Exception {
    wUnload();
    // Dépôt sur un fournisseur de wsp (wInitRepository) : ses ateliers se rechargent à la demande.
    if (fDomain == null) return;
    fDomain.fListWsp = new ArrayList();
    fDomain.xLoadWspList();
  }

  protected WspHandlerMaster xGetWspMaster(WspType pWspType, Map pUpdtMgrMapRes) {
    if (fListWspMaster == null) fListWspMaster = new ArrayList();
    WspHandlerMaster vWspResult = null;
    synchronized (fListWspMaster) {
      // A handler with its own resource map never shares: it always gets a new master.
      if (pUpdtMgrMapRes == null) {
        for (int i = 0; i < fListWspMaster.size(); i++) {
          vWspResult = (WspHandlerMaster) fListWspMaster.get(i);
          if (vWspResult.fWspType.isSameMaster(pWspType)) return vWspResult;
        }
      }
      vWspResult = new WspHandlerMaster(fDomain, "~".concat(Integer.toString(fWspMasterCounterId++)), pWspType);
      vWspResult.fUpdtMgrMapRes = pUpdtMgrMapRes;
      fListWspMaster.add(vWspResult);
    }
    // The master is loaded outside the lock, as in the provider-mode variant.
    vWspResult.getWsp(); // Anticipate load of master
    return vWspResult;
  }

  public void wCleanupMasters() throws Exception {
    if (!fSharedWspType || fListWspMaster == null) return;
    synchronized (fListWspMaster) {
      for (int i = 0; i < fListWspMaster.size(); i++) {
        WspHandlerMaster vWspMaster = (WspHandlerMaster) fListWspMaster.get(i);
        while (true) {
          try {
            // Every handler in the domain list is cast to a slave, so this runs only with shared
            // types. A master is kept while any slave points to it.
            for (Iterator vIt = fDomain.fListWsp.iterator(); vIt.hasNext();) {
              WspHandlerSlave vWspSlave = (WspHandlerSlave) vIt.next();
              if (vWspSlave.fWspMaster == vWspMaster) {
                vWspMaster = null;
                break;
              }
            }
            if (vWspMaster != null) {
              // The index is stepped back, so the element moved into the freed slot is checked
              // next.
              fListWspMaster.remove(i--);
            }
            break;
          } catch (ConcurrentModificationException e) {
            // La liste des ateliers a été modifiée pendant le parcours : on recommence.
          }
        }
      }
    }
  }

  protected DomainFs2 xGetDomain() throws Exception {
    return fDomain;
  }

  public String wGetNameFileWspMeta() {
    return fNameFileWspMeta;
  }

  public void wSetNameFileWspMeta(String pNameFileWspMeta) {
    fNameFileWspMeta = pNameFileWspMeta;
  }

  public void wSetServerMode(boolean pServerMode) {
    fServerMode = pServerMode;
  }

  protected ISrcNode wBuildDefaultContentSource(WspHandler pWspHandler) throws Exception {
    // For code "w1" this gives contents/w1 when a generations folder exists, and
    // contents/w1/sources otherwise. The node is relocated as a root.
    if (pWspHandler.fDomain.fFolderGenerations != null) return SrcFeatureRelocate.relocateAsRoot(pWspHandler.fDomain.fFolderWspContents.findNodeChild(pWspHandler.fCode));
    return SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(pWspHandler.fDomain.fFolderWspContents, pWspHandler.fCode + "/" + sNameFolderContent, false));
  }

  protected ISrcNode wBuildDefaultGenSource(WspHandler pWspHandler) throws Exception {
    // Pairs with wBuildDefaultContentSource: generations/w1 when a generations folder exists, and
    // contents/w1/~gen otherwise.
    if (pWspHandler.fDomain.fFolderGenerations != null) return SrcFeatureRelocate.relocateAsRoot(pWspHandler.fDomain.fFolderGenerations.findNodeChild(pWspHandler.fCode));
    return SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(pWspHandler.fDomain.fFolderWspContents, pWspHandler.fCode + "/" + sNameFolderGen, false));
  }
}
