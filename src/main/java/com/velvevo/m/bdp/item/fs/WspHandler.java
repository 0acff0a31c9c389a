package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.user.HActorMgrInMem;
import com.velvevo.m.co.user.IUser;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one workspace and its load state. fStatusWsp is 0 initial, 1 loading, 2 waiting for
 * downloads, 3 loaded, 4 migrating, -1 unloaded after a failure or a delete. While the status is
 * 1, 2 or 4, fThreadWorking is the thread driving it. Other threads block with wait() on this
 * object and are woken by notifyAll().
 */
public class WspHandler implements IResMgrHolder, IWspHandler {

  protected HRepositoryFs2 fRepos;

  /**
   * Définit l'atelier.
   */
  protected IWspDefinition fWspDefinition = null;
  protected IResMgr fUpdtMgrWsp = null;
  protected HActorMgrInMem fActorMgr = null;
  protected WspType fWspType = null;
  protected HWorkspaceFs fWsp;

  /**
   * 0 : initial, 1 : chargement, 2 : téléchargements en cours, 3 : chargé, 4 : migration, -1 : déchargé (échec ou suppression)
   */
  protected volatile int fStatusWsp = 0;

  /**
   * L'exception en cas d'échec du chargement
   */
  protected Throwable fExceptionOnLoad = null;

  /**
   * Le thread travaillant actuellement sur l'atelier
   */
  protected Thread fThreadWorking = null;

  /**
   * Vrai si l'atelier est chargé
   */
  protected boolean fWspLoaded = false;

  /**
   * La liste des transferts en cours
   */
  protected volatile List fListDownloads = null;

  /**
   * Vrai si besoin de sauver l'atelier
   */
  protected boolean fNeedSaveWspType = false;

  /**
   * Vrai si besoin de migrer l'atelier
   */
  protected boolean fNeedMigration = false;
  
  /**
   * Le migrateur -> seulement lors de la migration
   */
  protected WspMigrator fMigrator = null;
  
  /**
   * Date de la dernière utilisation de l'atelier
   */
  protected long fLastUsed = 0;

  public WspHandler(HRepositoryFs2 pRepos, IWspDefinition pWspDef) {
    fRepos = pRepos;
    fWspDefinition = pWspDef;
    fUpdtMgrWsp = fRepos.fResMgr;
  }

  @Override
  public String getCode() {
    return fWspDefinition.getWspCode();
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  public boolean isMigrationNeeded() {
    return fNeedMigration;
  }

  /** Le statut du wsp, code STATUS_* (voir fStatusWsp). */
  public int getStatusCode() {
    int status = fStatusWsp;
    // While downloads are pending, refresh stays true, so each read retries activation under the
    // monitor and returns the status that results.
    if (status == 2) {
      boolean refresh = true;
      for (int i = 0; i < fListDownloads.size(); i++) { //TODO vérifier que les downloads existent encore...
      }
      if (refresh) {
        synchronized (this) {
          xActivateWsp();
          return fStatusWsp;
        }
      }
    }
    return status;
  }

  /** Le statut du wsp ; les téléchargements de ressources en cours comptent comme un chargement. */
  @Override
  public EWspHandlerStatus getStatus() {
    switch (getStatusCode()) {
      case STATUS_NOTINIT: return EWspHandlerStatus.notInit;
      case STATUS_OK: return EWspHandlerStatus.ok;
      case STATUS_MIGRATING: return EWspHandlerStatus.migrating;
      case STATUS_FAILED: return EWspHandlerStatus.failed;
      default: return EWspHandlerStatus.loading;
    }
  }

  /** Les définitions de ce dépôt ne donnent pas de code alias. */
  @Override
  public String getAliasCode() {
    return null;
  }

  /** Un wsp de contenu ; le handler de l'arbre 'master' d'un type redéfinit. */
  @Override
  public boolean isMaster() {
    return false;
  }

  @Override
  public HRepositoryFs2 getRepository() {
    return fRepos;
  }

  @Override
  public HWorkspaceFs getWsp() {
    // Reads the status again after every load or wait. Status 2, 4 and -1 return null without
    // waiting. Only 3, or the loading thread itself, gets fWsp.
    while (true) {
      switch (getStatusCode()) {
        case 0:
          xLoadWspHandler();
          break;
        case 1:
          // The loading thread gets the half-built workspace, because waiting here would block on
          // itself forever.
          if (fThreadWorking == Thread.currentThread()) {
            return fWsp;
          }
          synchronized (this) {
            while (fStatusWsp == 1) {
              try {
                this.wait();
              }
              catch (Exception e) {
              }
            }
          }
          break;
        case 3:
          return fWsp;
        default:
          return null;
      }
    }
  }

  /**
   * Comme getWsp, après la fin d'un chargement ou d'une migration en cours (d'un autre thread).
   */
  @Override
  public HWorkspaceFs getWspWaitMigr() {
    synchronized (this) {
      xWaitForStableStatus();
    }
    return getWsp();
  }

  @Override
  public IHWorkspace getWspIfAvailable() {
    return ((getStatusCode() == STATUS_OK) ? fWsp : null);
  }

  public List getListDownloads() {
    return fListDownloads;
  }

  @Override
  public IWspTypeUpdater newWspTypeUpdater(IWspTypeFull pWspType) {
    if (fStatusWsp == 0) {
      xLoadWspHandler();
    }
    return new WspTypeUpdater(this, (WspType) pWspType);
  }

  @Override
  public synchronized void removeCache() {
    XItemCache.deleteFiles(new File(fRepos.fTransfCache, getCode()));
  }

  public synchronized int unload() {
    xWaitForStableStatus();
    // Items are counted before xSetWspUnloaded clears fWsp.
    int loadedObjItems = fWsp == null ? 0 : fWsp.fItemsByUri.size();
    // Status 0 lets the next getWsp load again. Clearing fWspType forces the type to be read
    // again.
    xSetWspUnloaded(0);
    //pour être sur que les downloads restants ne vont plus avoir d'effet
    fListDownloads = null;
    fNeedSaveWspType = false;
    fNeedMigration = false;
    fWspType = null;
    return loadedObjItems;
  }

  public synchronized void delete() {
    // Status -1 is final: getWsp returns null and xLoadWspHandler does nothing until reload.
    xSetWspUnloaded(-1);
    removeCache();
    XItemCache.deleteFiles(new File(fRepos.fPrivateData, getCode()));
  }

  /**
   * The content root source system wins when it yields a start node. Otherwise the definition's
   * root is used.
   */
  public ISrcNode getContentRoot() throws Exception {
    if (fWspType.getContentRootSrcSystem() != null) {
      // Source system racine existant
      fWspType.getContentRootSrcSystem().setOwner(this);
      ISrcNode srcData = fWspType.getContentRootSrcSystem().getStartSrcNode();
      if (srcData != null) {
        return srcData;
      }
    }
    return fWspDefinition.getSrcRootContent();
  }

  public ISrcNode getFolderGeneration() throws Exception {
    return fWspDefinition.getSrcRootGen();
  }

  @Override
  public IResMgr getResMgr() {
    return fUpdtMgrWsp;
  }

  @Override
  public WspType getWspType() {
    return fWspType;
  }

  @Override
  public Throwable getExceptionOnLoad() {
    return fExceptionOnLoad;
  }

  public synchronized void reload(IWspDefinition pWspDef) {
    // Un thread qui essaye de recharger un atelier ? Pas bien
    if (fThreadWorking != null && fThreadWorking == Thread.currentThread()) {
      return;
    }

    // unload waits for a stable status and leaves status 0, so the load guard passes.
    unload();
    fWspDefinition = pWspDef;
    xLoadWspHandler();
  }

  /**
   * <b>A appeler dans un synchronized !</b> <br/>
   * Attend qu'un atelier soit sûr
   */
  protected void xWaitForStableStatus() {
    // wait() releases the monitor. The method returns once the status leaves 1, 2 and 4, or at
    // once for the working thread.
    assert Thread.holdsLock(this);
    while (true) {
      switch (getStatusCode()) {
        case 0:
          assert fThreadWorking == null;
          return;
        case 3:
          assert fThreadWorking == null;
          return;
        case -1:
          assert fThreadWorking == null;
          return;
        case 1:
        case 2:
        case 4:
          if (fThreadWorking == Thread.currentThread()) {
            // Le thread qui appelle l'est forcément en synchronize...
            return;
          }
          while (fStatusWsp == 1 || fStatusWsp == 4 || fStatusWsp == 2) {
            try {
              this.wait();
            }
            catch (Exception e) {
            }
          }
          return;
        default:
          continue;
      }
    }
  }

  /**
   * Crée un objet atelier
   *
   */
  protected void xCreateWsp() {
    fWsp = new HWspStandAlone(fRepos, fWspDefinition);
    fWsp.fCheckUpdateItems = fRepos.fCheckUpdateItems;
    fWsp.fActorMgr = fActorMgr;
  }

  /**
   * Charge l'atelier (s'il n'est pas déjà chargé) <br/>
   * <b>Important :</b> toute exception conduit à un appel à xSetWspUnloaded(-1) et fExceptionOnLoad != null.
   */
  protected synchronized void xLoadWspHandler() {
    if (fStatusWsp != 0) {
      return;
    }
    fThreadWorking = Thread.currentThread();
    fStatusWsp = 1;
    notifyAll();
    try {
      // Charger le WspType
      xCreateWsp();
      // A type that is already set skips type loading. The master handler sets it in its
      // constructor.
      if (fWspType == null) {
        // The type is loaded and auto-updated while holding this object and then fLoadWspTypeLock,
        // only once that lock's counter is back to 0.
        synchronized (fRepos.fLoadWspTypeLock) {
          while (fRepos.fLoadWspTypeLock.hGet() != 0) {
            try {
              fRepos.fLoadWspTypeLock.wait();
            }
            catch (Exception ex) {
            }
          }
          fWspType = fRepos.xLoadWspType(fWspDefinition);
          fWspType = xCheckLocalAutoUdate(fWspType);
        }
      }
      xActivateWsp();
      // fWsp is null here if activation failed, because xSetWspUnloaded clears it.
      if (fWsp != null && fRepos.fModeAllItemsLoaded) {
        fWsp.hSetModeLoadAllItems(true);
      }
    }
    catch (Throwable e) {
      xSetWspUnloaded(-1);
      fExceptionOnLoad = e;
      LogMgr.publishException(e, "Loading workspace %s failed.", getCode());
    }
  }

  /**
   *
   * Controle si le wsptype a besoin de mis a jour et si c'est le cas <br>
   * controle si la mise a jour necessite une migration et si ce n'est pas le cas retourne l'objet wstype mis a jour.
   *
   * @param pWspType
   * @return le wspType mis a jour
   * @throws Exception
   */
  protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception {
    WspType lResultWsptype = pWspType;
    if (lResultWsptype.getLocalAutoUpdate() != null) {
      ScVersion lWspVersion = lResultWsptype.getWspVersion();

      ScVersion lVersion = new ScVersion(lWspVersion.toString());
      // The search floor depends on the auto-update mode. For version 2.3.1, "minor" keeps 2.3,
      // "medium" keeps 2, and "major" and "always" leave the floor undefined.
      if (lResultWsptype.getLocalAutoUpdate().equals("minor")) {
        lVersion.setVersion(lWspVersion.getMajorVersion(), lWspVersion.getMediumVersion());
      }
      else if (lResultWsptype.getLocalAutoUpdate().equals("medium")) {
        lVersion.setVersion(lWspVersion.getMajorVersion());
      }
      else if (lResultWsptype.getLocalAutoUpdate().equals("major")) {
        lVersion.setVersionUndefined();
      }
      else if (lResultWsptype.getLocalAutoUpdate().equals("always")) {
        lVersion.setVersionUndefined();
        // With "always", the current version no longer bounds the loop, so any resource found is
        // taken, even if it is not newer.
        lWspVersion = ScVersion.UNDEFINED_VERSION;
      }
      IRes lRes = null;
          
      lRes = fUpdtMgrWsp.searchLocalRes(lResultWsptype.getWspUpdateRes().getKey(), lVersion, lResultWsptype.getWspVersion());
      // A resource is taken only if it is newer than the current version. The exception is
      // "always".
      while (lRes != null && (lWspVersion.equals(ScVersion.UNDEFINED_VERSION) || lRes.getVersion().compareTo(lResultWsptype.getWspVersion()) > 0)) {
        IPackMgr lPackMgrWsp = fRepos.getPackMgr();
        // If the pack manager does not know this exact version, the search steps back one version
        // and tries again. It ends when no resource is left.
        if (lPackMgrWsp != null && null == lPackMgrWsp.findRes(lResultWsptype.getWspUpdateRes().getKey(), lRes.getVersion(), lRes.getVersion())) {
          // Ressource inconnue du gestionnaire de packs : on essaye la version précédente
          ScVersion lPreviousVersion = lRes.getVersion().getPreviousVersion(); 
          lRes = fUpdtMgrWsp.searchLocalRes(lResultWsptype.getWspUpdateRes().getKey(), lPreviousVersion, lResultWsptype.getWspVersion());
          continue;
        }

        if (lRes != null) {
          // Mise  a jour principale ou mineure
          ISrcNode lSrcWspTypeRoot = FsMiniFactory.newNodeFromCanonicalFile(lRes.getLocalFile().getCanonicalFile(), true);
          lResultWsptype = fRepos.xLoadWspType(lSrcWspTypeRoot.findNodeChild("wsptype.xml"));
          lResultWsptype.setWspVersion(lRes.getVersion());
          boolean isMigrationNeeded = false;
          // The new type's own mode decides the check: "minor" compares the old and new types, any
          // other mode compares against the old type root.
          if (lResultWsptype.getLocalAutoUpdate().equals("minor")) {
            isMigrationNeeded = WspMigrator.isMigrationNeededFromTo(pWspType,lResultWsptype, lSrcWspTypeRoot);
          }else{
            isMigrationNeeded = WspMigrator.isMigrationNeededTo(pWspType.getWspTypeRoot(),lResultWsptype, lSrcWspTypeRoot);
          }
            
          if (isMigrationNeeded) {
            fNeedMigration = true;
            // The field stays set, so the option checks below also stop and return the original
            // type.
            return pWspType;
          }
          // The options are carried over from the old type, and the flag makes activation write
          // the new type.
          lResultWsptype.setOptions(pWspType.getOptions());
          fNeedSaveWspType = true;
          break;
        }
      }
    }

    // Controle des options
    if (lResultWsptype.getOptions() != null) {
      for (int i = 0; i < lResultWsptype.getOptions().size(); i++) {
        WspOption lWspOption = (WspOption) lResultWsptype.getOptions().get(i);
        WspType lNewOption = xCheckLocalAutoUdate(lWspOption);
        if (fNeedMigration) {
          return pWspType;
        }
        if (lNewOption != null && lWspOption != lNewOption) {
          lResultWsptype.getOptions().set(i, (WspOption) lNewOption);
          fNeedSaveWspType = true;
        }
      }
    }

    return lResultWsptype;
  }

  /**
   * Active l'atelier. Le workspace ne doit pas déjà être Chargé.
   */
  protected void xActivateWsp() {
    assert Thread.holdsLock(this);
    try {
      // Vérifier si l'atelier auto-updatable est à jour avec une version stable
      int nbDwl = fListDownloads != null ? fListDownloads.size() : 0;
      List lListOverlaysSs = new ArrayList();
      xLoadSystemSpaces(fWspType, lListOverlaysSs);
      if (nbDwl != (fListDownloads != null ? fListDownloads.size() : 0)) {
        assert fStatusWsp == 2;
        return;
      }
      ((HWspStandAlone) fWsp).wInitStandAlone(getContentRoot(), fRepos.fFolderSsOfSs, getFolderGeneration(), lListOverlaysSs,
          new File(fRepos.fTransfCache, getCode()), new File(fRepos.fPrivateData, getCode()), xFillOverlaysSs(fWspType, new ArrayList()));
      if (fNeedSaveWspType) {
        xSaveWspType(fWspType);
      }
      xSetWspLoaded();
    }
    catch (Throwable e) {
      xSetWspUnloaded(-1);
      fExceptionOnLoad = e;
      LogMgr.publishException(e, "Loading workspace %s failed.", getCode());
    }
  }

  /**
   * Waiters are woken before the event fires. fWspLoaded lets one later unload fire the matching
   * event.
   */
  protected void xSetWspLoaded() {
    assert Thread.holdsLock(this);
    fStatusWsp = 3;
    fThreadWorking = null;
    notifyAll();
    fRepos.xFireWspHandlerEvent(this, WspHandlerEvent.TYPE_LOADED);
    fWspLoaded = true;
  }

  protected void xSetWspUnloaded(int pStatus) {
    assert Thread.holdsLock(this);
    fStatusWsp = pStatus;
    fThreadWorking = null;
    notifyAll();
    fWsp = null;
    // An unload event fires only after a load event.
    if (fWspLoaded) {
      fRepos.xFireWspHandlerEvent(this, WspHandlerEvent.TYPE_UNLOADED);
      fWspLoaded = false;
    }
  }

  /**
   * Depth first: a type's own overlays come before its options' overlays.
   */
  protected List xFillOverlaysSs(WspType pWspType, List pDest) {
    // Ajouter les overlays
    if (pWspType.getOverlaysSs() != null) {
      pDest.addAll(pWspType.getOverlaysSs());
    }
    List lOptions = pWspType.getOptions();
    if (lOptions != null) {
      for (int i = 0; i < lOptions.size(); i++) {
        WspType lOption = (WspType) lOptions.get(i);
        xFillOverlaysSs(lOption, pDest);
      }
    }
    return pDest;
  }

  /**
   * A non-optional space is preloaded. A missing resource is an error only for a non-optional
   * space; an optional one is skipped. Options are handled recursively after the type's own
   * spaces.
   */
  protected void xLoadSystemSpaces(WspType pWspType, List pList) throws Exception {
    List lOverlays = pWspType.getSystemSpaces();
    for (int i = 0; i < lOverlays.size(); i++) {
      WspType.SystemSpace lSs = (WspType.SystemSpace) lOverlays.get(i);
      if (lSs.fRes != null) {
        IRes lUpdateSrc = lSs.fRes.getAvailableRes();
        if (lUpdateSrc != null) {
          HSystemSpaceDef lSsDef = new HSystemSpaceDef();
          lSsDef.setSpace(lSs.fSpace);
          lSsDef.setSource(FsBasicFactory.newNodeFromCanonicalFile(lUpdateSrc.getLocalFile().getCanonicalFile()));
          lSsDef.setNeedPreload(!lSs.fOptional);
          lSsDef.setOverwriteMode(lSs.fOverwrite);
          pList.add(lSsDef);
        }
        else if (!lSs.fOptional) {
          throw LogMgr.newException("La ressource '%s' est manquante.", lSs.fRes.toString());
        }
      }
      else if (lSs.fSourceSystem != null) {
        HSystemSpaceDef lSsDef = new HSystemSpaceDef();
        lSsDef.setSpace(lSs.fSpace);
        lSs.fSourceSystem.setOwner(this);
        lSsDef.setSource(lSs.fSourceSystem.getSrcServer());
        lSsDef.setNeedPreload(!lSs.fOptional);
        lSsDef.setReadOnly(lSs.fReadOnly);
        lSsDef.setOverwriteMode(lSs.fOverwrite);
        pList.add(lSsDef);
      }
    }
    List lOptions = pWspType.getOptions();
    if (lOptions != null) {
      for (int i = 0; i < lOptions.size(); i++) {
        WspType lOption = (WspType) lOptions.get(i);
        xLoadSystemSpaces(lOption, pList);
      }
    }
  }

  protected void xAddToDownloads(IRes pRes) {
    // Si l'atelier n'est pas déjà en cours de téléchargement d'un système d'update, on le lance
    if (fStatusWsp != 2) {
      fThreadWorking = Thread.currentThread();
      fStatusWsp = 2;
      notifyAll();
    }
  }

  protected void xSaveWspType(WspType pWspType) throws Exception {
    try {
      // The cache is cleared first. A failure here is only logged.
      removeCache();
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Cleanup caches failed.");
    }
    OutputStreamBlob lOs = new OutputStreamBlob();
    Writer lWriter = new OutputStreamWriter(lOs, "UTF-8");
    try {
      IXmlWriter lXmlWriter = new XmlWriterAppendable(lWriter);
      lXmlWriter.writeHeaderXml("UTF-8");
      pWspType.writeXml(lXmlWriter);
    }
    finally {
      // The writer is closed before the blob is read, so all characters reach it.
      lWriter.close();
    }
    fWspDefinition.writeWspMeta(lOs.getInputStream(true));
    // The flag is cleared only once writeWspMeta succeeds.
    fNeedSaveWspType = false;
  }

  /**
   * Indique que cet atelier entre en phase de migration
   *
   * @param pMigrator
   * @return true si ok.
   */
  protected synchronized boolean xStartMigration(WspMigrator pMigrator) {
    if(fStatusWsp != 3) {
      return false;
    }
    fMigrator = pMigrator;
    fThreadWorking = Thread.currentThread();
    fStatusWsp = 4;
    notifyAll();
    return true;
  }

  protected synchronized void xMigrationFailed() {
    fStatusWsp = 3;
    fThreadWorking = null;
    notifyAll();
  }

  protected synchronized void xMigrationDone() {
    fStatusWsp = 3;
    fThreadWorking = null;
    notifyAll();
  }

  /*
   * Controle de l'accès
   */
  public boolean checkRight(IUser pUser, String pPathInWsp) {
    if (fActorMgr == null) {
      return true;
    }
    try {
      if (pUser.isSuperAdmin()) {
        return true;
      }
      return fActorMgr.hIsUserRole(pUser.getAccount(), pPathInWsp);
    }
    catch (Exception e) {
      LogMgr.publishException(e);
      return false;
    }
  }

  /**
   * Passage d'un wsp à un nouveau type : le nouveau type est écrit dans les métadonnées du wsp, qui
   * est rechargé. Une migration est nécessaire quand la ressource du nouveau type contient des
   * scripts de migration depuis le type actuel (WspMigrator).
   */
  public static class WspTypeUpdater implements IWspTypeUpdater {

    protected WspHandler fWspHandler;
    protected WspType fNewWspType;
    /** Null tant que le besoin de migration n'a pas été calculé. */
    protected Boolean fMigrationNeeded = null;

    public WspTypeUpdater(WspHandler pWspHandler, WspType pNewWspType) {
      fWspHandler = pWspHandler;
      fNewWspType = pNewWspType;
    }

    @Override
    public IWspHandler getWspHandler() {
      return fWspHandler;
    }

    @Override
    public WspType getNewWspType() {
      return fNewWspType;
    }

    @Override
    public synchronized boolean isMigrationNeeeded() {
      if (fMigrationNeeded == null) {
        ISrcNode vNewWspTypeRoot = null;
        try {
          vNewWspTypeRoot = xGetNewWspTypeRoot();
        }
        catch (Exception e) {
          LogMgr.publishException(e, "Ressource du type '%s' inaccessible.", fNewWspType.getUri());
        }
        WspType vOldWspType = fWspHandler.getWspType();
        fMigrationNeeded = vNewWspTypeRoot != null && vOldWspType != null && WspMigrator.isMigrationNeededTo(vOldWspType.getWspTypeRoot(), fNewWspType, vNewWspTypeRoot);
      }
      return fMigrationNeeded;
    }

    /**
     * Les scripts de migration s'exécutent sur le dossier du contenu du wsp : il doit être un dossier
     * du système de fichiers.
     */
    @Override
    public ILogMsg getPreconditionsForMigration() {
      if (!isMigrationNeeeded()) return null;
      try {
        if (SrcFeatureAlternateUrl.getFilePath(fWspHandler.getContentRoot()) == null) {
          return new LogMsg("Le contenu de l'atelier '%s' n'est pas dans un dossier du système de fichiers : il ne peut être migré.", fWspHandler.getCode());
        }
        return null;
      }
      catch (Exception e) {
        return LogMgr.getMessage(e);
      }
    }

    @Override
    public void switchToNewWspType() {
      synchronized (fWspHandler) {
        try {
          fWspHandler.xSaveWspType(fNewWspType);
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }
      fWspHandler.reload(fWspHandler.getWspDefinition());
    }

    @Override
    public void migrateAndSwitchToNewWspType(IUser pOwner, boolean pIsUserWaitRedirected) {
      if (isMigrationNeeeded()) {
        ILogMsg vPrecond = getPreconditionsForMigration();
        if (vPrecond != null) throw TunneledException.wrap(LogMgr.newException(vPrecond));
        // Les scripts de migration s'exécutent dans ce thread, le wsp en statut de migration ; le
        // migrateur passe ensuite le wsp au nouveau type.
        WspMigrator vMigrator = new WspMigrator(fWspHandler, this);
        if (!fWspHandler.xStartMigration(vMigrator)) {
          throw TunneledException.wrap(LogMgr.newException("L'atelier '%s' n'est pas disponible pour une migration.", fWspHandler.getCode()));
        }
        vMigrator.run();
        if (vMigrator.getErrorLog() != null) {
          throw TunneledException.wrap(LogMgr.newException("La migration de l'atelier '%s' vers le type '%s' a échoué : %s", fWspHandler.getCode(), fNewWspType.getUri(), vMigrator.getErrorLog().hGetString()));
        }
        return;
      }
      switchToNewWspType();
    }

    /**
     * Le dossier de la ressource du nouveau type, null s'il n'en a pas.
     */
    protected ISrcNode xGetNewWspTypeRoot() throws Exception {
      IRes vRes = fNewWspType.getWspUpdateRes();
      if (vRes == null) return null;
      IRes vAvailable = vRes.getAvailableRes();
      if (vAvailable == null) return null;
      return FsMiniFactory.newNodeFromCanonicalFile(vAvailable.getLocalFile().getCanonicalFile(), true);
    }
  }

}
