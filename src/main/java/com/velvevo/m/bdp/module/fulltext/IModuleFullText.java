package com.velvevo.m.bdp.module.fulltext;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.search.exp.FullText;

/**
 * Module de recherche en texte intégral d'un type d'item : cherche des textes dans le contenu d'un
 * item.
 */
public interface IModuleFullText extends IHModule {

  /**
   * @param pTextSearch Les textes cherchés.
   * @param pWithDetails true pour détailler les occurrences trouvées dans le résultat.
   * @return Le résultat (avec son score), null si l'item ne contient pas les textes.
   */
  public FullText.FullTextResults match(IHItemDef pItemDef, String[] pTextSearch, boolean pWithDetails) throws Exception;
}
