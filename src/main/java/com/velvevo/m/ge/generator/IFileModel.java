package com.velvevo.m.ge.generator;

/**
 * Modèle de fichier d'un générateur (une page, un fichier zip...), enregistré sous son urn.
 */
public interface IFileModel {

  /** Urn sous laquelle le générateur connaît ce modèle. */
  public String hGetUrn();

  /** Etape de génération à laquelle les fichiers de ce modèle sont produits. */
  public int getStep();
}
