package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.syntax.json.IJsonSerial;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.Map;

/**
 * Environnement d'exécution websocket : il tient les sessions des clients, en signale l'ouverture et
 * la fermeture, et remet chaque message json au service qu'il désigne (membre {@link #MSG_svc}).
 */
public interface IExecFrameWsServer extends IExecFrame {

  /** Membre des messages qui désigne le service destinataire (ou émetteur). */
  public static final String MSG_svc = "svc";

  /**
   * Listeners are called, in the order added, on every session opening and closing. This interface
   * has no way to remove them.
   */
  public void addSessionListener(IWsSessionListener pListener);

  /** Le handler reçoit les messages adressés à ce service ; null le retire. */
  public void setJsonMsgHandler(String pSvcCode, IWsJsonMsgHandler pHandler);

  /** Ecrit dans l'objet json ouvert l'en-tête d'un message du service. */
  public void initMsg(IJsonSerializer pJson, String pSvcCode);

  /** Ecrit dans l'objet json ouvert l'en-tête d'un message du service. */
  public void initMsg(IJsonSerial pJson, String pSvcCode);

  /** Ajoute au message l'en-tête d'un message du service ; rend le message. */
  public Map<String, Object> initMsg(Map<String, Object> pMsg, String pSvcCode);
}
