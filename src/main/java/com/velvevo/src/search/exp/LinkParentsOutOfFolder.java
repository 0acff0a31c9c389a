package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

/**
 * Sélectionne les sources situées hors du dossier de chemin startPath qui référencent les sources de ce dossier.
 */
public class LinkParentsOutOfFolder extends ExpStartPathBase {

  /**
   * The identifier is the fully qualified class name, so moving or renaming the class changes it.
   */
  public static String ID = LinkParentsOutOfFolder.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }
}
