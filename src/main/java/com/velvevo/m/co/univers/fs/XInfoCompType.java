package com.velvevo.m.co.univers.fs;

import java.io.Serializable;

/**
 * Informations du gestionnaire de contenu sur fichiers attachées à un composant type : sa
 * prescription et les dossiers (uris de l'espace source et de l'espace des publications) de sa
 * feuille de comportement et des ressources de la prescription, que résolvent les alias 'refc:' et
 * 'refo:'.
 */
public class XInfoCompType implements Serializable {
  public String fCodePresc = null;
  public String fUrlSourceReFc = null;
  public String fUrlPublicationReFc = null;
  public String fUrlSourceReFo = null;
  public String fUrlPublicationReFo = null;

  private static final long serialVersionUID = 1L;
}
