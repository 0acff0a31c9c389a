package com.velvevo.m.bdp.item;

/**
 * Ecouteur des mises à jour d'un item d'un workspace (IHWorkspace.hSubscribeItemUpdates) : il est
 * prévenu quand l'item est enregistré, supprimé ou change de status.
 */
public interface IHItemUpdatesListener {

  /**
   * Receives the event of each save, deletion or status change.
   */
  public void hItemUpdated(HItemUpdatesEvent pEvent);
}
