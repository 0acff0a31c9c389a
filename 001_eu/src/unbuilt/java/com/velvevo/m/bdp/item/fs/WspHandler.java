/*
 * Lazily builds and holds one workspace for a repository, guarding it with a small state machine
 * on this object's monitor: notInit, loading, migrating, ok and failed. The first caller of
 * getWsp, getWspWaitMigr or newWspTypeUpdater that sees notInit runs xLoadWspHandler. That method
 * calls the subclass hooks xCreateWsp and then xActivateWsp, and activation is expected to end in
 * xSetWspLoaded or xSetWspUnloaded. The thread doing a load or migration is kept in
 * fThreadWorking, so it can reach its own half-built workspace while other threads wait on the
 * monitor until notifyAll signals a stable status. Unload, reload, delete and the migration steps
 * all change the status under the same lock and fire repository events.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.IIdAspect;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.repos.wsptype.WspOptionFull;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.io.File;
import java.util.List;

public abstract class WspHandler implements IResMgrHolder, IWspHandler {

  protected IWspDefinition fWspDefinition;
  protected String fAliasCode;
  protected IResMgr fUpdtMgrWsp;

  /**
   * Volatile so the unsynchronized readers, getStatus, getWsp's switch and getWspIfAvailable, see
   * the latest status without taking the lock.
   */
  protected volatile EWspHandlerStatus fStatusWsp = EWspHandlerStatus.notInit;
  /**
   * Set only when a load throws, and kept after the failed transition so getExceptionOnLoad can
   * tell callers why the workspace is unavailable.
   */
  protected Throwable fExceptionOnLoad = null;
  protected HWorkspaceFs fWsp;
  protected WspMigrator fMigrator = null;
  protected boolean fNeedSaveWspType = false;
  protected boolean fNeedMigration = false;
  /**
   * True only between xSetWspLoaded and the next xSetWspUnloaded; it decides whether unloading
   * fires the closed event and calls wUnload.
   */
  protected boolean fWspLoaded = false;
  /**
   * Thread currently loading or migrating; null whenever the status is stable, which
   * xWaitForStableStatus asserts.
   */
  protected Thread fThreadWorking = null;
  protected HRepositoryFs2 fRepos;
  @SuppressWarnings("unused")
  protected long fLastUsedHandler = 0, fLastUsedWsp = 0;

  public WspHandler(HRepositoryFs2 pRepos, IWspDefinition pWspDef) {
    fRepos = pRepos;
    fWspDefinition = pWspDef;
    fAliasCode = pWspDef.getWspAliasCode();
    // Taken from the repository, so handlers built on the same repository share one resource
    // manager.
    fUpdtMgrWsp = fRepos.fResMgr;
  }

  @Override
  public String getCode() {
    return fWspDefinition.getWspCode();
  }

  @Override
  public String getAliasCode() {
    return fAliasCode;
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public boolean isMigrationNeeded() {
    return fNeedMigration;
  }

  @Override
  public EWspHandlerStatus getStatus() {
    return fStatusWsp;
  }

  @Override
  public HRepositoryFs2 getRepository() {
    return fRepos;
  }

  @Override
  public HWorkspaceFs getWsp() {
    // Loops because loading from notInit or waiting out a load only changes the status; the next
    // pass returns the result for the new status.
    while (true) {
      switch (getStatus()) {
        // Si non chargé, chargement sync
        case notInit:
          xLoadWspHandler();
          break;
        // Si en cours de chargement
        case loading:
          // The loading thread itself, e.g. a hook that calls back into getWsp, gets the workspace
          // under construction, since waiting here would block it on its own unfinished load
          // forever.
          if (fThreadWorking == Thread.currentThread()) return fWsp;
          // => cas normal : on attend la fin de traitement
          synchronized (this) {
            while (fStatusWsp == EWspHandlerStatus.loading) {
              try {
                wait();
              } catch (InterruptedException e) {
                LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
              }
            }
          }
          break;
        // Si en cours de migration
        case migrating:
          // Unlike getWspWaitMigr, other threads do not wait for a migration and get null straight
          // away.
          if (fThreadWorking == Thread.currentThread()) return fWsp;
          return null;
        // Si ok
        case ok:
          return fWsp;
        // Si échoué
        default:
          return null;
      }
    }
  }

  @Override
  public IHWorkspace getWspWaitMigr() {
    // Same loop as getWsp, but a migration in progress is waited out too, so the result is null
    // only once the status is failed.
    while (true) {
      switch (fStatusWsp) {
        // Si non chargé, chargement sync
        case notInit:
          xLoadWspHandler();
          break;
        // Si en cours de chargement ou de migration
        case loading:
        case migrating:
          synchronized (this) {
            xWaitForStableStatus();
          }
          break;
        // Si ok
        case ok:
          return fWsp;
        // Si échoué
        default:
          return null;
      }
    }
  }

  @Override
  public IHWorkspace getWspIfAvailable() {
    // Never triggers a load or waits: returns null unless the status is ok at the moment it is
    // checked.
    HWorkspaceFs vWsp = fWsp;
    return getStatus() == EWspHandlerStatus.ok ? vWsp : null;
  }

  @Override
  public IWspTypeUpdater newWspTypeUpdater(IWspTypeFull pNewWspTypeInst) {
    // Makes sure a load was attempted before the updater is built; a failed load still yields an
    // updater.
    if (fStatusWsp == EWspHandlerStatus.notInit)
      xLoadWspHandler();
    return new WspTypeUpdater(this, pNewWspTypeInst);
  }

  @Override
  public synchronized void removeCache() {
    try {
      // The cache folder is getWspSubPath under fRepos.fTransfCache; any exception, including one
      // from resolving the sub path, is rethrown unchecked through TunneledException.
      File vCache = new File(fRepos.fTransfCache, getWspSubPath());
      XItemCache.deleteFiles(vCache);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public synchronized int unload() {
    // Lets a load or migration running on another thread finish first, so the workspace is not
    // torn down while it is being built.
    xWaitForStableStatus();
    // Returns the number of items the workspace held, or 1 when no workspace was built: a loaded
    // workspace with 0 items returns 0, a null one returns 1.
    int vUnloadedItems = fWsp != null ? fWsp.fItemsByUri.size() : 1;
    // Back to notInit so the next getWsp loads again; the two flags below described the dropped
    // workspace and are reset with it.
    xSetWspUnloaded(EWspHandlerStatus.notInit);
    fNeedSaveWspType = false;
    fNeedMigration = false;
    return vUnloadedItems;
  }

  /**
   * Uses failed rather than notInit so later getWsp calls return null instead of loading the
   * deleted workspace again.
   */
  public synchronized void delete() {
    // Ses items ne devraient plus servir
    xSetWspUnloaded(EWspHandlerStatus.failed);
    // Supprimer le cache du ws s'il existe
    removeCache();
    // Supprimer les données privées du ws
    File vPrivData = new File(fRepos.fPrivateData, getCode());
    // Private data is keyed by the plain workspace code, whereas the cache uses getWspSubPath.
    XItemCache.deleteFiles(vPrivData);
  }

  @Override
  public ISrcNode getContentRoot() throws Exception {
    // A content root from the workspace type's content source system wins; the definition's root
    // is used when the type is null, has no such system, or that system yields no start node.
    IWspTypeFull vWspTypeFull = getWspType();
    if ((vWspTypeFull != null) && (vWspTypeFull.getContentRootSrcSystem() != null)) {
      vWspTypeFull.getContentRootSrcSystem().setOwner(this);
      ISrcNode vRoot = vWspTypeFull.getContentRootSrcSystem().getStartSrcNode();
      if (vRoot != null)
        return vRoot;
    }
    return fWspDefinition.getSrcRootContent();
  }

  @Override
  public ISrcNode getFolderGeneration() throws Exception {
    return fWspDefinition.getSrcRootGen();
  }

  @Override
  public IResMgr getResMgr() {
    return fUpdtMgrWsp;
  }

  @Override
  public Throwable getExceptionOnLoad() {
    return fExceptionOnLoad;
  }

  ///////////////////////////////////////////////////
  // Gestion des status et du mécanisme de lazy loading

  @Override
  public synchronized void reload(IWspDefinition pNewDef) {
    // Ne pas recharger le ws depuis le thread qui le charge/migre actuellement
    if ((fThreadWorking != null) && (fThreadWorking == Thread.currentThread()))
      return;
    // The early return matters because xWaitForStableStatus returns at once for the working
    // thread, so unload would otherwise tear down a workspace in the middle of its own load or
    // migration.
    if (HRepositoryFs2.sTrace.isEnabled())
      HRepositoryFs2.sTrace.publishDebug("WspHandler reloaded (wspDef updated) : %s", getCode());
    // Unloads under the old definition before swapping in the new one, then loads again at once
    // instead of waiting for the next getWsp.
    unload();
    pNewDef.reload();
    fWspDefinition = pNewDef;
    fAliasCode = pNewDef.getWspAliasCode();
    xLoadWspHandler();
  }

  protected void xWaitForStableStatus() {
    // Caller must hold the monitor, since wait and the consistent reading of status and working
    // thread depend on it.
    assert (Thread.holdsLock(this));
    while (true) {
      switch (fStatusWsp) {
        case ok:
        case notInit:
        case failed:
          assert (fThreadWorking == null);
          return;
        case loading:
        case migrating:
          // The working thread would never be woken by its own work, so it returns immediately and
          // keeps going.
          if (fThreadWorking == Thread.currentThread())
            return;
          // Waits until the status is neither loading nor migrating, re-reading fStatusWsp after
          // each wake-up; an interrupt is logged without ending the wait.
          EWspHandlerStatus vNewStatus = fStatusWsp;
          while ((vNewStatus == EWspHandlerStatus.loading) || (vNewStatus == EWspHandlerStatus.migrating)) {
            try {
              wait();
            } catch (InterruptedException e) {
              LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
            }
            vNewStatus = fStatusWsp;
          }
          return;
      }
    }
  }

  /**
   * First hook of xLoadWspHandler, run under the monitor while the status is loading; the shown
   * subclass assigns fWsp here.
   */
  protected abstract void xCreateWsp();

  /**
   * Charger le ws (création puis activation) s'il n'est pas encore initialisé.
   */
  protected synchronized void xLoadWspHandler() {
    // Only a notInit handler loads; a failed handler stays failed until unload or reload resets it
    // to notInit.
    if (fStatusWsp != EWspHandlerStatus.notInit)
      return;

    // Status and working thread are set before the hooks run, so re-entrant calls from this thread
    // see loading and get fWsp.
    fThreadWorking = Thread.currentThread();
    fStatusWsp = EWspHandlerStatus.loading;
    notifyAll();
    fRepos.fireWspHandlerEvent(this, WspHandlerEvent.EWspHandlerEvent.loading);
    try {
      // Création du ws
      xCreateWsp();
      // Activer le ws
      xActivateWsp();
      // Activer le mode tout "chargé"
      if ((fWsp != null) && fRepos.fModeAllItemsLoaded)
        fWsp.enableModeAllItemsLoaded();
    } catch (Throwable e) {
      // Any throwable from either hook, errors included, leaves the handler failed with the cause
      // kept for getExceptionOnLoad.
      fExceptionOnLoad = e;
      xSetWspUnloaded(EWspHandlerStatus.failed);
      LogMgr.publishException(e, "Loading workspace %s failed.", getCode());
    }
  }

  /**
   * Second hook, still under the monitor; it must end the load through xSetWspLoaded, otherwise
   * the status stays loading with this thread recorded as working.
   */
  protected abstract void xActivateWsp();

  /**
   * Renvoie le path du sous-dossier (du cache/données privées) pour ce workspace : <br/>
   * pour un ws non id-aware : wspCode <br/>
   * pour un ws id-aware : l'id source de la racine du contenu, sous forme de chemin sûr.
   */
  protected String getWspSubPath() throws Exception {
    String vSubPath = getCode();
    if (fWspDefinition.isIdAware()) {
      // Only an id-aware workspace resolves the content root here, which also sets this handler as
      // owner of the type's content source system; the builder starts at twice the id's length.
      IIdAspect vIdAspect = (IIdAspect) getContentRoot().getAspect(IIdAspect.TYPE);
      String vSrcId = vIdAspect.getSrcId(true);
      vSubPath = vIdAspect.appendSrcIdAsSafeFsPath(new StringBuilder(vSrcId.length() * 2), vSrcId, false).toString();
    }
    return vSubPath;
  }

  protected void xSetWspLoaded() {
    assert (Thread.holdsLock(this));
    fStatusWsp = EWspHandlerStatus.ok;
    fThreadWorking = null;
    // Waiters woken here only run once the caller releases the monitor, by which time the loaded
    // event below has fired.
    notifyAll();
    // informer la repos que le ws a été chargé
    fWspLoaded = true;
    fRepos.fireWspHandlerEvent(this, WspHandlerEvent.EWspHandlerEvent.loaded);
  }

  protected void xSetWspUnloaded(EWspHandlerStatus pNewStatus) {
    assert (Thread.holdsLock(this));
    // Closed event and wUnload happen only for a workspace that reached xSetWspLoaded; after a
    // failed load the fields are just cleared.
    if (fWspLoaded) {
      fWspLoaded = false;
      fRepos.fireWspHandlerEvent(this, WspHandlerEvent.EWspHandlerEvent.closed);
      if (fWsp != null)
        fWsp.wUnload();
    }
    // Cleared in every case, so no dropped workspace is handed out once the status changes.
    fWsp = null;
    fStatusWsp = pNewStatus;
    fThreadWorking = null;
    notifyAll();
  }

  /**
   * Collects overlays depth first: the type's own, then each option's recursively, e.g. type
   * overlays [A] with one option holding [B] gives [A, B]; returns the list it was given.
   */
  protected List<WspTypeFull.SsOverlay> xFillOverlaysSs(WspTypeFull pWspTypeFull, List<WspTypeFull.SsOverlay> pList) {
    if (pWspTypeFull.getOverlaysSs() != null)
      pList.addAll(pWspTypeFull.getOverlaysSs());
    List<WspOptionFull> vListOptions = pWspTypeFull.getOptions();
    if (vListOptions != null) {
      // Pour chaque option activable
      for (int i = 0; i < vListOptions.size(); i++) {
        xFillOverlaysSs(vListOptions.get(i), pList);
      }
    }
    return pList;
  }

  /**
   * For each system space of the type, then of each option recursively, appends a space
   * definition; a space with neither a global resource nor a source system adds nothing.
   */
  protected void xLoadSystemSpaces(WspTypeFull pWspTypeFull, List pListSpaceDefs) throws Exception {
    // Pour chaque space du ws type
    List vListSpaces = pWspTypeFull.getSystemSpaces();
    for (int i = 0; i < vListSpaces.size(); i++) {
      WspTypeFull.SystemSpace vSSpace = (WspTypeFull.SystemSpace)vListSpaces.get(i);
      // Charger depuis une resource globale
      if (vSSpace.fRes != null) {
        // Obtenir une copie locale de la res
        IRes vLocalRes = vSSpace.fRes.getAvailableRes(pWspTypeFull.getLang(), pWspTypeFull.getVersion());
        // Réussi => ajouter un Space Preloaded/Ondemand
        if (vLocalRes != null) {
          HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
          vSpaceDef.setSpace(vSSpace.fSpace);
          vSpaceDef.setSource(PathMiniFactory.newNodeFromNormalizedPath(vLocalRes.getLocalFile(), true));
          // Required spaces are preloaded, optional ones loaded on demand.
          vSpaceDef.setNeedPreload(!vSSpace.fOptional);
          vSpaceDef.setReadOnly(vSSpace.fReadOnly);
          vSpaceDef.setOverwriteMode(vSSpace.fOverwrite);
          pListSpaceDefs.add(vSpaceDef);
        }
        // Pour une ressource obligatoire, si chargement locale KO => Echec
        else if (!vSSpace.fOptional)
          throw LogMgr.newException("La ressource '%s' est manquante.", vSSpace.fRes.toString());
      }
      // Charger depuis un dossier source
      else if (vSSpace.fSourceSystem != null) {
        HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
        vSpaceDef.setSpace(vSSpace.fSpace);
        // Owner is set before asking the source system for its server.
        vSSpace.fSourceSystem.setOwner(this);
        vSpaceDef.setSource(vSSpace.fSourceSystem.getSrcServer());
        vSpaceDef.setNeedPreload(!vSSpace.fOptional);
        vSpaceDef.setReadOnly(vSSpace.fReadOnly);
        vSpaceDef.setOverwriteMode(vSSpace.fOverwrite);
        pListSpaceDefs.add(vSpaceDef);
      }
    }
    List<WspOptionFull> vListOptions = pWspTypeFull.getOptions();
    if (vListOptions != null) {
      // Pour chaque option activable
      for (int i = 0; i < vListOptions.size(); i++) {
        WspTypeFull vWspOption = vListOptions.get(i);
        xLoadSystemSpaces(vWspOption, pListSpaceDefs);
      }
    }
  }

  /**
   * Enregistrer la définition du wspType actuel (après suppression du cache)
   */
  protected void xSaveWspType(IWspTypeFull pWspTypeFull) {
    try {
      // A cache cleanup failure is only logged so the new type is still recorded and the flag
      // cleared.
      removeCache();
    } catch (Exception e) {
      LogMgr.publishException(e, "Cleanup caches failed.");
    }
    fWspDefinition.updateWspType(pWspTypeFull);
    fNeedSaveWspType = false;
  }

  protected synchronized boolean xStartMigration(WspMigrator pMigrator) {
    // Migration starts only from ok or failed; false tells the caller the handler was unloaded,
    // loading or already migrating and was not taken.
    if ((fStatusWsp != EWspHandlerStatus.ok) && (fStatusWsp != EWspHandlerStatus.failed))
      return false;
    fMigrator = pMigrator;
    // The migrating thread becomes the working thread so its own getWsp calls still return fWsp.
    fThreadWorking = Thread.currentThread();
    fStatusWsp = EWspHandlerStatus.migrating;
    notifyAll();
    fRepos.fireWspHandlerEvent(this, WspHandlerEvent.EWspHandlerEvent.migrating);
    return true;
  }

  protected synchronized void xMigrationFailed() {
    // Back to ok whatever the status was before the migration; differs from xMigrationDone only in
    // the event fired.
    fStatusWsp = EWspHandlerStatus.ok;
    fThreadWorking = null;
    notifyAll();
    fRepos.fireWspHandlerEvent(this, WspHandlerEvent.EWspHandlerEvent.migratingFailed);
  }


  /**
   * Ends a migration started by xStartMigration, clearing the working thread and waking threads
   * waiting in getWspWaitMigr.
   */
  protected synchronized void xMigrationDone() {
    fStatusWsp = EWspHandlerStatus.ok;
    fThreadWorking = null;
    notifyAll();
    fRepos.fireWspHandlerEvent(this, WspHandlerEvent.EWspHandlerEvent.migratingDone);
  }

}
