package com.velvevo.src.feature.versions;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud dont on peut figer une version, avec des options propres à la source qui le porte.
 */
public interface IVersionableNodeAspect {

  /**
   * Declared as writing content, not as instantiating nodes. Restricting wrappers may hand it out
   * once their rights check passes.
   */
  public static final ISrcAspectDef<IVersionableNodeAspect> TYPE = new SrcAspectDef<IVersionableNodeAspect>(IVersionableNodeAspect.class).writeContent();

  /**
   * Fige l'état courant du nœud.
   */
  public void createNetVersion(Object... pOptions) throws Exception;
}
