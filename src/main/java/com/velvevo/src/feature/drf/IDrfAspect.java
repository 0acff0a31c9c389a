package com.velvevo.src.feature.drf;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud d'une couche de brouillon : ses modifications restent dans le brouillon jusqu'à leur
 * validation dans l'espace de référence, ou leur annulation.
 */
public interface IDrfAspect {

  /**
   * SrcFeatureDrf treats a node without this aspect as outside any draft layer, so only nodes of a
   * layer return it.
   */
  public static final ISrcAspectDef<IDrfAspect> TYPE = new SrcAspectDef<IDrfAspect>(IDrfAspect.class).readMeta().writeContent();

  /**
   * Reporte le brouillon du nœud dans l'espace de référence.
   */
  public void commitDraft() throws Exception;

  /**
   * Abandonne le brouillon du nœud : il redevient celui de la référence.
   * 
   * @return vrai si un brouillon a été abandonné.
   */
  public boolean revertDraft() throws Exception;

  /**
   * @param pCheckUpdates vrai pour relire l'état dans la source plutôt que dans un cache.
   */
  public EDrfState getDrfState(boolean pCheckUpdates) throws Exception;
}
