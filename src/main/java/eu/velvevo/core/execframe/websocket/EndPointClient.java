package eu.velvevo.core.execframe.websocket;

import eu.velvevo.fw.log.LogMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Client websocket tel que l'environnement d'exécution le crée à l'ouverture de sa session : son
 * identité, ses propriétés, et l'envoi de messages par la session (pSender, qui écrit un message sur
 * la connexion).
 */
public class EndPointClient implements IWsEndPointClient {

  protected final String fRemoteId;

  protected final String fAccount;

  protected final String fRemoteLabel;

  protected final Consumer<String> fSender;

  /**
   * ConcurrentHashMap, because services may read and write properties from several threads. It
   * refuses null keys and values, so a null value must go through putOrRemoveProperty.
   */
  protected final Map<Object, Object> fProperties = new ConcurrentHashMap<Object, Object>();

  /** Vrai une fois la session fermée : les messages ne partent plus. */
  protected volatile boolean fClosed = false;

  public EndPointClient(String pRemoteId, String pAccount, String pRemoteLabel, Consumer<String> pSender) {
    fRemoteId = pRemoteId;
    fAccount = pAccount;
    fRemoteLabel = pRemoteLabel;
    fSender = pSender;
  }

  /**
   * Les envois d'une même session sont sérialisés ; un envoi sur une session fermée est une erreur.
   */
  @Override
  public synchronized void sendMsg(CharSequence pMsg) {
    // fClosed is volatile, so a close done on another thread is seen here. The lock keeps two
    // sends of one session from interleaving on the connection.
    if (fClosed) throw LogMgr.newException("La session websocket du client '%s' est fermée.", fRemoteId);
    fSender.accept(pMsg.toString());
  }

  /**
   * Takes no lock: a send already past the check still completes, and only later sends throw.
   */
  public void setClosed() {
    fClosed = true;
  }

  public boolean isClosed() {
    return fClosed;
  }

  @Override
  public String getRemoteId() {
    return fRemoteId;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public String getRemoteLabel() {
    return fRemoteLabel;
  }

  @Override
  public Object getProperty(Object pKey) {
    return fProperties.get(pKey);
  }

  @Override
  public void putProperty(Object pKey, Object pValue) {
    fProperties.put(pKey, pValue);
  }

  @Override
  public void putOrRemoveProperty(Object pKey, Object pValue) {
    if (pValue == null) fProperties.remove(pKey);
    else fProperties.put(pKey, pValue);
  }

  @Override
  public String toString() {
    return "EndPointClient[" + fRemoteId + ", " + fAccount + "]";
  }
}
