package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of one raw. fValeurs holds one slot per table index, created and grown on demand by
 * wGetIdxIndex.
 */
public final class WRawDef implements IWRawDef {
  
  HTable fTable = null;
  String fId = null;
  Object[] fValeurs = null; // Peut contenir des String et/ou des XValeurAlphaBorneInt et/ou des List.
  
  public WRawDef(HTable pTable) {
    super();
    fTable = pTable;
  }
  
  /**
   * Multi-valued index (max occurrences above 1): appends to a list. Single-valued: replaces the
   * value.
   */
  public void hAddValeurAlpha(IWIndex pIndexAlpha, String pValeur) throws Exception {
    int iIdx = wGetIdxIndex((HIndex)pIndexAlpha);
    if (pIndexAlpha.hGetNbOccMax() > 1) {
      if (fValeurs[iIdx] == null) fValeurs[iIdx] = new ArrayList();
      ((ArrayList)fValeurs[iIdx]).add(pValeur); // On place directement une String dans la ArrayList
    } else 
      fValeurs[iIdx] = pValeur; // On place directement une String dans le tableau fValeurs[]
  }
  
  public void hAddValeurAlphaBorneInt(IWIndex pIndexAlpha, String pValeur, int pBorneInf, int pBorneSup) throws Exception {
    int iIdx = wGetIdxIndex((HIndex)pIndexAlpha);
    XValeurAlphaBorneInt xvabi = new XValeurAlphaBorneInt(pValeur, pBorneInf, pBorneSup);
    if (pIndexAlpha.hGetNbOccMax() > 1) {
      if (fValeurs[iIdx] == null) fValeurs[iIdx] = new ArrayList();
      ((ArrayList)fValeurs[iIdx]).add(xvabi); // On place directement une classe XValeurAlphaBornInt dans la liste.
    } else 
      fValeurs[iIdx] = xvabi; // On place directement une class XValeurAlphaBornInt dans le tableau fValeurs[].
 }
  
  public String hGetId() {
    return fId;
  }
  
  public IWTable hGetTable() {
    return fTable;
  }
  
  /**
   * Multi-valued: removes by position and returns true if the removed element was non-null.
   * Single-valued: only occurrence 0 applies, and it returns true if a value was present.
   */
  public boolean hRemoveValeur(IWIndex pIndexAlpha, int pOccurrence) throws Exception {
    boolean isDone= false;
    int iIdx = wGetIdxIndex((HIndex)pIndexAlpha);
    if (pIndexAlpha.hGetNbOccMax() > 1) {
      isDone = ((List)fValeurs[iIdx]).remove(pOccurrence) != null;
    } else if (pOccurrence == 0) {
      isDone = fValeurs[iIdx] != null;
      fValeurs[iIdx] = null;
    }
    return isDone;
  }
  
  public void hResetValeur(IWIndex pIndex) throws Exception {
    int iIdx = wGetIdxIndex((HIndex)pIndex);
    fValeurs[iIdx] = null;
  }
  
  
  public void hSetId(String pId) {
    fId = pId;
  }
  
  /**
   * ArrayList.set only replaces an existing occurrence, so pOccurrence must be below the list
   * size. On a single-valued index, any position but 0 publishes an error and leaves the value
   * unchanged.
   */
  public void hSetValeurAlpha(IWIndex pIndexAlpha, int pOccurrence, String pValeur) throws Exception {
    int iIdx = this.wGetIdxIndex((HIndex)pIndexAlpha);
    if (pIndexAlpha.hGetNbOccMax() > 1) {
        if (fValeurs[iIdx] == null) fValeurs[iIdx] = new ArrayList();
        ((ArrayList)fValeurs[iIdx]).set(pOccurrence, pValeur); // On place directement une String dans la ArrayList
    } else if (pOccurrence == 0) {
      fValeurs[iIdx] = pValeur;  // On place directement une String dans le tableau fValeurs[], en utilisant pas une ArrayList
    }
    else { HLogMgr.hPublishException("Impossible d'affecter l'index '" + pIndexAlpha.hGetCode() + "' qui est mono-valué à une position autre que la position 0.");}
  }
  
  public void hSetValeurAlphaBorneInt(IWIndex pIndexAlpha, int pOccurrence, String pValeur, int pBorneInf, int pBorneSup) throws Exception {
    int iIdx = this.wGetIdxIndex((HIndex)pIndexAlpha);
    XValeurAlphaBorneInt xvabi = new XValeurAlphaBorneInt(pValeur, pBorneInf, pBorneSup);
    if (pIndexAlpha.hGetNbOccMax() > 1) {
      if (fValeurs[iIdx] == null) fValeurs[iIdx] = new ArrayList();
      ((ArrayList)fValeurs[iIdx]).set(pOccurrence, xvabi); // On place directement une classe XValeurAlphaBornInt.
    } else if (pOccurrence == 0) {
      fValeurs[iIdx] = xvabi; // On place directement une class XValeurAlphaBornInt dans le tableau fValeurs[].
    }
    else { HLogMgr.hPublishException("Impossible d'affecter l'index '" + pIndexAlpha.hGetCode() + "' qui est mono-valué à une position autre que la position 0.");}
  }
  
  /**
   * Grows fValeurs to the table's current index count, keeping the existing values. For example,
   * if a raw has 2 slots and the table gains index number 2, the array grows to 3 slots.
   */
  final int wGetIdxIndex(HIndex pIndex) throws Exception {
    int newIdx = pIndex.wGetNumInTable();
    Object[] newTableau = null;
    if (fValeurs==null) {
      newTableau = new Object[fTable.hGetLengthIndex()];
    } else if (fValeurs.length<=newIdx) {
      // La table valeurs doit etre dilatée, puisqu'on propose une valeur pour un index non initialisé
      newTableau = new Object[fTable.hGetLengthIndex()];
      System.arraycopy(fValeurs, 0, newTableau, 0, fValeurs.length);
    } else
      return newIdx;
    fValeurs = newTableau;
    return newIdx;
  }
  
}
