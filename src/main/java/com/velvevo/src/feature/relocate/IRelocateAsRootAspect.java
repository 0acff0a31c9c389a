package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud capable de se présenter comme racine d'un nouvel arbre (uri "").
 */
public interface IRelocateAsRootAspect {

  /**
   * Instantiates a source node. The returned node has uri "" and its descendants' uris start from
   * it.
   */
  public static final ISrcAspectDef<IRelocateAsRootAspect> TYPE = new SrcAspectDef<IRelocateAsRootAspect>(IRelocateAsRootAspect.class).instantiateSrcNode();

  /**
   * @return un nœud sur le même contenu, racine de son arbre : son uri est "" et celles de ses
   * descendants partent de lui.
   */
  public ISrcNode relocateAsRoot() throws Exception;
}
