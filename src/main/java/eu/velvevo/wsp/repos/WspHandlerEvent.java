package eu.velvevo.wsp.repos;

/**
 * Evènement de la vie d'un wsp : son chargement (le wsp est alors accessible par
 * {@link IWspHandler#getWsp()}) ou son déchargement (closed : le wsp est fermé).
 */
public class WspHandlerEvent {

  public enum EWspHandlerEvent {
    loaded, closed
  }

  public static final EWspHandlerEvent TYPE_LOADED = EWspHandlerEvent.loaded;

  /**
   * Unloaded maps to the closed value; the enum has no separate unloaded name.
   */
  public static final EWspHandlerEvent TYPE_UNLOADED = EWspHandlerEvent.closed;

  protected IWspHandler fWspHandler;

  protected EWspHandlerEvent fEventType;

  public WspHandlerEvent(IWspHandler pWspHandler, EWspHandlerEvent pEventType) {
    fWspHandler = pWspHandler;
    fEventType = pEventType;
  }

  public IWspHandler getWspHandler() {
    return fWspHandler;
  }

  public EWspHandlerEvent getEventType() {
    return fEventType;
  }

  @Override
  public String toString() {
    // Throws if the event was built without a handler.
    return fEventType + " " + fWspHandler.getCode();
  }
}
