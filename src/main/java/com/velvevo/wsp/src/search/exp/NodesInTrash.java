package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

/**
 * Sélectionne les noeuds en corbeille issus de la source de chemin startPath ou de ses descendants
 * (tout le workspace si startPath est vide).
 */
public class NodesInTrash extends ExpStartPathBase {

  /**
   * The id is the fully qualified class name, not a short literal as in ItemPropsNumber.
   */
  public static String ID = NodesInTrash.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
