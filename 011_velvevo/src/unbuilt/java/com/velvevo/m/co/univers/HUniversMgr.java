package com.velvevo.m.co.univers;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;

import java.util.HashMap;

public class HUniversMgr {

   /**
    * Maps universe code to its handle. Mutations synchronize on this map itself.
    */
   private static HashMap       sUnivers = new HashMap();

   /* ********************************************************************
    * Constructeurs
    * ********************************************************************/

   private HUniversMgr (){
      super();
   }

   /**
    * Récupère l'univers associé au code fourni. Publie une exception si l'univers n'est pas déclaré.
    */
   public static IWUnivers hGetUnivers (String aCode) throws Exception {
      // Publication des messages
      try {
         // An unknown code yields null and hGet then throws. It is rethrown with a message naming
         // the code.
         WUniversHandle lHandle = HUniversMgr.hGetUniversHandle(aCode);
         return lHandle.hGet();
      } catch (Exception e) {
         throw (Exception) HLogMgr.hAddMessage(e, "L'unviers de code '" + aCode + "' n'est pas déclaré.");
      }
   }
   
   /**
    *  Retourne un objet permanent WUniversHandle utilisé pour avoir une référence à l'univers de façon spécifique.
    *	Retourne null si non trouvé
    */
   public static WUniversHandle hGetUniversHandle(String aCode) {
     synchronized (HUniversMgr.sUnivers) {
       return (WUniversHandle) sUnivers.get(aCode);
     }
   }   

    /**
    * Charge ou récupère l'univers associé au code fourni.
    */
    public static WUniversHandle hGetUniversHandle (String aCode, IHSource aDocSource) throws Exception {
      return hGetUniversHandle(aCode, aDocSource, null);
   }
   

   /** 
    * Récupère un objet WUniversHandle. Si l'objet WUniversHandle est
    * chargé dans le manager, alors il est retourné. Sinon il est chargé. En cas d'état déchargé, il est rechargé.
    */
   public static WUniversHandle hGetUniversHandle (String aCode, IHSource aDocSource, HSaxParsingEnCours aSaxCours) throws Exception {
      // Récup la référence de l'univers dans le pool
      WUniversHandle lRef = (WUniversHandle) sUnivers.get(aCode);
      // The read taken before the lock is discarded and redone here, so only the locked lookup
      // counts.
      synchronized (HUniversMgr.sUnivers) {
         lRef = (WUniversHandle) sUnivers.get(aCode);
         if (lRef == null) {
            // si pas déjà chargé, chargement de l'univers
            lRef = new WUniversHandle(aCode, aDocSource);
            // The handle is registered before initialisation and removed if it fails, so a failed
            // load leaves no entry.
            HUniversMgr.sUnivers.put(aCode, lRef);
            try {
               lRef.wInitBegin(aSaxCours);
            } catch (Exception e) {
               HUniversMgr.sUnivers.remove(aCode);
               throw e;
            }
         } else {
            // état 6 : univers déchargé, rechargement (état 1)
            if (lRef.fEtat == 6) {
               lRef.fDocSource = aDocSource;
               lRef.fTimeStamp = System.currentTimeMillis();
               lRef.fEtat = 1;
               lRef.wInitBegin(aSaxCours);
            } else if (!lRef.fDocSource.equals(aDocSource)) throw new Exception("L'univers '" + aCode + "' existe déjà avec un document source d'initialisation différent : " + lRef.fDocSource
                  + ".");
         }
      }
      return lRef;
   }

   /**
    * Retire l'univers du manager. Retourne true si l'univers existait.
    */
   public static boolean hRemoveUnivers (String aCode) throws Exception {
      synchronized (HUniversMgr.sUnivers) {
         WUniversHandle lHandle = (WUniversHandle) sUnivers.get(aCode);
         if (lHandle != null) {
            // The universe is removed through its handle before the entry leaves the map, all
            // under the lock.
            lHandle.wRemoveUnivers();
            HUniversMgr.sUnivers.remove(aCode);
            return true;
         }
      }
      return false;
   }

   /**
    * Force la réinitialisation de l'univers. Retourne true si l'univers existe et
    * qu'il a bien été réinitialisé.
    */
   public static boolean hResetUnivers (String aCode) throws Exception {
      // Only the lookup is locked; the reset itself runs outside the lock.
      WUniversHandle lHandle = HUniversMgr.hGetUniversHandle(aCode);
      if (lHandle != null) {
         lHandle.wResetUnivers();
         return true;
      }
      return false;
   }

   /**
    * Force un déchargement de l'univers. Retourne true si l'univers existe.
    */
   public static boolean hUnloadUnivers (String aCode) throws Exception {
      WUniversHandle lHandle = HUniversMgr.hGetUniversHandle(aCode);
      if (lHandle != null) {
         lHandle.wUnloadUnivers();
         return true;
      }
      return false;
   }

}
