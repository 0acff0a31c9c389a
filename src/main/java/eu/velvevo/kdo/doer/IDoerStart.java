package eu.velvevo.kdo.doer;

import eu.velvevo.kdo.material.IMaterial;

/**
 * Doer de départ d'un site KDO (propriété "doer.root" de la publication) : il prépare le contexte
 * puis parcourt la matière et y déclare les pages du site (DoSiteMgrBase.declarePage).
 */
public interface IDoerStart {

  /** Prépare pCtx pour le site de la matière pRoot, avant toute page. */
  public void initCtx(IMaterial pRoot, DoCtx pCtx) throws Exception;

  /** Déclare les pages du site de la matière pRoot. */
  public void start(IMaterial pRoot, DoCtx pCtx) throws Exception;
}
