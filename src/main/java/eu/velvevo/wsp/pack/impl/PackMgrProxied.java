/*
 * Presents another pack manager as its own: every lookup of packs, resources and type or option
 * definitions is passed to the sub-manager set through setSubPackMgr, while install and uninstall
 * always throw an ScException. Setting the resource manager or executor does nothing, and neither
 * do the init and close calls, so the sub-manager's lifecycle is left alone. As an IPackListener,
 * it relays each pack update it receives to the listeners registered on it.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackListener;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Pack manager proxied : il contient un sous-packMgr qui contient les packs.
 * Tous les appels sont délégués au sous-packMgr, à l'exception des méthodes install / uninstall.
 */
public class PackMgrProxied implements IPackMgr, IPackListener {
  /**
   * Sous PackMgr qui contient les définitions des packs
   */
  protected IPackMgr fSub;
  
  /**
   * Liste des listeners.
   */
  protected SecuredBag<IPackListener> fListeners;

  public IPackMgr getSubPackMgr() {
    return fSub;
  }

  /**
   * The sub-manager must be set before any delegating method is called, since each of them
   * dereferences fSub directly.
   */
  public void setSubPackMgr(IPackMgr pSub) {
    fSub = pSub;
  }

  @Override
  public IPack installPack(InputStream pJarStream, boolean pAsynch) throws Exception {
   // Rejects every install, asynchronous or not, without touching the sub-manager.
   throw new ScException("Install pack not allowed");
  }

  @Override
  public void uninstallPack(IPack pPack) throws Exception {
    throw new ScException("unnstall pack not allowed");
  }

  @Override
  public IPack getPack(String pIdPack) throws Exception {
    return fSub.getPack(pIdPack);
  }

  @Override
  public @NotNull List<IPack> listAllPacks(List<IPack> pList) throws Exception {
    return fSub.listAllPacks(pList);
  }

  @Override
  public <R> R inPacks(Function<IPack, R> pCb) {
    return fSub.inPacks(pCb);
  }

  @Override
  public IRes findRes(String pKeyRes, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    return fSub.findRes(pKeyRes, pLang, pMaxVersion, pMinVersion);
  }

  @Override
  public IWspTypeDef findWspTypeDef(String pKey, String pPreferedLang, ScVersion pMaxVersion, ScVersion pMinVersion, boolean pSearchInPackInError) {
    return fSub.findWspTypeDef(pKey, pPreferedLang, pMaxVersion, pMinVersion, pSearchInPackInError);
  }

  @Override
  public List<IWspOptionDef> findWspOptionDefForParent(String pParentKey, String pParentLang, ScVersion pParentVersion) {
    return fSub.findWspOptionDefForParent(pParentKey, pParentLang, pParentVersion);
  }

  @Override
  public List<IWspTypeDef> findLatestWspTypeDef(boolean pIncludeOptions) {
    return fSub.findLatestWspTypeDef(pIncludeOptions);
  }

  @Override
  public void addPackListener(IPackListener pListener) {
    // The bag is created on first registration, so a proxy with no listeners holds no bag at all.
    if(fListeners == null) 
      fListeners = new SecuredBag<>();
    fListeners.add(pListener);
  }

  @Override
  public void removePackListener(IPackListener pListener) {
    // Removing a listener before any registration does nothing.
    if(fListeners == null) return;
    fListeners.remove(pListener);
  }

  @Override
  public IResMgr getResMgr() {
    // The resource manager always comes from the sub-manager; setResMgr below ignores its
    // argument.
    return fSub.getResMgr();
  }

  @Override
  public void setResMgr(IResMgr pResMgr) {
    //NOP
  }

  @Override
  public void setExecutor(IExecutor pExecutor) {
    //NOP
  }

  @Override
  public void initPackMgr() throws Exception {
    //NOP
  }

  @Override
  public void closePackMgr() {
    //NOP
  }

  @Override
  public void onPackUpdate(IPack pPack, EventType pEventType) {
    if(fListeners != null) {
      // Listeners are iterated through asFrozenList of the bag rather than the bag itself; if no
      // listener was ever added, nothing happens.
      for(IPackListener vListener : fListeners.asFrozenList()) {
        vListener.onPackUpdate(pPack, pEventType);
      }
    }
  }


}
