package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

/**
 * Fichier produit par une génération : son noeud de destination et le modèle qui le produit.
 */
public interface IDynamicFile {

  /** Noeud de destination où le fichier est écrit. */
  public ISrcNode getDestFile();

  /** Uri du fichier dans la destination. */
  public String getDestUri();

  /** Url du fichier dans la publication (son uri si aucune url n'est fixée). */
  public String getDestUrl();

  /**
   * This is the model that produced the file; its urn is written into navigation scripts.
   */
  public IFileModel getFileModel();
}
