package com.velvevo.m.bdp.context;

/**
 * Identifiant du client (poste, fenêtre) à l'origine des modifications que fait le thread courant.
 * Les évènements des workspaces le reprennent, ce qui permet de ne pas renvoyer à un client les
 * changements qu'il a faits lui-même. Les threads lancés par le thread courant héritent de son
 * identifiant.
 */
public class ClientId {

  /** Action exécutée sous un identifiant de client. */
  public interface IClIdAction {
    public void run() throws Exception;
  }

  /**
   * Inheritable: a thread takes its creator's client when created; later changes on either side
   * are not shared.
   */
  protected static final InheritableThreadLocal<String> sThreadClient = new InheritableThreadLocal<String>();

  /** Le client du thread courant, null si aucun. */
  public static String getThreadClient() {
    return sThreadClient.get();
  }

  /**
   * Exécute pAction avec pClientId comme client du thread courant (null : aucun client) ; le client
   * précédent est rétabli ensuite, même en cas d'échec.
   */
  public static void executeWithClId(String pClientId, IClIdAction pAction) throws Exception {
    String vPrevious = sThreadClient.get();
    sThreadClient.set(pClientId);
    try {
      pAction.run();
    } finally {
      // Restores null too, so a thread that had no client is left without one.
      sThreadClient.set(vPrevious);
    }
  }

  /**
   * Exécute pAction sans client : ses modifications sont signalées à tous les clients. Le client
   * précédent est rétabli ensuite.
   */
  public static void executeWithoutClId(Runnable pAction) {
    String vPrevious = sThreadClient.get();
    sThreadClient.remove();
    try {
      pAction.run();
    } finally {
      // If there was no client before, the thread stays without one.
      if (vPrevious != null) sThreadClient.set(vPrevious);
    }
  }
}
