package com.velvevo.m.co.session;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.WUniversHandle;

import java.io.Serializable;

public class HSession implements Serializable {

  public static final String SESSION_KEYCODE_PREFIX = "Session_";
  
  
  private WUniversHandle fUniversHandle = null;
  private String fActeurId = null;
  
  
  /**
   * Stays 0 until hSetActeur or hSetConnectTime is called.
   */
  protected long fConnectTime = 0;  // date de connexion de la session 
  
  
  private static final long serialVersionUID = 6517673170534044L;

  
  /**
   * Retourne le compte acteur connecté. Retourne null si le compte n'est pas connecté.
   */
  public final String hGetActeurCompte() throws Exception {
    return fActeurId;
  }
  

  public final IWUnivers hGetUnivers() throws Exception {
    // Requires hSetUnivers to have been called first, since the handle is null until then.
    return fUniversHandle.hGet();
  }

  
  /**
   * Connecte un acteur
   */
  public final void hSetActeur(String pActeurId) {
    fActeurId = pActeurId;
    // Connecting an actor, even a null one, resets this to now in epoch milliseconds.
    fConnectTime = System.currentTimeMillis();
  }
  
  /**
   * Fixe le handle de l'univers de la session.
   */
  public final void hSetUnivers(WUniversHandle pUniversHandle){
    fUniversHandle=pUniversHandle;
  }

  public long hGetConnectTime() {
    return fConnectTime;
  }

  public void hSetConnectTime(long pConnectTime) {
    fConnectTime = pConnectTime;
  }
}
