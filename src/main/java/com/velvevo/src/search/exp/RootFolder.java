package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

/**
 * Sélectionne les sources situées sous le dossier de chemin startPath.
 */
public class RootFolder extends ExpStartPathBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = RootFolder.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
