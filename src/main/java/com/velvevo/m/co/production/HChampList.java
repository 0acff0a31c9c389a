/*
 * Holds field records in an untyped list and finds them by code; each lookup walks the list in
 * order and casts every element to IWChamp, so any other element type makes the lookups throw.
 */
package com.velvevo.m.co.production;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Liste des enregistrements {@link IWChamp}, avec recherche par leur code
 */
public class HChampList extends ArrayList {
  public HChampList(){
    super();
  }

  public HChampList(int pInitialCapacity){
    super(pInitialCapacity);
  }

  public HChampList(Collection pOrigine){
    super(pOrigine);
  }
  
  /**
   * Returns the first field whose code equals the argument, or null when none matches or the
   * argument is null.
   */
  public IWChamp hGetChampByCode(String pCodeChamp) {
    for(int i=0;i<size();i++) {
      if(((IWChamp)get(i)).hGetCode().equals(pCodeChamp)) return (IWChamp)get(i);
    }
    return null;
  }

  public List hGetChampsStartWith(String pPrefixe){
    List lListe=new ArrayList();
    for(int i=0;i<size();i++){
      if (((IWChamp)get(i)).hGetCode().startsWith(pPrefixe)) lListe.add(get(i));
    }
    return lListe;
  }

}
