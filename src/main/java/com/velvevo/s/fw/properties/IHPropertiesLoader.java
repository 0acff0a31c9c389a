package com.velvevo.s.fw.properties;

/**
 * Chargeur de propriétés : lit une source (décrite par ses paramètres) et alimente un niveau d'un
 * IHProperties. Les classes de loaders sont enregistrées par type et par code dans HPropertiesMgr.
 */
public interface IHPropertiesLoader {

  /** Code du loader, sous lequel il est enregistré dans HPropertiesMgr. */
  public String hGetLoaderCode();

  /** Paramètres du loader (chemin de fichier, URL, méthode...). */
  public void hSetParameters(String pParameters);

  /** Charge le niveau pLevel de pProperties. */
  public void hLoad(IHProperties pProperties, int pLevel) throws Exception;
}
