package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.oo.IOoConnection;
import com.velvevo.s.co.transform.oo.IOoConnectionPool;
import com.velvevo.s.fw.utils.HLinkedList;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Process-wide pool shared through get(). Healthy connections wait in fPool. Connections whose
 * check failed go to fPoolFailed until their recheck interval has passed.
 */
public class OoConnectionPool implements IOoConnectionPool {
  
  protected static OoConnectionPool sSingleton = new OoConnectionPool(); 
  
  public static OoConnectionPool get() {
    return sSingleton;
  }

  protected File fLocalTempDir = null;
  protected Pattern fLocalToDistPathRegex = null;
  protected String fLocalToDistPathRepl = null;
  
  /**
   * Counts every connection added or created, whether pooled, failed or handed out.
   * releaseConnection leaves it unchanged. getConnection compares it with the size of fPoolFailed.
   */
  protected int fTotalConnections = 0;
  protected HLinkedList fPool = new HLinkedList();
  protected HLinkedList fPoolFailed = new HLinkedList(); // pour une éventuelle vérif postérieure

  public synchronized void addConnectionToPool(IOoConnection pConnection) {
    fPool.addLast(pConnection);
    fTotalConnections++;
    // Wakes one thread waiting in getConnection.
    notify();
  }
  
  /**
   * Connexion par défaut, réglée par les propriétés système oo.headless et oo.autoKill (élément
   * systemProperty du fichier d'initialisation) : un serveur lance soffice sans fenêtre et l'arrête
   * avec la JVM.
   */
  public IOoConnection createConnection() {
    OoConnection vConnection = new OoConnection();
    vConnection.setHeadless(Boolean.getBoolean("oo.headless"));
    vConnection.setAutoKill(Boolean.getBoolean("oo.autoKill"));
    return vConnection;
  }
  
  public OoConnection getConnection() throws Exception {
    OoConnection conn = null;
    // Récupération d'une connexion
    synchronized (this) {
      // With no connection registered, one is created on the spot, so a creation failure throws at
      // once instead of waiting forever.
      if (this.fTotalConnections == 0) { // Si plus de connexion prévue, on teste d'en créer une
        // Si on échoue à la création.. pas d'attente inutile, erreur directe 
        this.fPool.addLast(createConnection());
        this.fTotalConnections++;
      }
        
      // On cherche une connexion dans le pool "ok", sinon on attend
      boolean testFailedConns = false;
      // Rechecked after each wake-up because another caller may have taken the pooled connection
      // first.
      while (this.fPool.size() == 0) {
        long waitDelay = 0;
        // Avant de se mettre en attente, on regarde s'il n'y a pas une connexion en erreur à retester
        synchronized (this.fPoolFailed) {
          if (this.fPoolFailed.size() > 0) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < this.fPoolFailed.size(); i++) {
              conn = (OoConnection) this.fPoolFailed.get(i);
              // Si l'une d'elles a atteint son délai, on arrête la recherche et on passe au test de cette connexion
              long due = conn.fTimeLastFailed + conn.getReCheckInterval();
              if (due < now) {
                testFailedConns = true;
                // Retirée de la liste des connexions en erreur avant son test
                this.fPoolFailed.remove(i);
                break;
              }
              long delay = due - now + 1;
              if (waitDelay == 0 || delay < waitDelay) waitDelay = delay;
            }
          }
        }
        if (testFailedConns) break; // La connexion en erreur trouvée sera retestée
        
        // On se met en attente d'une connexion ok
        try {
          // Interrupts are swallowed and the wait loop simply continues. The wait ends at the
          // latest when the next failed connection is due for recheck.
          wait(waitDelay);
        } catch (InterruptedException e) {}
      }
      
      // Sans connexion en erreur à retester, on prend la première connexion du pool "ok"
      if (!testFailedConns) {
        conn = (OoConnection) this.fPool.removeFirst();
      }
    }
    
    while (true) {
      // Test de la connexion (si cela est nécessaire, cela dépend de la connexion)
      try {
        // Runs outside the pool lock, so a slow check does not block other callers or releases.
        conn.checkConnection();
      } catch (Exception ex) {
        // La connexion est placée dans le pool des connexions en erreur
        long now = System.currentTimeMillis();
        conn.fTimeLastFailed = now;
        int failedConns;
        synchronized (this.fPoolFailed) {
          this.fPoolFailed.addLast(conn);
          failedConns = this.fPoolFailed.size();
        }
        
        // Si l'ensemble des connexions sont en erreur, on transmet
        if (fTotalConnections <= failedConns) {
          throw ex;
        }
        
        // On réitère la recherche de connexion
        conn = getConnection();
        continue; 
      }
      
      // La connexion est ok, on la réserve
      conn.reservedInPool();
      
      // On a une connexion, on sort
      return conn;
    }
  }

  public synchronized void releaseConnection(OoConnection pConnection) throws Exception {
    pConnection.freedInPool();
    this.fPool.addLast(pConnection);
    notify();
  }
  
  public File getLocalTempDir() {
    return fLocalTempDir;
  }
  public void setLocaltempDir(String pLocalTempDir) throws Exception {
    if (pLocalTempDir != null) {
      // Stored in canonical form, so temp files created in it have canonical paths.
      fLocalTempDir = new File(pLocalTempDir).getCanonicalFile();
    } else {
      fLocalTempDir = null;
    }
  }
  
  public Pattern getLocalToDistPathRegex() {
    return fLocalToDistPathRegex;
  }
  public void setLocalToDistPathRegex(String pLocalToDistPathRegex) {
    fLocalToDistPathRegex = pLocalToDistPathRegex != null ? Pattern.compile(pLocalToDistPathRegex) : null;
  }
  
  public String getLocalToDistPathRepl() {
    return fLocalToDistPathRepl;
  }
  public void setLocalToDistPathRepl(String pLocalToDistPathRepl) {
    fLocalToDistPathRepl = pLocalToDistPathRepl;
  }
  
  
}
