package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.stream.bytes.IBlob;

/**
 * Un habillage (skin) proposé à un générateur.
 */
public interface ISkin {

  /** Code du skin, clé de la map des skins du générateur. */
  public String getCode();

  /**
   * This is the display title; getCode, not the title, is the key of the skins map.
   */
  public String getTitle();

  /** Icône du skin, null si aucune. */
  public IBlob getIcon();

  /** Propriétaire (le pack ou l'entité) qui déclare ce skin. */
  public String getOwner();

  /** Priorité du skin parmi ceux de même code. */
  public int getPriority();

  /** Racine source des fichiers du skin, copiée dans la destination. */
  public ISrcNode getSkinSrc();

}
