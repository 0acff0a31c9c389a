package com.velvevo.m.co.session;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.WUniversHandle;

import java.io.Serializable;

/**
 * Session HTTP standard StandAlone.
 */
public class HSession implements Serializable {

   /**
    * Préfix du code pour la session dans l'état du service élémentaire.
    */
   public static final String SESSION_KEYCODE_PREFIX                = "Session_";

   /**
    * Stays null until hSetUnivers is called, so hGetUnivers fails before that.
    */
   private WUniversHandle     fUniversHandle                        = null;

   private String             fActeurId                             = null;

   /** Heure de connexion de l'acteur */
   protected long             fConnectTime                          = 0;

   private static final long  serialVersionUID                      = 6517673170534044L;


   /* ********************************************************************
    * Getters/Setters
    * ********************************************************************/

   /** Retourne le code du compte de l'acteur */
   public final String hGetActeurCompte () throws Exception {
      return fActeurId;
   }

   /** Raccourci pour accèder à l'univers */
   public final IWUnivers hGetUnivers () throws Exception {
      return fUniversHandle.hGet();
   }

   /**
    * Setting the actor also resets the connection time to now, so calling this again for the same
    * account restarts the session clock.
    */
   public final void hSetActeur (String aActeur) {
      fActeurId = aActeur;
      fConnectTime = System.currentTimeMillis();
   }

   public final void hSetUnivers (WUniversHandle aUniversHandle) {
      fUniversHandle = aUniversHandle;
   }
   
   public long hGetConnectTime () {
     return fConnectTime;
   }
   
   /**
    * Overrides the time set by hSetActeur, so call it after hSetActeur or it is lost.
    */
   public void hSetConnectTime (long aTime) {
     fConnectTime = aTime;
   }

}
