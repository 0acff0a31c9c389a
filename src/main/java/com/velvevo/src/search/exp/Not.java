package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpUnarySubBase;

/**
 * Sélectionne les sources que sa sous-expression ne sélectionne pas.
 */
public class Not extends ExpUnarySubBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = Not.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
