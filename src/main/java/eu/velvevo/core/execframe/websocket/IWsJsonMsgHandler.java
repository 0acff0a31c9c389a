package eu.velvevo.core.execframe.websocket;

import com.velvevo.m.co.user.IUser;

import java.util.Map;

/**
 * Traite les messages json adressés à un service par les clients websocket (voir
 * {@link IExecFrameWsServer#setJsonMsgHandler(String, IWsJsonMsgHandler)}).
 */
public interface IWsJsonMsgHandler {

  /**
   * @param pMsg le message reçu.
   * @param pEndPoint le client qui l'a envoyé.
   * @param pUser son utilisateur, null s'il n'est pas authentifié.
   */
  public void onJsonMsg(Map<String, Object> pMsg, IWsEndPoint pEndPoint, IUser pUser) throws Exception;
}
