/*
 * Describes a table by its code and position and owns a growing array of HIndex entries, each
 * numbered by its place in that array. Indexes are looked up by name or position and created on
 * demand under a lock.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;

public final class HTable implements IWTable, Serializable {
  
  private static final HIndex[] EMPTY_ARRAYINDEX = new HIndex[0];
  
  protected String fCode = null;
  
  protected int fIdx = -1;
  
  /**
   * Replaced by a longer copy on each addition rather than changed in place, so a reader holding
   * the old array still sees it whole.
   */
  protected HIndex[] fIndex = EMPTY_ARRAYINDEX;
  
  private static final long serialVersionUID = -7271828518308068371L;
  
  public HTable(String pCode, int pIdx) {
    super();
    fCode = pCode;
    fIdx = pIdx;
  }
  
  public final boolean equals(Object arg) {
    return (arg == this) || HTable.class.equals(arg.getClass()) && ((HTable)arg).fCode == fCode;
  }

  public final String hGetCode() {
    return fCode;
  }
  
  public final int hGetIdxIndex(String pNomIndex) throws Exception {
    for (int i = 0; i < fIndex.length; i++) {
      if (fIndex[i].equals(pNomIndex)) { return i; }
    }
    throw HLogMgr.hNewException("L'index '"+pNomIndex+"' n'existe pas dans la table '" + this.fCode + "'.");
  }
  
  public final IWIndex hGetIndex(int pIdx) {
    return fIndex[pIdx];
  }
  
  /**
   * Returns null for an unknown name, unlike hGetIdxIndex, which throws.
   */
  public final IWIndex hGetIndex(String pNomIndex) throws Exception {
    for (int i = 0; i < fIndex.length; i++) {
      if (fIndex[i].fNom.equals(pNomIndex)) { return fIndex[i]; }
    }
    return null;
  }
  
  public final int hGetLengthIndex() {
    return fIndex.length;
  }
  
  /**
   * The first scan runs without the lock for the common case of an existing index. Asking for an
   * existing name with a different type throws.
   */
  public final IWIndex hGetOrCreateIndex(String pTypeIndex, String pNomIndex) throws Exception {
    HIndex indexTmp;
    for (int k = 0; k < fIndex.length; k++) {
      indexTmp = fIndex[k];
      if (indexTmp.fNom.equals(pNomIndex)) {
        if (!pTypeIndex.equals(indexTmp.fType))
          throw HLogMgr
              .hNewException("Le type d'un index ne peut pas être modifié.");
        else
          // index déja créé => fin
          return indexTmp;
      }
    }
    // L'index demandé n'existe pas encore. On le crée donc.
    synchronized (this) {
      // The scan is repeated under the lock so two threads asking for the same new name do not
      // both append it.
      for (int k = 0; k < fIndex.length; k++) {
        indexTmp = fIndex[k];
        if (indexTmp.fNom.equals(pNomIndex)) {
          if (!pTypeIndex.equals(indexTmp.fType))
            throw HLogMgr
                .hNewException("Le type d'un index ne peut pas être modifié.");
          else
            // index déja créé => fin
            return indexTmp;
        }
      }
      // On instancie un nouvel index. Son type conditionne l'etat retourné.
      if (pTypeIndex.equals("alpha")) { // => creation d'un index alphanumérique...
        // Only "alpha" and "alphaborneint" are accepted; the new index takes the old length as its
        // number, so adding "x" to a table with 2 indexes gives number 2 and an array of 3.
        HIndex[] newIndex = new HIndex[fIndex.length + 1];
        System.arraycopy(fIndex, 0, newIndex, 0, fIndex.length);
        newIndex[fIndex.length] = new HIndex("alpha", pNomIndex, fIndex.length);
        fIndex = newIndex;
      } else if (pTypeIndex.equals("alphaborneint")) { // => creation d'un index alphanumérique de borne d'entiers...
        HIndex[] newIndex = new HIndex[fIndex.length + 1];
        System.arraycopy(fIndex, 0, newIndex, 0, fIndex.length);
        newIndex[fIndex.length] = new HIndex("alphaborneint", pNomIndex, fIndex.length);
        fIndex = newIndex;
      } else
        throw HLogMgr
            .hNewException("Echec à l'ajout de l'index '" + pNomIndex + "' dans la table " + this + " : le type d'index '" + pTypeIndex + "' n'existe pas.");
      return fIndex[fIndex.length - 1];
    }
  }
  

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<table code=\"").append(fCode).append("\"/>");
    return buf.toString();
  }
}
