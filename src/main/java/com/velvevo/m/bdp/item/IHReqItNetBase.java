package com.velvevo.m.bdp.item;

import eu.velvevo.commons.util.collections.IPredicate;

/**
 * Pointeurs d'un item sur un champ : pType vaut 1 pour les refs des champs de l'item, plus de 1 pour
 * ses liens, -1 pour les refs qui pointent sur l'item, 0 ou moins de -1 pour les liens qui le
 * pointent (HItemDefVersNet.POINTER_*).
 */
public interface IHReqItNetBase extends IHReqItNet {

  /**
   * @param pType Le type de pointeurs.
   * @param pNameNs L'espace de nom du champ, null pour tous.
   * @param pName Le nom du champ, null pour tous.
   */
  public void hSetValues(int pType, String pNameNs, String pName);

  /**
   * Sens du parcours (1 : les refs des champs de l'item, -1 : les refs qui pointent sur l'item) et
   * filtre sur le nom des champs, null pour tous. La requête Oracle ne filtre les noms qu'en SQL
   * (hSetValues) : elle n'accepte pas de filtre.
   */
  public default IHReqItNetBase setFilters(int pDir, IPredicate<String> pFilterLinkName) {
    // Any filter is refused: this request filters names only in the SQL built from hSetValues, so
    // accepting a predicate would still return the links it was meant to exclude.
    if (pFilterLinkName != null) throw new UnsupportedOperationException("Link name filters are not supported by " + getClass().getName());
    // A null namespace and name keep the pointers of every field in the direction pDir.
    hSetValues(pDir, null, null);
    return this;
  }
}
