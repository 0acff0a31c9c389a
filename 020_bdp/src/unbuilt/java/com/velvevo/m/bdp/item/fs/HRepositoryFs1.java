/*
 * Keeps the list of workspaces of a file-system repository, one per sub-folder of fRootListWsp,
 * and reloads it on demand. Each refresh keeps the loaded HWorkspaceFs objects whose folder still
 * exists, creates new ones from the folders and definitions held here, and removes those whose
 * folder has gone. The setters must run before wInit, which sizes the item cache and performs the
 * first refresh.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HRepositoryFs1 extends HRepositoryFsBase implements IHRepository {
  protected IHSource fRootListWsp = null;
  protected List fLoadedWsp = new ArrayList();
  /**
   * Definitions passed to each workspace created after they are added.
   */
  protected List fSystemFileDefs = new ArrayList();

  protected IHSource fFolderSsOfSs = null;

  /**
   * @param pFolderSsOfSs The fFolderSsOfSs to set.
   */
  public final void wSetFolderSsOfSs(IHSource pFolderSsOfSs) {
    fFolderSsOfSs = pFolderSsOfSs;
  }

  protected IHSource fFolderGenerations = null;

  public final void wSetRootListWsp(IHSource pRootListWsp) {
    fRootListWsp = pRootListWsp;
  }

  /**
   * @param pTransfCache The fTransfCache to set.
   */
  public final void wSetTransfCache(File pTransfCache) {
    fTransfCache = pTransfCache;
  }

  /**
   * @param pFolderGenerations The fFolderGenerations to set.
   */
  public final void wSetFolderGenerations(IHSource pFolderGenerations) {
    fFolderGenerations = pFolderGenerations;
  }

  public final void wInit() throws Exception {
    fItems = new XItemCache[sNbItemsInCache];
    xRefreshListWsp();
  }

  /**
   * Looks only in the list from the last refresh, with a case-sensitive match, and returns null
   * for unknown codes.
   */
  public final IHWorkspace hGetWorkspace(String pCodeWsp, String pCodeRepository) throws Exception {
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      HWorkspaceFs vWsp = (HWorkspaceFs)fLoadedWsp.get(i);
      if (vWsp.hGetCodeWorkspace().equals(pCodeWsp)) { return vWsp; }
    }
    return null;
  }

  /**
   * Refreshes first, so folders added or removed since the last call are reflected in the returned
   * codes.
   */
  public int hListWorkspaces(List pCodeRepositoryList) throws Exception {
    int vCount = 0;

    xRefreshListWsp();
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      IHWorkspace vWsp = (IHWorkspace)fLoadedWsp.get(i);
      pCodeRepositoryList.add(vWsp.hGetCodeWorkspace());
      vCount++;
    }
    return vCount;
  }

  public synchronized void wUnload() throws Exception {
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      HWorkspaceFs vWsp = (HWorkspaceFs)fLoadedWsp.get(i);
      vWsp.wUnload();
    }
  }

  protected final synchronized void xRefreshListWsp() throws Exception {
    if (fRootListWsp != null) {
      List vNewFolderWsp = new ArrayList();
      fRootListWsp.hListSourceChilds(vNewFolderWsp);
      HWorkspaceFs[] vOldIndexWsp = new HWorkspaceFs[fLoadedWsp.size()];
      fLoadedWsp.toArray(vOldIndexWsp);
      ArrayList vNewLoadedWsp = new ArrayList();
      int i = 0;
      for (i = 0; i < vNewFolderWsp.size(); i++) {
        IHSource vFolderWsp = (IHSource)vNewFolderWsp.get(i);
        if (vFolderWsp.hGetStatus() == 2) {
          String vNameWsp = vFolderWsp.hGetName();
          // Only folders whose name contains no '.' become workspaces.
          if (vNameWsp.indexOf('.') < 0) {
            HWorkspaceFs vWsp = null;
            for (int j = 0; j < vOldIndexWsp.length; j++) {
              vWsp = vOldIndexWsp[j];
              // Matching ignores case. Clearing the slot marks the workspace as still present, and
              // its code takes the folder's current spelling.
              if (vWsp != null && vWsp.hGetCodeWorkspace().equalsIgnoreCase(vNameWsp)) {
                vWsp.fCode = vNameWsp; // TODO la casse du code Workspace
                vOldIndexWsp[j] = null;
                break;
              }
              vWsp = null;
            }
            if (vWsp == null) {
              try {
                vWsp = new HWorkspaceFs(this, vNameWsp);
                // A workspace that fails to initialise is left out, and it is logged only when
                // tracing is active.
                vWsp.wInit(vFolderWsp, fFolderSsOfSs, fFolderGenerations.hFindRootSource(vNameWsp), fSystemFileDefs, new File(fTransfCache, vNameWsp), null);
                vNewLoadedWsp.add(vWsp);
              } catch (Exception e) {
                if (sTrace.hIsActive()) {
                  HLogMgr.hPublishException(e, "Echec à la création du worksapce : " + vFolderWsp);
                }
              }
            } else {
              vNewLoadedWsp.add(vWsp);
            }
          }
        }
      }
      // Les dossiers non parcourus correspondent à des workspaces effacés. On les décharge.
      for (i = 0; i < vOldIndexWsp.length; i++) {
        HWorkspaceFs vWsp = vOldIndexWsp[i];
        if (vWsp != null) {
          xRemoveWsp(vWsp);
        }
      }
      // The list is swapped in only once it is complete.
      fLoadedWsp = vNewLoadedWsp;
    }
  }

  public final void wAddSystemSpace(HSystemSpaceDef pSystemSuDef) {
    fSystemFileDefs.add(pSystemSuDef);
  }
}
