package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;

/**
 * Gestionnaire des univers d'une application donnée
 * 
 */
public class HUniversMgr {

  private static HashMap sUnivers = new HashMap();

  private HUniversMgr() {
  }

  /**
   * Récupère sous la forme d'un IWUnivers un univers déjà initialisé.
   * Sinon génère une exception.
   *
   * @param pCodeUnivers
   * @return
   */
  public static IWUnivers hGetUnivers(String pCodeUnivers) throws Exception {
    try {
      return hGetUniversHandle(pCodeUnivers).hGet();
    }
    catch (Exception e) {
      throw (Exception) LogMgr.addMessage(e, "L'unviers de code '" + pCodeUnivers + "' n'est pas déclaré.");
    }
  }

  /**
   * Récupère le WUniversHandle. Attention si = null => l'appelant doit initialiser l'univers par hGetUniversHandle(code, docSource)
   *
   * @param pCodeUnivers
   * @return
   */
  public static WUniversHandle hGetUniversHandle(String pCodeUnivers) {
    synchronized (sUnivers) {
      return (WUniversHandle) sUnivers.get(pCodeUnivers);
    }
  }

  /**
   * Retourne le handle d'accés à l'univers identifié par le code donné. Initialisé d'apres le document source d'initialisation de l'univers s'il n'y a pas de handle. Lance une exception si un handle existe avec un autre document source.
   *
   * @param pCodeUnivers
   * @param pDocSourceInitUnivers
   * @return
   */
  public static WUniversHandle hGetUniversHandle(String pCodeUnivers, ISrcNode pDocSourceInitUnivers) throws Exception {
    return hGetUniversHandle(pCodeUnivers, pDocSourceInitUnivers, null);
  }

  /**
   * Retourne le handle d'accés à l'univers identifié par le code donné. Initialisé d'apres le document source d'initialisation de l'univers s'il n'y a pas de handle. Lance une exception si un handle existe avec un autre document source.
   *
   * @param pCodeUnivers
   * @param pDocSourceInitUnivers
   * @param pParsingEnCours
   * @return
   */
  public static WUniversHandle hGetUniversHandle(String pCodeUnivers, ISrcNode pDocSourceInitUnivers,
      HSaxParsingEnCours pParsingEnCours) throws Exception {
    WUniversHandle lRes = (WUniversHandle) sUnivers.get(pCodeUnivers);
    synchronized (sUnivers) {
      lRes = (WUniversHandle) sUnivers.get(pCodeUnivers);
      if (lRes == null) {
        // On déclare l'univers avant de l'initialiser ; il est retiré si l'initialisation échoue.
        lRes = new WUniversHandle(pCodeUnivers, pDocSourceInitUnivers);
        sUnivers.put(pCodeUnivers, lRes);
        try {
          // Initialise l'univers
          lRes.wInitBegin(pParsingEnCours);
        }
        catch (Exception e) {
          sUnivers.remove(pCodeUnivers);
          throw e;
        }

      }
      else if (lRes.fEtat == 6) {
        // Handle existant à l'état 6 : on le réinitialise avec le document source donné
        lRes.fDocSource = pDocSourceInitUnivers;
        lRes.fTimeStamp = System.currentTimeMillis();
        lRes.fEtat = 1;
        lRes.wInitBegin(pParsingEnCours);
      }
      else if (!lRes.fDocSource.equals(pDocSourceInitUnivers)) {
        throw new Exception(
            "L'univers '"
                + pCodeUnivers
                + "' existe déjà avec un document source d'initialisation différent : "
                + lRes.fDocSource
                + ".");
      }
    }
    return lRes;
  }

  /**
   * Décharge l'univers de ce code s'il a été créé.
   *
   * @param pCodeUnivers
   * @return false si l'univers n'existe pas, retourne true si l'univers a été déchargé.
   * @throws Exception si l'univers n'a pas pu être déchargé.
   *
   */
  public static boolean hUnloadUnivers(String pCodeUnivers) throws Exception {
    WUniversHandle lUnivers = hGetUniversHandle(pCodeUnivers);
    if (lUnivers != null) {
      lUnivers.wUnloadUnivers();
      return true;
    }
    else return false;
  }
}
