package com.velvevo.i.fw.ut.daemonip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serveur TCP : écoute un port (sur l'adresse hSetHost, ou toutes les interfaces) et passe
 * chaque connexion acceptée à xTreatConnection, dans le thread d'écoute. Le service s'arrête par
 * hStop.
 */
public abstract class HServerIP {

  protected int fPort = 0;

  /** Adresse d'écoute, null : toutes les interfaces. */
  protected String fHost = null;

  protected ServerSocket fServerSocket = null;

  protected Thread fThread = null;

  public void hSetPort(int pPort) {
    fPort = pPort;
  }

  public void hSetHost(String pHost) {
    fHost = pHost;
  }

  /**
   * Ouvre le port puis sert les connexions dans un nouveau thread.
   * @param pDaemon true : le thread ne retient pas l'arrêt de la JVM.
   */
  public synchronized void hStart(boolean pDaemon) throws IOException {
    // The port is opened in the caller's thread, so a bind failure is thrown by hStart and the
    // thread name gets the port actually bound.
    xOpen();
    fThread = new Thread(getClass().getName() + ":" + fServerSocket.getLocalPort()) {
      public void run() {
        try {
          xServe();
        } catch (IOException e) {
          // run cannot throw IOException, so a failure other than hStop ends the thread with an
          // unchecked exception.
          throw new RuntimeException("Echec du serveur IP sur le port " + fPort + ".", e);
        }
      }
    };
    // The flag must be set before start().
    fThread.setDaemon(pDaemon);
    fThread.start();
  }

  /**
   * Ouvre le port puis sert les connexions dans le thread courant, jusqu'à hStop.
   */
  public void hStartAndServeInCurrentThread() throws IOException {
    // Only the opening holds the lock. Serving runs outside it, so that hStop can take the lock
    // and close the port.
    synchronized (this) {
      xOpen();
    }
    xServe();
  }

  /**
   * Ferme le port : le service en cours se termine.
   */
  public synchronized void hStop() {
    if (fServerSocket != null) {
      try {
        fServerSocket.close();
      } catch (IOException e) {
        // Le port est libéré même si la fermeture signale une erreur.
      }
      // Setting the field to null lets the server be started again; xOpen refuses while it is set.
      fServerSocket = null;
    }
  }

  /**
   * Traitement d'une connexion acceptée, appelé dans le thread d'écoute : une connexion longue
   * doit être confiée à un autre thread. Le socket est à fermer par cette méthode ou son thread.
   */
  protected abstract void xTreatConnection(Socket pSocket);

  protected void xOpen() throws IOException {
    // Each instance listens on at most one port at a time.
    if (fServerSocket != null) throw new IOException("Le serveur IP écoute déjà le port " + fServerSocket.getLocalPort() + ".");
    InetAddress vAddress = (fHost != null && fHost.length() > 0) ? InetAddress.getByName(fHost) : null;
    // The backlog is 50 pending connections. A null address binds to all interfaces.
    fServerSocket = new ServerSocket(fPort, 50, vAddress);
  }

  protected void xServe() throws IOException {
    // This is a local copy because hStop sets the field to null; the loop keeps the socket so it
    // can see that it was closed.
    ServerSocket vServerSocket = fServerSocket;
    while (vServerSocket != null && !vServerSocket.isClosed()) {
      Socket vSocket = null;
      try {
        vSocket = vServerSocket.accept();
      } catch (IOException e) {
        // Port fermé par hStop : fin normale du service.
        if (vServerSocket.isClosed()) return;
        throw e;
      }
      // While this runs, no further connection is accepted.
      xTreatConnection(vSocket);
    }
  }
}
