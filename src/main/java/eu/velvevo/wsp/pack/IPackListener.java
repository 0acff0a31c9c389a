package eu.velvevo.wsp.pack;

/**
 * Prévenu de l'ajout et du retrait des packs d'un {@link IPackMgr}.
 */
public interface IPackListener {

  public enum EventType {
    addedPack, removedPack
  }

  /**
   * pEventType tells whether pPack was added or removed.
   */
  public void onPackUpdate(IPack pPack, EventType pEventType);

}
