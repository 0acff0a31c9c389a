package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

/**
 * Sélectionne la source de chemin startPath et, récursivement, les sources qui la référencent.
 */
public class LinkAsc extends ExpStartPathBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = LinkAsc.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
