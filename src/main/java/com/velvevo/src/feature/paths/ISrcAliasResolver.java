package com.velvevo.src.feature.paths;

/**
 * Résout les alias des chemins (ex : une url de publication ou un préfixe propre à un générateur)
 * avant leur résolution dans l'arbre des sources, voir {@link SrcFeaturePaths.SrcNodeResolver}.
 */
public interface ISrcAliasResolver {

  /**
   * @return le chemin désigné par pAlias, ou pAlias lui-même s'il n'est pas un alias.
   */
  public String resolveAlias(String pAlias) throws Exception;
}
