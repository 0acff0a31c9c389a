package com.velvevo.m.bdp.service.repos.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.repos.WServiceRepos;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Service donnant accès au référentiel des ateliers dans le système de fichiers (HRepositoryFs2) :
 * les services de workspace le retrouvent par son code (IRepositoryHandler). Il n'a pas de dialogue
 * propre. C'est un WServiceRepos : les services de l'ancienne génération le retrouvent aussi.
 */
public class WServiceReposFs2 extends WServiceRepos implements IRepositoryHandler {

  public WServiceReposFs2(HRepositoryFs2 pRepos) {
    fRepos = pRepos;
  }

  @Override
  public IRepository getRepository() {
    return (HRepositoryFs2) fRepos;
  }

  /**
   * Les ateliers chargés sont déchargés quand le service est retiré.
   */
  @Override
  public void wRemoveService() throws Exception {
    super.wRemoveService();
    ((HRepositoryFs2) fRepos).unloadRepository();
  }
}
