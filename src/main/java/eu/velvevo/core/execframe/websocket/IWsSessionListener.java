package eu.velvevo.core.execframe.websocket;

/**
 * Ecoute l'ouverture et la fermeture des sessions websocket d'un environnement d'exécution.
 */
public interface IWsSessionListener {

  /**
   * In ExecFrameWsServer, a runtime exception from here is logged and the session still opens.
   */
  public void onWsSessionOpened(IWsEndPoint pEndPoint);

  public void onWsSessionClosed(IWsEndPoint pEndPoint, int pStatusCode, String pReason) throws Exception;
}
