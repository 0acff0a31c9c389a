package eu.velvevo.core.execframe.websocket;

/**
 * Client connecté par websocket : son identifiant, le compte et le libellé de son utilisateur, et
 * des propriétés que les services lui attachent le temps de sa session.
 */
public interface IWsEndPointClient extends IWsEndPoint {

  /** Identifiant du client (celui qu'il donne dans ses requêtes). */
  public String getRemoteId();

  /** Compte de l'utilisateur du client, null s'il n'est pas authentifié. */
  public String getAccount();

  /** Libellé du client à montrer aux autres (nom de l'utilisateur), null s'il n'en a pas. */
  public String getRemoteLabel();

  /**
   * null when the key was never set or has been removed.
   */
  public Object getProperty(Object pKey);

  /**
   * Properties last only as long as the session's client object. Use putOrRemoveProperty to clear
   * a key.
   */
  public void putProperty(Object pKey, Object pValue);

  /** Pose la propriété, ou la retire si pValue est null. */
  public void putOrRemoveProperty(Object pKey, Object pValue);
}
