/*
 * Contract for the repository that gives out workspaces and their handlers by definition code and
 * exposes the shared universe, resource and pack managers. It also creates watchers, registers
 * handler listeners and dispatches external events to workspaces.
 */
package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.res.IResMgr;

import java.util.Map;

public interface IRepository {
  /**
   * Returns the workspace itself, while getWspHandler returns its handler, which also carries load
   * status, migration state and reload.
   */
  public IHWorkspace getWsp(String pWspDefCode, boolean pEnableWaitMigration);
  
  public IWspHandler getWspHandler(String pWspDefCode, boolean pEnableWaitMigration);
  
  public IWspProvider getWspProvider();
  
  public IWspWatcher createWspWatcher(String pWspPath);

  public IUniverse getUniverse();
  public IResMgr getResMgr();
  public IPackMgr getPackMgr();
  public Map<String, Class<?>> getWspServiceLoaders();
  
  public void addWspHandlerListener(IWspHandlerListener pListener);
  public void removeWspHandlerListener(IWspHandlerListener pListener);

  public void unloadRepository();
  
  public boolean isServerMode();
  
  public void forceClientId(String pClientId);

  public IWspTypeFull getWspTypeFull(IWspTypeInst pWspTypeInst);
  
  public void dispatchExternalEvent(IWspExternalEvent pEvent);
  
  /**
   * Looks up a source by its source id alone, without a workspace code.
   */
  public IWspSrc getWspSrcBySrcId(String pSourceId);
}
