package com.velvevo.m.co.univers.dyn;

import com.velvevo.s.co.source.IHSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestion des infos d'un composant 
 */
public class XInfoComp implements Serializable {
  public String fUrlSourceReCo = null;
  public IHSource fSourceCo = null;
  public List fSourceResUsed = null; // Liste de IHSource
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
    } else {
      // déjà dans la liste, rien à faire
      for (int i = 0; i < fSourceResUsed.size(); i++) {
        if (((IHSource) fSourceResUsed.get(i)).hGetUri().equals(uriRes)) return;
      }
    }
    IHSource sRes = fSourceCo.hFindSource(uriRes);
    sRes.hSetUsed();
    fSourceResUsed.add(sRes);
  }
}
