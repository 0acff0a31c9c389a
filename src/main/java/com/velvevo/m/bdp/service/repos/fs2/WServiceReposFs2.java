package com.velvevo.m.bdp.service.repos.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.repos.WServiceRepos;

/**
 * Service donnant accès au référentiel des ateliers dans le système de fichiers (HRepositoryFs2) :
 * un service de référentiel (WServiceRepos) que les services de workspace et les espaces sur le
 * dépôt retrouvent par son code (IRepositoryHandler). Il n'a pas de dialogue propre ; quand il est
 * retiré, le dépôt décharge ses ateliers (wUnload).
 */
public class WServiceReposFs2 extends WServiceRepos {

  /**
   * The loader initializes the repository before creating this service. It is stored as given.
   */
  public WServiceReposFs2(HRepositoryFs2 pRepos) {
    fRepos = pRepos;
  }

  /**
   * The cast holds because the constructor stores an HRepositoryFs2.
   */
  @Override
  public HRepositoryFs2 getRepository() {
    return (HRepositoryFs2) fRepos;
  }

  private static final long serialVersionUID = 1L;
}
