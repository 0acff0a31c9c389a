package com.velvevo.src.feature.drf;

import com.velvevo.src.ISrcNode;

/**
 * Brouillons ({@link IDrfAspect}) : un nœud hors couche de brouillon n'a rien à valider ni à
 * annuler.
 */
public class SrcFeatureDrf {

  /**
   * Reporte le brouillon du nœud dans l'espace de référence ; sans effet hors couche de brouillon.
   */
  public static void commitDraft(ISrcNode pNode) throws Exception {
    // Outside a draft layer, commit does nothing and throws nothing.
    IDrfAspect vAspect = pNode.getAspect(IDrfAspect.TYPE);
    if (vAspect != null) vAspect.commitDraft();
  }

  /**
   * @return vrai si un brouillon a été abandonné, faux hors couche de brouillon.
   */
  public static boolean revertDraft(ISrcNode pNode) throws Exception {
    IDrfAspect vAspect = pNode.getAspect(IDrfAspect.TYPE);
    // revertDraft is called only when the aspect exists. Outside a layer the result is false.
    return vAspect != null && vAspect.revertDraft();
  }

  /**
   * @return l'état du nœud dans sa couche de brouillon, null hors couche de brouillon.
   */
  public static EDrfState getDrfState(ISrcNode pNode, boolean pCheckUpdates) throws Exception {
    // Here null means "not in a draft layer". That differs from notOverriden, which is a node in a
    // layer with no draft.
    IDrfAspect vAspect = pNode.getAspect(IDrfAspect.TYPE);
    return vAspect != null ? vAspect.getDrfState(pCheckUpdates) : null;
  }
}
