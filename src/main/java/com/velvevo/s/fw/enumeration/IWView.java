package com.velvevo.s.fw.enumeration;

/**
 * Vue sur une liste énumérée : sous-ensemble d'identifiants de valeurs à afficher.
 */
public interface IWView {

  /** Liste des identifiants de la vue, sous la forme enregistrée dans les fichiers. */
  public String xSaveToBundle();
}
