/*
 * Handler for a master workspace whose definition is a stub carrying only its code, with the
 * workspace type supplied at construction. Loading creates an HWspMaster, gathers system spaces
 * and overlays from the type and its options, initializes the master with them and marks it
 * loaded. Failures are caught in activation and leave the handler failed. Saving the type is a
 * no-op and no type updater is offered.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class WspHandlerMaster extends WspHandler{

  /**
   * Copied into each workspace when xCreateWsp builds it, so a change reaches only workspaces
   * created afterwards.
   */
  public static boolean sCheckUpdateItems = false;

  /** définition du type de ce ws */
  protected WspTypeFull fWspTypeFull;

  protected int fCountCycleBeforeCleanup;

  /**
   * Minimal definition holding only the code; most getters return null, and since it is not
   * id-aware the base class keys cache and private data by the code.
   */
  public static class WspDefMaster implements IWspDefinition{
    protected String fCode;
    public WspDefMaster(String pCode){
      fCode = pCode;
    }

    @Override
    public String getWspCode() {
      return fCode;
    }

    @Override
    public String getWspAliasCode() {
      // The base constructor stores this, so a master handler's alias code is null.
      return null;
    }

    @Override
    public ISrcNode getSrcRootContent() {
      // With this null, getContentRoot falls back to null unless the type declares a content
      // source system.
      return null;
    }

    @Override
    public ISrcNode getSrcRootGen() {
      return null;
    }

    @Override
    public ISrcNode getPrivateDataFolder(String pRelPath) throws Exception {
      return null;
    }

    @Override
    public Element getWspProperties(Object... pOptions) {
      return null;
    }

    @Override
    public IWspProvider getWspProvider() {
      return null;
    }

    @Override
    public String getWspTitle() {
      return null;
    }

    @Override
    public IWspTypeInst getWspType() {
      return null;
    }

    @Override
    public Object getWspParam(String pKey) {
      return null;
    }

    @Override
    public void updateWspType(IWspTypeInst pTypeInst) {}

    @Override
    public void updateWspParams(Map<String, Object> pParams) throws Exception {}

    @Override
    public void deleteWsp(@Nullable Map<String, Object> pDeleteParams) throws Exception {
      // Deleting a master workspace through its definition always fails.
      throw new ScException("Not implemented");
    }

    @Override
    public boolean isIdAware() {
      return false;
    }

    @Override
    public DOMCanonizer.ECanonizerMode getXmlCanonizerMode() {
      return DOMCanonizer.ECanonizerMode.nsOnly;
    }

    @Override
    public boolean isPublicWsp() {
      return false;
    }

    @Override
    public void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions) {}

    @Override
    public List<Object> listDependencies() {
      return null;
    }

    @Override
    public String canonizeRefUri(String pUriRef) {
      // URIs are returned unchanged.
      return pUriRef;
    }

    @Override
    public WspMeta buildWspMeta() {
      return null;
    }


  }

  /**
   * Création de l'objet représentant le ws
   *
   * @param pRepos
   * @param pWspCd
   */
  public WspHandlerMaster(HRepositoryFs2 pRepos, String pWspCd, WspTypeFull pWspTypeFull) {
    // The stub definition is built from the code alone before the type is stored.
    super(pRepos, new WspDefMaster(pWspCd));
    fWspTypeFull = pWspTypeFull;
  }

  @Override
  public WspTypeFull getWspType() {
    return fWspTypeFull;
  }

  @Override
  public boolean isMaster() {
    return true;
  }

  @Override
  protected void xCreateWsp() {
    fWsp = new HWspMaster(fRepos, fWspDefinition, this);
    fWsp.fCheckUpdateItems = sCheckUpdateItems;
  }

  @Override
  protected void xActivateWsp() {
    assert (Thread.holdsLock(this));
    try {
      // Liste des system spaces Preloaded/Ondemand (si présents)
      List<HSystemSpaceDef> vListSpaceDefs = new ArrayList<>();
      // Walks the type and all its options; a missing required resource throws and ends in the
      // catch below.
      xLoadSystemSpaces(getWspType(), vListSpaceDefs);
      // Initialisation du ws master
      ((HWspMaster) fWsp).wInitMaster(fRepos.fFolderSsOfSs, vListSpaceDefs, xFillOverlaysSs(getWspType(), new ArrayList<>()));
      xSetWspLoaded();
    } catch (Throwable e) {
      fExceptionOnLoad = e;
      xSetWspUnloaded(EWspHandlerStatus.failed);
      LogMgr.publishException(e, "Loading workspace '" + getCode() + "' failed.");
    }
  }

  /**
   * The base version clears the cache and writes the type to the definition; a master keeps
   * neither.
   */
  @Override
  protected void xSaveWspType(IWspTypeFull pWspTypeFull) {
    //Nothing to save
  }

  /**
   * Returns null without loading the workspace, unlike the base method.
   */
  @Override
  public IWspTypeUpdater newWspTypeUpdater(IWspTypeFull pNewWspTypeInst) {
    //Nothing to update
    return null;
  }



}
