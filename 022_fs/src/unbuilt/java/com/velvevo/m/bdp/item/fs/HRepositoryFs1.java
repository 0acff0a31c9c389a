package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every subfolder of fRootListWsp whose name has no dot is loaded as one workspace.
 */
public class HRepositoryFs1 extends HRepositoryFsBase implements IHRepository {
  // ============================================================================================================================================================================== //
  // MODULE WORKSPACE
  // ============================================================================================================================================================================== //

  public final void wSetRootListWsp(final IHSource pRootWsp) {
    fRootListWsp = pRootWsp;
  }

  public final void wSetTransfCache(final File pTransfCache) {
    fTransfCache = pTransfCache;
  }

  public final void wSetFolderSsOfSs(IHSource pValue) {
    fFolderSsOfSs = pValue;
  }

  public final void wSetFolderGenerations(final IHSource pFolderGenerations) {
    fFolderGenerations = pFolderGenerations;
  }

  /**
   * Dossier racine des workspaces.<br/>
   * Chaque sous-dossier dont le nom ne contient pas de point est un workspace dont le code est le nom du dossier.<br/>
   */
  protected IHSource fRootListWsp = null;
  protected List fLoadedWsp = new ArrayList();
  protected List fSystemFileDefs = new ArrayList();
  protected IHSource fFolderSsOfSs = null;
  protected IHSource fFolderGenerations = null;

  @Override
  public final void wInit() throws Exception {
    // A fresh item cache array is allocated before the first refresh, discarding any previous
    // entries.
    fItems = new XItemCache[sNbItemsInCache];
    xRefreshListWsp();
  }

  /**
   * Retourne un workspace.
   */
  @Override
  public final IHWorkspace hGetWorkspace(final String pCodeWsp, final boolean pIsNew) throws Exception {
    // Only workspaces from the last refresh are searched, with a case-sensitive code match. pIsNew
    // is not consulted.
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      final HWorkspaceFs wsp = (HWorkspaceFs) fLoadedWsp.get(i);
      if (wsp.hGetCodeWorkspace().equals(pCodeWsp)) {
          return wsp;
      }
    }
    return null;
  }

  @Override
  public int hListWorkspaces(final List pList) throws Exception {
    int nb = 0;
    // Refreshing first makes added or removed workspace folders show up in the returned list.
    xRefreshListWsp();
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      final IHWorkspace wsp = (IHWorkspace) fLoadedWsp.get(i);
      pList.add(wsp.hGetCodeWorkspace());
      nb++;
    }
    return nb;
  }

  /**
   * Décharge les workspaces chargés et notifie les listeners de leur retrait.
   */
  @Override
  public synchronized void wUnload() throws Exception {
    // The loaded list itself is left unchanged.
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      final HWorkspaceFs found = (HWorkspaceFs) fLoadedWsp.get(i);
      found.wUnload();
      // Notifie la désactivation du workspace
      for (int k = 0; k < fReposListeners.size(); k++) {
        ((IReposListener) fReposListeners.get(k)).wspRemoved(found);
      }
    }
  }

  /**
   * Recharge la liste interne des workspaces, chaque wsp étant mappé à un dossier contenu dans le dossier fRootListWsp
   */
  protected final synchronized void xRefreshListWsp() throws Exception {
    if (fRootListWsp == null) return;
    final List srcList = new ArrayList();
    fRootListWsp.hListSourceChilds(srcList);
    // Liste des wsp chargés
    final HWorkspaceFs[] desactives = new HWorkspaceFs[fLoadedWsp.size()];
    // on copie les workspaces encore actifs
    fLoadedWsp.toArray(desactives);
    // fLoadedWsp sera remplacé par newLoadedWsp
    final ArrayList newLoadedWsp = new ArrayList();
    for (int i = 0; i < srcList.size(); i++) {
      final IHSource source = (IHSource) srcList.get(i);
      // 2 : dossier
      if (source.hGetStatus() == 2) {
        final String dirName = source.hGetName();
        // Les dossiers dont le nom contient un point ne sont pas des workspaces
        if (dirName.indexOf('.') < 0) {
          // Recherche éventuelle du wsp déjà existant dans la liste des wsps chargés. Si trouvé, il est rendu dans la liste des chargés.
          HWorkspaceFs found = null;
          for (int l = 0; l < desactives.length; l++) {
            found = desactives[l];
            // The match ignores case, and the workspace then takes the folder's current spelling
            // as its code.
            if (found != null && found.hGetCodeWorkspace().equalsIgnoreCase(dirName)) {
              found.fCode = dirName;
              desactives[l] = null;
              break;
            }
            found = null;
          }
          if (found == null) {
            // pas trouvé, on construit un nouveau wsp
            try {
              found = new HWorkspaceFs(this, dirName);
              // Each workspace gets its own transformation cache subfolder, named after the
              // workspace. fFolderGenerations must be set before a refresh.
              found.wInit(source, fFolderSsOfSs, fFolderGenerations.hFindRootSource(dirName), fSystemFileDefs, new File(fTransfCache, dirName), null);
              newLoadedWsp.add(found);
            } catch (final Exception e) {
              // A workspace that fails to build is left out of the list and is retried on the next
              // refresh. The failure is only logged when tracing is active.
              if (sTrace.hIsActive()) {
                HLogMgr.hPublishException(e, "Echec à la création du worksapce : " + source);
              }
            }
          } else {
            newLoadedWsp.add(found);
          }
        }
      }
    }
    // on désactive les workspaces devenus obsolètes (n'existent plus)
    for (int i = 0; i < desactives.length; i++) {
      if (desactives[i] != null) {
        final HWorkspaceFs found = desactives[i];
        xRemoveWsp(found);
      }
    }
    // The list is replaced in one assignment rather than mutated while other methods may be
    // iterating it.
    fLoadedWsp = newLoadedWsp;
  }

  public final void wAddSystemSpace(final HSystemSpaceDef pSystemSpace) {
    // This list is the one passed to every workspace built at refresh time.
    fSystemFileDefs.add(pSystemSpace);
  }
}
