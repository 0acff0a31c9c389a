package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpListSubBase;

/**
 * Sélectionne les sources sélectionnées par tous ses membres.
 */
public class And extends ExpListSubBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = And.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
