package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.transaction.IHTransaction;

/**
 * Evenement provoqué par tout ajout, suppression ou modification sur un item.
 */
public class HItemUpdatesEvent {
  public final static byte TYPE_EVENT_UPDATE = 1;
  public final static byte TYPE_EVENT_REMOVE = 2;
  public final static byte TYPE_EVENT_STATUS = 3;

  /** workspace où se trouve l'item */
  public IHWorkspace fWsp = null;
  /** Transaction lors de laquelle intervient les modifications sur l'item */
  public IHTransaction fTrans = null;
  /** Identifiant du client ayant provoqué l'évènement */
  public int fClientId = -1;
  /** Item créé ou modifié */
  public IHItem fItem = null;
  /** Uri de l'item considéré */
  public String fUriItem = IHItemDef.URI_NULL;

  /** Type d'évènement */
  public int fTypeEvent = 0;

  /**
   * Update event. The URI is read from pItem, so pItem must not be null.
   */
  public HItemUpdatesEvent(IHWorkspace pWsp, IHItem pItem, IHTransaction pTrans, int pClientId) {
    super();
    fWsp = pWsp;
    fItem = pItem;
    fUriItem = pItem.getUri();
    fTypeEvent = TYPE_EVENT_UPDATE;
    fTrans = pTrans;
    fClientId = pClientId;
  }

  /**
   * Remove event. Only the URI is known, so fItem stays null. Neither constructor produces
   * TYPE_EVENT_STATUS.
   */
  public HItemUpdatesEvent(IHWorkspace pWsp, String pUriItem, IHTransaction pTrans, int pClientId) {
    super();
    fWsp = pWsp;
    fUriItem = pUriItem;
    fTypeEvent = TYPE_EVENT_REMOVE;
    fTrans = pTrans;
    fClientId = pClientId;
  }

}
