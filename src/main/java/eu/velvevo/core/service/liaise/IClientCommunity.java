package eu.velvevo.core.service.liaise;

import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.service.ISvcDialog;

import java.util.Collection;
import java.util.Map;

/**
 * Communauté de clients websocket (ex. ceux d'un même atelier) entre lesquels le service de liaison
 * relaie des messages.
 */
public interface IClientCommunity {

  /** Clients de la communauté que désignent les options (ex. l'atelier et le noeud). */
  public Collection<EndPointClient> getClients(Map<String, Object> pOptions, ISvcDialog pDialog) throws Exception;

  /** Remet le message aux destinataires que désigne sa configuration. */
  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog) throws Exception;
}
