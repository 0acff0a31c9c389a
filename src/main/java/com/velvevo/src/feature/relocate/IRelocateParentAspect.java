package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud qui accueille des enfants relocalisés : il les rend quand on lui demande leur uri.
 */
public interface IRelocateParentAspect {

  /**
   * Declared as writing content, because registering a relocated child changes what this node
   * returns for pChildUri.
   */
  public static final ISrcAspectDef<IRelocateParentAspect> TYPE = new SrcAspectDef<IRelocateParentAspect>(IRelocateParentAspect.class).writeContent();

  /**
   * Enregistre pChild sous l'uri pChildUri.
   */
  public void setRelocatedChild(ISrcNode pChild, String pChildUri) throws Exception;
}
