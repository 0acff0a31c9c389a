package com.velvevo.m.co.univers.wsp;

/**
 * Informations du gestionnaire de contenu sur un composant : le dossier de sa source dans l'espace
 * des sources, base de l'alias "wsp:".
 */
public class XInfoComp {

  /** Dossier de la source du composant (ex : "/a/b" pour "/a/b/c.xml"). */
  public String fUrlSourceReCo = null;

  public XInfoComp() {
  }
}
