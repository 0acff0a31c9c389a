package com.velvevo.i.fw.log.serveurip;

import com.velvevo.i.fw.ut.daemonip.HServerIP;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Log via IP : serveur TCP (thread démon) qui envoie la log en texte à chaque client connecté.
 * Chaque connexion est abonnée à HLogMgr ; elle en est retirée par HLogMgr dès qu'une écriture
 * échoue (client déconnecté).
 */
public class HLogServerIP extends HServerIP {

  /**
   * Démarre le serveur sur toutes les interfaces.
   */
  public HLogServerIP(int pPort) throws Exception {
    // A null host means listening on all interfaces.
    this(null, pPort);
  }

  /**
   * Démarre le serveur sur l'adresse pHost (null : toutes les interfaces).
   */
  public HLogServerIP(String pHost, int pPort) throws Exception {
    hSetHost(pHost);
    hSetPort(pPort);
    // The server starts as soon as it is constructed, in a daemon thread, so it never keeps the
    // JVM alive. A port that cannot be opened makes the constructor throw.
    hStart(true);
  }

  protected void xTreatConnection(Socket pSocket) {
    try {
      // This returns at once so that the listening thread can accept the next client. UTF-8 fixes
      // the bytes sent whatever the platform charset.
      HLogMgr.hSubscribeString(new PrintWriter(new OutputStreamWriter(pSocket.getOutputStream(), "UTF-8")));
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Log via IP : échec de la connexion de " + pSocket.getRemoteSocketAddress() + ".");
      // The socket is closed only on failure. On success it stays open for the subscribed writer.
      try {
        pSocket.close();
      } catch (Exception e2) {}
    }
  }
}
