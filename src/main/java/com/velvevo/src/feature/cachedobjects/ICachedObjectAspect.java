package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * Source qui garde en cache des objets construits à partir de son contenu (son DOM...). Chaque
 * sorte d'objet a sa définition d'aspect (ex : {@link SrcFeatureCachedObjects#DOM_ASPECT_TYPE}),
 * de classe ICachedObjectAspect : la source rend cet aspect pour les sortes qu'elle tient en cache.
 */
public interface ICachedObjectAspect {

  /**
   * @param pCacheDef la sorte d'objet demandée.
   * @param pCheckUpdates vrai pour reconstruire l'objet si le contenu a changé depuis sa mise en
   * cache.
   * @return l'objet, ou un {@link SrcFeatureCachedObjects.CachedObject} qui le porte avec la date du
   * contenu dont il est issu ; null si le contenu n'existe pas.
   */
  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) throws Exception;
}
