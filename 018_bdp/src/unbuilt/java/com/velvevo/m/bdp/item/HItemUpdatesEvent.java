package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.transaction.IHTransaction;

/**
 * Built either for an update, which carries the item, or for a removal, which carries only the id.
 * fTypeEvent tells which one it is.
 */
public class HItemUpdatesEvent {
  
  /** Event issue d'une mise à jour de l'item */
  public static final int TYPE_EVENT_UPDATE = 1;
  
  /** Event issue d'une suppression de l'item */
  public static final int TYPE_EVENT_REMOVE = 2;
  
  /** référence workspace */
  public IHWorkspace fWsp = null;
  
  /** référence transaction */
  public IHTransaction fTrans = null;
  
  /** Référence item (seulement pour une mise à jour) */
  public IHItem fItem = null;
  
  /** Id de l'item concernée par l'event */
  public int fIdItem = 0;
  
  /** Le type d'event détecté sur l'item. Voir les constantes {@link #TYPE_EVENT_UPDATE}{@link #TYPE_EVENT_REMOVE} */
  public int fTypeEvent = 0;

  public HItemUpdatesEvent(IHWorkspace pWsp, IHItem pItem, IHTransaction pTrans) {
    fWsp = pWsp;
    fItem = pItem;
    // pItem must be non-null, and its id is read once here.
    fIdItem = pItem.hGetId();
    fTypeEvent = TYPE_EVENT_UPDATE;
    fTrans = pTrans;
  }
  
  /**
   * fItem stays null for a removal.
   */
  public HItemUpdatesEvent(IHWorkspace pWsp, int pItemId, IHTransaction pTrans) {
    fWsp = pWsp;
    fIdItem = pItemId;
    fTypeEvent = TYPE_EVENT_REMOVE;
    fTrans = pTrans;
  }
}
