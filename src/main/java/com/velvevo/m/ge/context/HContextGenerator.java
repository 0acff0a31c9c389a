package com.velvevo.m.ge.context;

import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.ge.generator.IGenerator;

import java.util.Collection;
import java.util.Map;

public class HContextGenerator extends HContextInteractif {

  public static final String KEY_SUPPORT = "support";
  public static final String KEY_MODE = "mode";
  public static final String KEY_LANG = "lang";
  public static final String KEY_GENERATOR = "generator";
  public static final String KEY_BUFFERS = "buffers";

  /**
   * Nom du support pour lequel on génère (ici un code support pour un support
   * associé à un générateur particulier, None si uniquement les agents génériques.
   */
  protected String fSupport  = null;

  /**
   * mode en cours
   */
  protected String fMode  = null;

  /**
   * langue en cours.
   */
  protected String fLang  = null;
  
  protected IGenerator fGenerator  = null;

  /**
   * Générateur de l'ancienne génération (com.velvevo.m.ge.generateur), dont les tags et fonctions
   * lisent le fichier de publication courant ; null si la génération en cours est faite par un
   * générateur IGenerator.
   */
  protected com.velvevo.m.ge.generateur.IGenerator fGenerateur  = null;

  public HContextGenerator() {
    super();
  }

  /**
   * Le nom du support pour lequel on génère, ou un null si uniquement on utilise les agents
   * génériques.
   */
  public String hGetSupport() {
    return fSupport;
  }

  public String hGetMode() {
    return fMode;
  }

  public String hGetLang() {
    return fLang;
  }

  /**
   * Retourne les buffers de génération, indexés par clé.
   */
  public Map getBuffers() {
    // The live map, not a copy; changes made through it also show through hGet(KEY_BUFFERS).
    return fBuffers;
  }

  public void wSetGenerator(IGenerator pGene) {
    fGenerator = pGene;
  }

  public IGenerator hGetGenerator() {
    return fGenerator;
  }

  public void wSetGenerator(com.velvevo.m.ge.generateur.IGenerator pGene) {
    fGenerateur = pGene;
  }

  public com.velvevo.m.ge.generateur.IGenerator hGetGenerateur() {
    return fGenerateur;
  }

  public void wSetSupport(String pSupport) {
    fSupport = pSupport;
  }

  public void wSetMode(String pMode) {
    fMode = pMode;
  }

  public void wSetLang(String pLang) {
    fLang = pLang;
  }

  public void setBuffers(Map pBuf) {
    fBuffers = pBuf;
  }

  /**
   * @see com.velvevo.m.co.context.HContextInteractif#hGet(java.lang.String)
   */
  public Object hGet(String pRequest) {
    // A null key yields null without consulting the parent context.
    if (pRequest != null) {
      if (pRequest.equals(KEY_SUPPORT)) {
        return fSupport;
      } else if (pRequest.equals(KEY_GENERATOR)) {
        return fGenerator != null ? fGenerator : fGenerateur;
      } else if (pRequest.equals(KEY_BUFFERS)) {
        return fBuffers;
      } else if (pRequest.equals(KEY_MODE)) {
        return fMode;
      } else if (pRequest.equals(KEY_LANG)) {
        return fLang;
      } else {
        return super.hGet(pRequest);
      }
    } else {
      return null;
    }
  }

  public void removeAllBuffers() {
    // Drops the entries, whereas clearAllBuffers keeps the keys and empties each value.
    fBuffers.clear();
  }

  /**
   * The buffer stays in the map and is returned after being emptied, or null if the key is absent.
   */
  public Object clearBuffer(String pCle) {
    Object  obj = fBuffers.get(pCle);
    xClearBuffer(obj);
    return obj;
  }

  public void clearAllBuffers() {
    for (Object obj : fBuffers.values()) {
      xClearBuffer(obj);
    }
  }

  /**
   * Empties in place so that references held elsewhere see the cleared content. Values of any
   * other type are left as they are.
   */
  protected void xClearBuffer(Object pObj) {
    if (pObj == null) return;
    if (pObj instanceof Collection) {
      ((Collection)pObj).clear();
    }else if (pObj instanceof Map) {
      ((Map)pObj).clear();
    }else if (pObj instanceof StringBuffer) {
      ((StringBuffer)pObj).setLength(0);
    }
  }

}
