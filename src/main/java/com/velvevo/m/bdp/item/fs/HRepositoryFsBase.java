package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHReqItemPointed;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IWspWatcher;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.wspsvc.remotewatcher.WspSvcRemoteWatcherLoader;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSetLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HRepositoryFsBase implements IHRepository, IRepository {

  public static int sNbItemsInCache = 4096;

  public static TracePoint sTrace = TraceMgr.register(HRepositoryFsBase.class.getName());

  protected HContentAccessFs fContentAccess;

  protected List fReposListeners = new ArrayList();

  protected boolean fServerMode = false;
  
  protected IWUnivers fUniverse = null;

  /** Client imposé aux modifications du thread (forceClientId). */
  protected final ThreadLocal<String> fForcedClientId = new ThreadLocal<String>();

  @Override
  public void forceClientId(String pClientId) {
    if (pClientId != null) fForcedClientId.set(pClientId);
    else fForcedClientId.remove();
  }

  /** Le client imposé aux modifications du thread courant, null s'il n'y en a pas. */
  public String getForcedClientId() {
    return fForcedClientId.get();
  }

  /**
   * Répertoire de cache des contenus transformés des wsp (un sous-dossier par wsp).
   */
  protected File fTransfCache = null;

  /**
   * Dossier des données privées des wsp (un sous-dossier par wsp).
   */
  protected File fPrivateData = null;

  public static abstract class Domain {

    /**
     * Le référentiel du domaine.
     */
    public abstract HRepositoryFsBase getRepository();

    /**
     * Répertoire de cache des contenus transformés.
     */
    protected File fTransfCache = null;
    
    /**
     * Dossier des données privées du domaine.
     */
    protected File fPrivateData = null;
    /**
     * Le dossier des générations du domaine.
     */
    protected ISrcNode fFolderGenerations = null;
    /**
     * Le dossier qui contient le contenu des ateliers.
     */
    protected ISrcNode fFolderWspContents = null;

  }
  
  public HRepositoryFsBase(IWUnivers pUniverse) {
    fContentAccess = new HContentAccessFs(this);
    fUniverse = pUniverse;
  }
  

  /**
   * Crée une instance de l'interface IHReqItNet
   * 
   * @param pInterface l'interface demandée.
   * @return l'objet qui implémente l'interface, <code>null</code> si l'interface n'est pas supportée.
   */
  public final IHReqItNet hCreateReqItemNet(Class pInterface) throws Exception {
    // The check is by identity, so only IHReqItNetBase itself is supported. Any other class gives
    // null.
    if (pInterface == IHReqItNetBase.class)
      return new HReqItNetBase();
    return null;
  }

  /**
   * Crée une requête d'items de l'interface pInterface (IHReqItemBySpace, IHReqItemPointed,
   * IHReqItemPointer), <code>null</code> sinon.
   */
  public final IHReqItem hCreateReqItem(Class pInterface) throws Exception {
    if (pInterface == IHReqItemBySpace.class)
      return new HReqItemBySpace();
    if(pInterface==IHReqItemPointed.class) return new HReqItemPointed();
    if(pInterface==IHReqItemPointer.class) return new HReqItemPointer();
    return null;
  }

  /** La recherche et les types d'items au niveau du référentiel ne sont pas gérés par le système de fichiers. */
  public final IHSearchItem hCreateSearch(IHSearchExpLib pExp) throws Exception {
    throw LogMgr.newException("Cette implémentation ne gère pas de repository.");
  }

  public final IHItemType hGetItemType(String pUriSs) throws Exception {
    throw LogMgr.newException("Cette implémentation ne gère pas de repository.");
  }

  /**
   * Fournit le mécanisme d'accès aux données binaires.
   * 
   * @return un objet qui implémente l'accès au contenu.
   */
  public final IHContentAccess hGetContentAccess() throws Exception {
    return fContentAccess;
  }

  /**
   * Surveille un workspace particulier.
   * 
   * @param pCdWsp le code identifiant le workspace
   * @return un objet qui surveille le workspace.
   */
  public IWspWatcher hCreateWspWatcher(String pCdWsp) throws Exception {
    return new WspWatcher(this, pCdWsp);
  }

  /**
   * Le suivi d'un wsp tel que le lit la dernière génération, sur celui de {@link WspWatcher} :
   * l'historique des wsp garde les clients par leur numéro (un identifiant de client qui n'en est
   * pas un n'y a aucune entrée ; null : les entrées sans client) et les types 1, 2 et 3 (mise à
   * jour, suppression, statut).
   */
  @Override
  public eu.velvevo.wsp.repos.IWspWatcher createWspWatcher(String pCdWsp) {
    final WspWatcher vWatcher = new WspWatcher(this, pCdWsp);
    return new eu.velvevo.wsp.repos.IWspWatcher() {
      @Override
      public String getWspCd() {
        return vWatcher.getWspCd();
      }

      @Override
      public boolean hasNewUpdts(String pIdClientToExclude) throws OutOfWatchException {
        try {
          return vWatcher.hasNewUpdts(xClientId(pIdClientToExclude));
        } catch (IWspWatcher.OutOfWatchException e) {
          throw xOutOfWatch(e);
        }
      }

      @Override
      public int countNewUpdts(int pMaxCount, String pIdClientToExclude) throws OutOfWatchException {
        try {
          return vWatcher.countNewUpdts(pMaxCount, xClientId(pIdClientToExclude));
        } catch (IWspWatcher.OutOfWatchException e) {
          throw xOutOfWatch(e);
        }
      }

      @Override
      public IDistinctUpdtIterator getNewDistinctUpdtSet(String pIdClientToExclude, int pMaxCount) throws OutOfWatchException {
        final IWspWatcher.IDistinctUpdtIterator vIt;
        try {
          vIt = vWatcher.getNewDistinctUpdtSet(xClientId(pIdClientToExclude), pMaxCount);
        } catch (IWspWatcher.OutOfWatchException e) {
          throw xOutOfWatch(e);
        }
        return new IDistinctUpdtIterator() {
          @Override
          public boolean nextUpdt() {
            return vIt.nextUpdt();
          }

          @Override
          public String getUri() {
            return vIt.getUri();
          }

          @Override
          public UriEventType getEventType() {
            switch (vIt.getUpdtType()) {
              case 1: return UriEventType.TYPE_EVENT_UPDT;
              case 2: return UriEventType.TYPE_EVENT_RM;
              case 3: return UriEventType.TYPE_EVENT_ST;
              default: return null;
            }
          }
        };
      }

      protected int xClientId(String pClientId) {
        if (pClientId == null) return -1;
        try {
          return Integer.parseInt(pClientId);
        } catch (NumberFormatException e) {
          return Integer.MIN_VALUE;
        }
      }

      protected OutOfWatchException xOutOfWatch(IWspWatcher.OutOfWatchException pLost) {
        return pLost == IWspWatcher.OUTOFWATCH_WSPLOST ? OUTOFWATCH_WSPLOST : OUTOFWATCH_CONNLOST;
      }
    };
  }


  /**
   * @return l'id du repository.
   */
  public final String hGetImplementation() {
    return "FileSystem"; //$NON-NLS-1$
  }

  /**
   * Ajoute un listener pour le repository. Si le listener est déjà dans la liste ou <code>null</code>, n'est pas ajouté.
   * 
   * @param pListener
   */
  public void addReposListener(IReposListener pListener) {
    if (pListener == null) return;
    synchronized (fReposListeners) {
      if (!fReposListeners.contains(pListener)) fReposListeners.add(pListener);
    }
  }

  /**
   * Retire un listener du référentiel
   * 
   * @param pListener si non présent ignore l'opération.
   */
  public void removeReposListener(IReposListener pListener) {
    synchronized (fReposListeners) {
      fReposListeners.remove(pListener);
    }
  }


  public boolean isServerMode() {
    return fServerMode;
  }


  public IUniverse getUniverse() {
    return (IUniverse) fUniverse;
  }

  /**
   * Les chargeurs des services de wsp, par code de service : ceux de la dernière génération que la
   * construction contient ; chaque dépôt a sa copie, qu'il peut compléter.
   */
  protected Map<String, Class<?>> fWspServiceLoaders = new HashMap<>(Map.of("skinSet", WspSvcSkinSetLoader.class, "remoteWatcher", WspSvcRemoteWatcherLoader.class));

  @Override
  public Map<String, Class<?>> getWspServiceLoaders() {
    return fWspServiceLoaders;
  }

  /**
   * La source de cet identifiant, cherchée dans les wsp du fournisseur (chargés au besoin) ; null si
   * aucun ne la contient.
   */
  @Override
  public IWspSrc getWspSrcBySrcId(String pSrcId) {
    IWspProvider vProvider = getWspProvider();
    if (vProvider == null) return null;
    for (IWspDefinition vDef : vProvider) {
      IHWorkspace vWsp = getWsp(vDef.getWspCode(), true);
      if (vWsp == null) continue;
      try {
        ISrcNode vNode = SrcFeatureIds.findNodeById(vWsp.findNodeByUri(""), pSrcId);
        if (vNode != null) return vNode.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
      } catch (Exception e) {
        LogMgr.publishException(e, "Looking for source '%s' in workspace '%s' failed.", pSrcId, vDef.getWspCode());
      }
    }
    return null;
  }
  

  public static String sRightAdminSystem = "admin"; //$NON-NLS-1$

  /**
   * The default unloads nothing and returns the full remaining count. Subclasses return what is
   * still left to unload.
   */
  protected int xUnloadItems(int pItemsToUnload) throws Exception {
    return pItemsToUnload;
  }

  /**
   * @return le nombre d'items qui étaient en cache dans l'atelier retiré.
   */
  protected final synchronized int xRemoveWsp(HWorkspaceFs pWsp) {
    // The count is read before xFireWspRemoved, which unloads the workspace.
    int vNbItems = pWsp.fItemsByUri.size();
    xFireWspRemoved(pWsp);
    return vNbItems;
  }

  protected final void xFireWspRemoved(HWorkspaceFs pWsp) {
    pWsp.wUnload();
    IReposListener[] vList;
    // Copie des listeners pour les notifier hors du verrou
    synchronized (fReposListeners) {
      vList = (IReposListener[]) fReposListeners.toArray(new IReposListener[fReposListeners.size()]);
    }
    for (int i = 0; i < vList.length; i++) {
      vList[i].wspRemoved(pWsp.hGetCodeWorkspace(), pWsp);
    }
  }

  /**
   * Notifies listeners by code only. The workspace passed is null and nothing is unloaded.
   */
  protected final void xFireWspRemoved(String pWspCode) {
    IReposListener[] vList;
    synchronized (fReposListeners) {
      vList = (IReposListener[]) fReposListeners.toArray(new IReposListener[fReposListeners.size()]);
    }
    for (int i = 0; i < vList.length; i++) {
      vList[i].wspRemoved(pWspCode, null);
    }
  }

}
