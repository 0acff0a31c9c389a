package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.HModuleLoader;

/**
 * Chargeur d'une facette : un chargeur de module (élément "module" de la déclaration du type
 * d'item) dont la sous-classe crée la facette sur l'ItemType fItemType et l'y enregistre sous son
 * code (wSetModule).
 */
public abstract class FacetLoader extends HModuleLoader {

  public FacetLoader() {
    // Adds nothing to HModuleLoader construction; the subclass creates the facet.
    super();
  }
}
