package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpListSubBase;

/**
 * Sélectionne les sources sélectionnées par au moins un de ses membres.
 */
public class Or extends ExpListSubBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = Or.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
