package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Verrous des destinations de génération. Une génération tient sa destination en écriture : aucune
 * autre ne peut alors prendre cette destination, ni un dossier qui la contient ou qu'elle contient.
 * Les lectures de l'état d'une destination (statut, traces) la tiennent en lecture : plusieurs
 * lectures se partagent une destination, mais pas avec une écriture.
 */
public class DestLockMgr {

  /**
   * There is one instance, so all generators share the same lock list.
   */
  protected static final DestLockMgr sSingleton = new DestLockMgr();

  public static DestLockMgr get() {
    return sSingleton;
  }

  /** Verrous en cours. */
  protected final List<DestLock> fLocks = new ArrayList<DestLock>();

  /**
   * Un verrou pris sur une destination, à rendre par release().
   */
  public class DestLock {
    protected final IGenerator fGenerator;
    protected final String fDestKey;
    protected final boolean fWrite;

    protected DestLock(IGenerator pGenerator, String pDestKey, boolean pWrite) {
      fGenerator = pGenerator;
      fDestKey = pDestKey;
      fWrite = pWrite;
    }

    /** Rend la destination ; sans effet si le verrou est déjà rendu. */
    public void release() {
      synchronized (DestLockMgr.this) {
        // Removal uses identity (equals is not overridden), so a second release finds nothing to
        // remove.
        fLocks.remove(this);
      }
    }
  }

  /**
   * Prend la destination du générateur pGenerator, en écriture (pWrite) ou en lecture.
   * @return le verrou, ou null si la destination est déjà tenue d'une manière incompatible.
   */
  public synchronized DestLock tryLockDest(IGenerator pGenerator, boolean pWrite) {
    String vKey = xGetDestKey(pGenerator.getDestRoot());
    for (DestLock vLock : fLocks) {
      // Two readers may share overlapping destinations. Any write conflicts with every overlapping
      // lock, including one held by the same generator.
      if ((pWrite || vLock.fWrite) && xOverlaps(vLock.fDestKey, vKey)) return null;
    }
    DestLock vLock = new DestLock(pGenerator, vKey, pWrite);
    // Locks are not reentrant: the same generator asking again for a write lock gets null.
    fLocks.add(vLock);
    return vLock;
  }

  /** Vrai si une génération tient en écriture pDest, un dossier qui le contient ou qu'il contient. */
  public synchronized boolean isDestWriteLocked(ISrcNode pDest) {
    String vKey = xGetDestKey(pDest);
    for (DestLock vLock : fLocks) {
      if (vLock.fWrite && xOverlaps(vLock.fDestKey, vKey)) return true;
    }
    return false;
  }

  /**
   * Pour lire l'état de la destination de pGenerator : si une génération la tient en écriture, rend
   * les informations de cette génération (DestInfo) ; sinon rend un verrou de lecture (DestLock), à
   * rendre après la lecture.
   */
  public Object lockOrGetGenInfo(IGenerator pGenerator) throws Exception {
    IGenerator vWorking = null;
    // The check and the read-lock registration happen under one monitor, so no write lock can be
    // taken in between.
    synchronized (this) {
      String vKey = xGetDestKey(pGenerator.getDestRoot());
      for (DestLock vLock : fLocks) {
        if (vLock.fWrite && xOverlaps(vLock.fDestKey, vKey)) {
          vWorking = vLock.fGenerator;
          break;
        }
      }
      if (vWorking == null) {
        DestLock vLock = new DestLock(pGenerator, vKey, false);
        fLocks.add(vLock);
        return vLock;
      }
    }
    // Hors du verrou du gestionnaire : le générateur en cours répond depuis son propre état.
    return vWorking.getDestInfos();
  }

  /**
   * Clé de la destination : le chemin du dossier pour un noeud du système de fichiers, son uri de
   * source sinon ; '/' sépare les noms.
   */
  protected static String xGetDestKey(ISrcNode pDest) {
    // For a File, the key is its absolute path with '/' separators, so xOverlaps compares
    // uri-style keys on every platform.
    if (pDest instanceof File) return ((File) pDest).getAbsolutePath().replace(File.separatorChar, '/');
    return pDest.getSrcUri();
  }

  protected static boolean xOverlaps(String pKey1, String pKey2) {
    // Overlap is checked in both directions: same key, ancestor, or descendant.
    return SrcFeatureUris.isAncestorOrSameUri(pKey1, pKey2) || SrcFeatureUris.isAncestorOrSameUri(pKey2, pKey1);
  }
}
