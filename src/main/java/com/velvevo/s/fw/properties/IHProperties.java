package com.velvevo.s.fw.properties;

/**
 * Jeu de propriétés d'un type donné (énumération, liste de chaines...), identifié par son code et
 * géré par HPropertiesMgr. Ses valeurs sont chargées par niveau (HPropertiesMgr.LEVEL_*) par des
 * IHPropertiesLoader.
 */
public interface IHProperties {

  /** Code du jeu de propriétés, unique pour son type. */
  public String hGetCode();

  /** Code du type, sous lequel la classe est enregistrée dans HPropertiesMgr. */
  public String hGetTypeCode();

  /** Libellé du jeu de propriétés pour le niveau pLevel. */
  public void hSetDisplayName(String pDisplayName, int pLevel);

  /** Mémorise le loader qui a chargé le niveau pLevel. */
  public void hSetLoader(IHPropertiesLoader pLoader, int pLevel);
}
