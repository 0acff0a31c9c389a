package com.velvevo.m.bdp.source;

/**
 * Paramètres d'une source sur le référentiel des items, partagés par référence entre la racine et
 * toutes les sources qui en sont issues : le loader de la racine (HRootSourceBdpLoader) les
 * renseigne, les sources des items les lisent pour obtenir la vue de chaque item.
 */
public class XSourceBdpParams {

  /** Code du module de vue auquel chaque item délègue sa source ; null : le module par défaut. */
  public String fCodeModuleDeleg = null;

  /** Vrai si seuls les items qui ont le module de délégation sont montrés. */
  public boolean fShowOnlyItemWithModuleDeleg = false;

  /** Vrai si la vue d'un item est rafraîchie d'elle-même quand l'item change. */
  public boolean fModeRefreshAuto = true;

  /** Vrai si le rafraîchissement d'un chemin dans un item reprend l'item déjà chargé. */
  public boolean fRefreshOnItemOnly = false;

  /**
   * Fields are public and the object is shared by reference, so any change is seen at once by
   * every source of the root.
   */
  public XSourceBdpParams() {
  }
}
