package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud d'historique ou de corbeille qui peut être restauré à la place du nœud dont il est une
 * version, ou supprimé définitivement.
 */
public interface IRestorableNodeAspect {

  public static final ISrcAspectDef<IRestorableNodeAspect> TYPE = new SrcAspectDef<IRestorableNodeAspect>(IRestorableNodeAspect.class).writeContent()
      .instantiateSrcNode();

  /**
   * @return le nœud restauré.
   */
  public ISrcNode restoreNode() throws Exception;

  /**
   * Supprime ce nœud de l'historique ou de la corbeille.
   */
  public void deletePermanently() throws Exception;
}
