package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

/**
 * Contexte de lecture des données d'un document : la source du document (qui résout les chemins
 * relatifs et les alias) et les préfixes de namespace déclarés à l'endroit de la donnée (pour ses XPath).
 */
public interface IHContextDonnee {

  public SrcFeaturePaths.SrcNodeResolver hGetDocSource();

  /**
   * Prefixes in scope where the data is declared, used to compile its XPaths.
   */
  public PrefixResolver hGetPrefixResolver();
}
