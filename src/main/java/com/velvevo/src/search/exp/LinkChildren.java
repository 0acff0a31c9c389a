package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

/**
 * Sélectionne la source de chemin startPath et les sources qu'elle référence directement.
 */
public class LinkChildren extends ExpStartPathBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = LinkChildren.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
