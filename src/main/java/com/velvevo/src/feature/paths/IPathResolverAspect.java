package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Résolution native des chemins (uri relative ou absolue, ou id) à partir d'un nœud, utilisée par
 * {@link SrcFeaturePaths} à la place de sa résolution nominale.
 */
public interface IPathResolverAspect {

  /**
   * SrcFeaturePaths asks for this aspect only for paths that are not ids, and before its own
   * nominal resolution, so an implementation replaces that resolution entirely.
   */
  public static final ISrcAspectDef<IPathResolverAspect> TYPE = new SrcAspectDef<IPathResolverAspect>(IPathResolverAspect.class).resolvePath()
      .instantiateSrcContent().instantiateSrcNode();

  /**
   * @param pPath le chemin à résoudre.
   * @param pFromFile vrai si un chemin relatif part du dossier parent de ce nœud, faux s'il part du
   * nœud lui-même.
   */
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception;

  /**
   * @param pPath le chemin à résoudre.
   * @param pFromFile vrai si un chemin relatif part du dossier parent de ce nœud, faux s'il part du
   * nœud lui-même.
   */
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception;
}
