package com.velvevo.src.feature.history;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud d'historique ou de corbeille (restauré par {@link IRestoreNodeAspect}) qui peut être
 * supprimé définitivement.
 */
public interface IRestorableNodeAspect {

  /**
   * deletePermanentlyNode throws AspectNotFoundException when this aspect is missing, unlike the
   * other history lookups, which return null.
   */
  public static final ISrcAspectDef<IRestorableNodeAspect> TYPE = new SrcAspectDef<IRestorableNodeAspect>(IRestorableNodeAspect.class).writeContent();

  /**
   * Supprime ce nœud de l'historique ou de la corbeille.
   */
  public void deletePermanently() throws Exception;
}
