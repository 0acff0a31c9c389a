package com.velvevo.m.bdp.service.repos.fs2;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Service donnant accès au référentiel des ateliers dans le système de fichiers (HRepositoryFs2) :
 * les services de workspace le retrouvent par son code (IRepositoryHandler). Il n'a pas de dialogue
 * propre.
 */
public class WServiceReposFs2 extends WService implements IRepositoryHandler {

  protected transient HRepositoryFs2 fRepos = null;

  public WServiceReposFs2(HRepositoryFs2 pRepos) {
    fRepos = pRepos;
  }

  public IWSDialog hNewDialog() {
    return null;
  }

  public final IHRepository hGetRepository() {
    return fRepos;
  }

  @Override
  public IRepository getRepository() {
    return fRepos;
  }

  /**
   * Les ateliers chargés sont déchargés quand le service est retiré.
   */
  @Override
  public void wRemoveService() throws Exception {
    super.wRemoveService();
    fRepos.unloadRepository();
  }
}
