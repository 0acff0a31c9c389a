package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud cible qui fait lui-même la copie ou le déplacement d'un autre nœud vers lui (pour tenir à
 * jour ses ids, ses liens, son index...). {@link SrcFeatureCopyMove} le lui demande avant de
 * recourir à la copie générique.
 */
public interface ICopyMoveAspect {

  /**
   * Copy and move ask the resolved target for this aspect, never the source, so only the receiving
   * tree decides how it takes the nodes in.
   */
  public static final ISrcAspectDef<ICopyMoveAspect> TYPE = new SrcAspectDef<ICopyMoveAspect>(ICopyMoveAspect.class).writeContent();

  /**
   * Copie pFrom (et ses descendants) à la place de ce nœud.
   */
  public void copyFrom(ISrcNode pFrom) throws Exception;

  /**
   * Déplace pFrom (et ses descendants) à la place de ce nœud.
   */
  public void moveFrom(ISrcNode pFrom) throws Exception;
}
