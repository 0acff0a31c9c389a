/*
 * Provides the workspace handler for a type's master tree. It is built from a code and an already
 * loaded type, and creates an HWspMaster in place of the stand-alone workspace. That workspace is
 * initialised only from the repository's shared system-space folder and the type's system spaces
 * and overlays. Saving the type, local auto-update and type updaters are all switched off. The
 * nested definition returns null or does nothing for most queries. Loading still runs through the
 * inherited xLoadWspHandler and xActivateWsp chain.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Un WspHandler allégé pour l'arbre 'master' d'un atelier
 *
 */
public class WspHandlerMaster extends WspHandler {

  public WspHandlerMaster(HRepositoryFs2 pRepos, String pWspCode, WspType pWspType) {
    super(pRepos, new WspDefMaster(pWspCode));
    // Setting the type here makes xLoadWspHandler skip the repository type load, as long as the
    // given type is not null.
    fWspType = pWspType;
  }

  @Override
  protected void xCreateWsp() {
    fWsp = new HWspMaster(fRepos, fWspDefinition);
    // Item update checks are off for the master tree whatever the repository setting is.
    fWsp.fCheckUpdateItems = false;
    fWsp.fActorMgr = fActorMgr;
  }

  @Override
  protected void xActivateWsp() {
    try {
      // Vérifier si l'atelier auto-updatable est à jour avec une version stable
      int nbDwl = fListDownloads != null ? fListDownloads.size() : 0;
      List lListOverlaysSs = new ArrayList();
      xLoadSystemSpaces(getWspType(), lListOverlaysSs);
      // A change in the download count means loading the system spaces queued remote resources, so
      // the workspace is not initialised yet.
      if (nbDwl != (fListDownloads != null ? fListDownloads.size() : 0)) {
        return;
      }
      ((HWspMaster) fWsp).wInitMaster(fRepos.fFolderSsOfSs, lListOverlaysSs, xFillOverlaysSs(getWspType(), new ArrayList()));
      xSetWspLoaded();
    }
    catch (Throwable e) {
      xSetWspUnloaded(-1);
      fExceptionOnLoad = e;
      LogMgr.publishException(e, "Echec au chargement de l'atelier '" + getCode() + "' (après tentative de téléchargement de ressources distantes).");
    }
  }

  @Override
  public boolean isMaster() {
    return true;
  }

  /**
   * Left empty so the type is never written to metadata; WspDefMaster.writeWspMeta would drop it
   * anyway.
   */
  @Override
  protected void xSaveWspType(WspType pWspType) throws Exception {
  }

  protected WspType xLoadWspType(ISrcContent pSrcWspType) throws Exception {
    return getWspType();
  }

  /**
   * The type is returned unchanged, so fNeedMigration and fNeedSaveWspType stay false.
   */
  protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception, IOException {
    return pWspType;
  }

  /**
   * A master tree cannot be switched to another type, so no updater is given.
   */
  @Override
  public IWspTypeUpdater newWspTypeUpdater(IWspTypeFull pWspType) {
    return null;
  }

  protected void xUpdateListUsers(InputStream pIs) throws Exception {
    throw LogMgr.newException("bug : call xUpdateListUsers() on WspMaster.");
  }

  protected void initWspHandler() throws Exception {

  }

  /**
   * A definition that carries only the code. Its roots, properties, provider and title are null,
   * meta reads and writes do nothing, deleteWsp throws, and access is always granted.
   */
  public static class WspDefMaster implements IWspDefinition {
    protected String fCode;

    public WspDefMaster(String pCode) {
      fCode = pCode;
    }

    public String getWspCode() {
      return fCode;
    }

    public ISrcNode getSrcRootContent() throws Exception {
      return null;
    }

    public ISrcNode getSrcRootGen() throws Exception {
      return null;
    }

    public ISrcNode getPrivateDataFolder(String pNodeRelPath) throws Exception {
      return null;
    }

    public Element getWspProperties() {
      return null;
    }

    public IWspProvider getWspProvider() {
      return null;
    }

    public String getWspTitle() {
      return null;
    }

    public void readWspMeta(IFragmentSaxHandler pXmlReader) throws Exception {
    }

    public void writeWspMeta(InputStream pIs) throws Exception {
    }

    public void updateWsp(Map<String, Object> pParams) throws Exception {
    }

    public void deleteWsp(Map<String, Object> pParams) throws Exception {
      throw new Exception("Not implemented");
    }

    public boolean controlAccess(IUser pUser, Permission pPermission) {
      return true;
    }
  }

}
