package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Classe de base de la première implémentation de IHRepository basée sur le système de fichiers.
 * </p>
 * <p>Cette classe propose des méthodes <tt>wXXX</tt> destinées à être appelées uniquement par une <tt>IMgrWorkspace</tt></p>
 */
public class HRepositoryFs1 extends HRepositoryFsBase implements IHRepository {

  /**
   * Liste les instances encours des lais en <tt>HWspStandAlone</tt> de ce repository.
   */
  protected List fLoadedWsp = new ArrayList();

  /**
   * Liste les paramètres et valeurs des lais en <tt>HSystemSpaceDef</tt> de ce repository.
   */
  protected List fSystemFileDefs = new ArrayList();

  protected ISrcNode fFolderSsOfSs = null;

  protected Domain fDomain = new Domain();

  public HRepositoryFs1(IWUnivers pUniverse) {
    super(pUniverse);
  }

  /**
   * Doit être positionné pour se connecter au worksapce asso.
   */
  public final void wSetFolderSsOfSs(ISrcNode pFolderSsOfSs) {
    fFolderSsOfSs = pFolderSsOfSs;
  }

  /**
   * Doit être positionné pour lister les workspaces.
   */
  public final void wSetRootListWsp(ISrcNode pSource) {
    fDomain.fFolderWspContents = pSource;
  }

  /**
   * Doit être positionné pour mettre en cache.
   */
  public final void wSetTransfCache(File pFile) {
    fDomain.fTransfCache = pFile;
  }

  /**
   * Doit être positionné pour des données privées.
   */
  public final void wSetPrivateData(File pFile) {
    fDomain.fPrivateData = pFile;
  }

  /**
   * Doit être positionné pour avoir accès aux définitions des générations.
   */
  public final void wSetFolderGenerations(ISrcNode pSource) {
    fDomain.fFolderGenerations = pSource;
  }

  public final void wInit() throws Exception {

    // The w setters must be called before this so the first scan finds the folders.
    xRefreshListWsp();
  }

  @Override
  public final IHWorkspace hGetWorkspace(final String pCode, final boolean pForceToLoad) throws Exception {
    // This searches only workspaces already loaded, without refreshing, and compares codes
    // case-sensitively.
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      HWorkspaceFs vWsp = (HWorkspaceFs) fLoadedWsp.get(i);
      if (vWsp.hGetCodeWorkspace().equals(pCode)) {
        return vWsp;
      }
    }
    return null;
  }

  @Override
  public int hListWorkspaces(final List pList) throws Exception {
    int vResult = 0;
    // The list is refreshed first. Codes are appended to pList, and the count returned is only
    // those added here.
    xRefreshListWsp();
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      IHWorkspace vWsp = (IHWorkspace) fLoadedWsp.get(i);
      pList.add(vWsp.hGetCodeWorkspace());
      vResult++;
    }
    return vResult;
  }

  @Override
  public synchronized void wUnload() throws Exception {
    for (int i = 0; i < fLoadedWsp.size(); i++) {
      HWorkspaceFs vWsp = (HWorkspaceFs) fLoadedWsp.get(i);
      xFireWspRemoved(vWsp);
    }
  }

  // Détecte et synchronise les workspaces à partir des sources stockées dans le rootfolder
  protected final synchronized void xRefreshListWsp() throws Exception {
    // Without a contents folder nothing is scanned, and the loaded list stays as it is.
    if (fDomain.fFolderWspContents != null) {
      List vListSources = new ArrayList();
      fDomain.fFolderWspContents.listChildrenNodes(vListSources);
      // This is a snapshot of the current workspaces. Matched entries are nulled, so any left at
      // the end no longer have a source and are removed.
      HWspStandAlone[] vCurrentList = new HWspStandAlone[fLoadedWsp.size()];
      fLoadedWsp.toArray(vCurrentList);
      ArrayList vNewList = new ArrayList();
      for (int i = 0; i < vListSources.size(); i++) {
        ISrcNode vSource = (ISrcNode) vListSources.get(i);
        if (vSource.getContentStatus() == 2) {
          String vName = vSource.getSrcName();
          // Names containing a dot are never turned into workspaces.
          if (vName.indexOf('.') < 0) {
            // Recherche si on l'a déjà
            HWspStandAlone vWsp = null;
            for (int iWsp = 0; iWsp < vCurrentList.length; iWsp++) {
              vWsp = vCurrentList[iWsp];
              if (vWsp != null) {
                // Matching ignores case, and the workspace then takes the source's exact spelling
                // as its code.
                if (vWsp.hGetCodeWorkspace().equalsIgnoreCase(vName)) {
                  // synchro
                  vWsp.fCode = vName; // On reprend le nom tel qu'il est dans la source
                  vCurrentList[iWsp] = null;
                  break;
                }
              }
              // vWsp stays non-null after the loop only when a match was found.
              vWsp = null;
            }
            // on l'a pas déjà, on le prend là
            if (vWsp == null) {
              // A failure, including a missing generations folder, only skips this source. Since
              // it is not kept in the list, the next refresh tries it again.
              try {
                vWsp = new HWspStandAlone(this, vName);
                vWsp.wInitStandAlone(
                  vSource,
                  fFolderSsOfSs,
                  SrcFeatureRelocate.relocateAsRoot(fDomain.fFolderGenerations.findNodeChild(vName)),
                  fSystemFileDefs,
                  new File(fDomain.fTransfCache, vName),
                  new File(fDomain.fTransfCache, vName.concat("_Data")),
                  null);
                vNewList.add(vWsp);
              } catch (Exception e) {
                if (sTrace.isEnabled()) {
                  LogMgr.publishException(e, "Echec \u00e0 la cr\u00e9ation du worksapce : " + vSource, new String[0]);
                }
              }
            } else {
              // on l'a dans la liste
              vNewList.add(vWsp);
            }
          }
        }
      }
      // On retire ceux qu'on a plus
      for (int iWsp = 0; iWsp < vCurrentList.length; iWsp++) {
        if (vCurrentList[iWsp] != null) {
          xRemoveWsp(vCurrentList[iWsp]);
        }
      }
      // The list is replaced only after the full scan, so readers see either the old list or the
      // new one.
      fLoadedWsp = vNewList;
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // W Méthodes pour MgrWorkspace
  // //////////////////////////////////////////////////////////////////////////

  public final void wAddSystemSpace(HSystemSpaceDef pSystemDef) {
    // This same list is passed to every workspace created during a refresh.
    fSystemFileDefs.add(pSystemDef);
  }

}
