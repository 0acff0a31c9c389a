package com.velvevo.s.co.source;

/**
 * Résout les alias d'uri (préfixes tels que "reun:", "refo:"...) en chemins de la source.
 */
public interface IHAliasResolver {

  /** Retourne l'uri résolue, ou pAlias inchangé s'il ne porte pas d'alias connu. */
  String hResolveAlias(String pAlias) throws Exception;

}
