package com.velvevo.m.co.univers.dyn;

import com.velvevo.src.ISrcNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestion des infos d'un composant 
 */
public class XInfoComp implements Serializable {
  public String fUrlSourceReCo = null;
  public ISrcNode fSourceCo = null;
  /** Date de la source à sa lecture (-1 inconnue). */
  public long fSourceCoLastModif = -1;
  public List fSourceResUsed = null; // Liste de ISrcNode
  /** Date de chaque ressource de fSourceResUsed (même indice) quand elle a été retenue. */
  public List fSourceResUsedLastModif = null; // Liste de Long
  private static final long serialVersionUID = 6874547425519320533L;
  
  public XInfoComp() {    
  }

  /**
   * addSourceResUsed. Ajoute une nouvelle source à la collection
   * des res utilisés si elle n'y est pas déjà.
   * 
   * @param uriRes
   *          l'uri d'une ressource à inclure dans la liste
   */
  public void hAddSourceResUsed(String uriRes) throws Exception {
    // On the first call the list is only created, so no scan is needed.
    if (fSourceResUsed == null) {
      fSourceResUsed = new ArrayList();
      fSourceResUsedLastModif = new ArrayList();
    } else {
      // déjà dans la liste, rien à faire
      for (int i = 0; i < fSourceResUsed.size(); i++) {
        if (((ISrcNode) fSourceResUsed.get(i)).getSrcUri().equals(uriRes)) return;
      }
    }
    ISrcNode sRes = fSourceCo.findNodeByUri(uriRes);
    fSourceResUsedLastModif.add(Long.valueOf(sRes.getLastModifWithChildren()));
    fSourceResUsed.add(sRes);
  }
}
