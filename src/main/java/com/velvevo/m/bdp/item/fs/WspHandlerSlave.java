/*
 * Provides the handler for a slave tree of a workspace. On each activation it runs the local
 * auto-update check on its own type, then asks the repository for the master handler of that type.
 * Its HWspSlave is built on the master's workspace only once the master is loaded.
 */
package com.velvevo.m.bdp.item.fs;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Un WspHandler pour les arbre 'slave' d'un atelier
 *
 */
public class WspHandlerSlave extends WspHandler {
  
  protected WspHandler fWspMaster = null;
  
  public WspHandlerSlave(HRepositoryFs2 pRepos, IWspDefinition pWspDef) {
    super(pRepos, pWspDef);
  }
  
  @Override
  protected void xCreateWsp() {
    fWsp = new HWspSlave(fRepos, fWspDefinition);
    fWsp.fCheckUpdateItems = fRepos.fCheckUpdateItems;
    fWsp.fActorMgr = fActorMgr;
  }
  
  @Override
  protected void xActivateWsp() {
    try {
      fWspType = xCheckLocalAutoUdate(fWspType);
      fWspMaster = fRepos.xGetWspMaster(fWspType); 
      // Master status 3 means loaded and -1 means failed. Any other status (not started, loading,
      // downloading or migrating) leaves this slave back at 0.
      switch (fWspMaster.getStatusCode()) {
        case 3:
          // Vérifier si l'atelier auto-updatable est à jour avec une version stable
          int nbDwl = fListDownloads != null ? fListDownloads.size() : 0;
          List lListOverlaysSs = new ArrayList();
          xLoadSystemSpaces(getWspType(), lListOverlaysSs);
          if (nbDwl != (fListDownloads != null ? fListDownloads.size() : 0)) {
            // Des téléchargements sont en cours
            return;
          }
          ((HWspSlave)fWsp).wInitSlave((HWspMaster)fWspMaster.getWsp(), getContentRoot(), getFolderGeneration(), new File(fRepos.fTransfCache, getCode()), new File(fRepos.fPrivateData, getCode()), lListOverlaysSs);
          if (fNeedSaveWspType) {
            xSaveWspType(getWspType());
          }
          xSetWspLoaded();
          break;
        case -1:
          // A master failure becomes this slave's failure, and the master's load exception is kept
          // as the cause.
          throw new Exception("Loading workspace definition failed.", fWspMaster.getExceptionOnLoad());
        default:
          // On reste en 0
          fStatusWsp = 0;
          notifyAll();
          break;
      }
    }
    catch (Exception e) {
      xSetWspUnloaded(-1);
      fExceptionOnLoad  = e;
      LogMgr.publishException(e, "Echec au chargement de l'atelier '" + getCode() + "' (après tentative de téléchargement de ressources distantes).");
    }
  }

}
