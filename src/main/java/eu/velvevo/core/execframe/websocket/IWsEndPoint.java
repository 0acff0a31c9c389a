package eu.velvevo.core.execframe.websocket;

/**
 * Extrémité d'une session websocket ouverte par un client sur un environnement d'exécution
 * websocket.
 */
public interface IWsEndPoint {

  /** Envoie un message (texte, le plus souvent du json) au client. */
  public void sendMsg(CharSequence pMsg) throws Exception;
}
