/*
 * Base for file-system repositories. It holds the universe, the provider, the server-mode flag and
 * the workspace service loaders, and it resolves a source id to its node in the owning workspace.
 * Subclasses supply the garbage collection thread.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspWatcher;
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtIdLoader;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycleLoader;
import eu.velvevo.wsp.wspsvc.remotewatcher.WspSvcRemoteWatcherLoader;
import eu.velvevo.wsp.wspsvc.responsibility.WspSvcRespLoader;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSetLoader;
import eu.velvevo.wsp.wspsvc.textcheck.WspSvcTextCheckLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class HRepositoryFsBase implements IRepository {

  public static final TracePoint sTrace = TraceMgr.register(HRepositoryFsBase.class.getName());

  /**
   * Maps each workspace service name to its loader class; the static block below fills it once.
   */
  public static final Map<String, Class<?>> DEFAULT_WSPSVC_MAP = new HashMap<>();

  static {
    DEFAULT_WSPSVC_MAP.put("skinSet", WspSvcSkinSetLoader.class);
    DEFAULT_WSPSVC_MAP.put("lifeCycle", WspSvcLifeCycleLoader.class);
    DEFAULT_WSPSVC_MAP.put("responsibilities", WspSvcRespLoader.class);
    DEFAULT_WSPSVC_MAP.put("ctId", WspSvcCtIdLoader.class);
    DEFAULT_WSPSVC_MAP.put("remoteWatcher", WspSvcRemoteWatcherLoader.class);
    DEFAULT_WSPSVC_MAP.put("textCheck", WspSvcTextCheckLoader.class); 
  }

  protected boolean fServerMode = false;

  protected IUniverse fUniverse = null;
  protected File fTransfCache = null;
  protected File fPrivateData = null;

  protected IWspProvider fWspProvider = null;

  /**
   * Each repository starts from its own copy of the defaults, so changing one instance's map
   * leaves DEFAULT_WSPSVC_MAP and other instances untouched.
   */
  protected Map<String, Class<?>> fWspServiceLoaders = new HashMap<>(DEFAULT_WSPSVC_MAP);

  protected String fAnchorServices;

  protected StreamWriter fStreamWriter;

  public HRepositoryFsBase(IUniverse pUniverse) {
    fStreamWriter = new StreamWriter(this);
    fUniverse = pUniverse;
  }
  
  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;  
  }

  @Override
  public IWspWatcher createWspWatcher(String pCdWsp) {
    return new WspWatcher(this, pCdWsp);
  }

  @Override
  public boolean isServerMode() {
    return fServerMode;
  }
  
  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }
  
  /**
   * Ensures that the garbage collection thread is running.
   */
  protected abstract void ensureGCThreadRunning();

  public void setAnchorServices(String pAnchorServices) {
    fAnchorServices = pAnchorServices;
  }

  @Override
  public Map<String, Class<?>> getWspServiceLoaders() {
    return fWspServiceLoaders;
  }

  @Override
  public IWspSrc getWspSrcBySrcId(String pSrcId) {
    // The provider names the workspace that owns the id. If there is no owner, or that workspace
    // cannot be obtained, the result is null.
    String vWspCode = fWspProvider.getWspCodeOwnerFromSrcId(pSrcId);
    if (vWspCode == null) {
      return null;
    }
    IHWorkspace vWsp = getWsp(vWspCode, true);
    if (vWsp == null) {
      return null;
    }
    // The search starts at the workspace root, which has the empty uri. A found node is returned
    // as its workspace-source aspect; otherwise the result is null.
    ISrcNode vNode = SrcFeatureIds.findNodeById(vWsp.findNodeByUri(""), pSrcId);
    return (vNode != null) ? (IWspSrc) vNode.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE) : null;
  }

}
