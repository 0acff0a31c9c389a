package com.velvevo.s.fw.boot;

/**
 * Classe de démarrage : déclarée par &lt;boot class="..."/&gt; dans le fichier d'initialisation,
 * elle est instanciée par WBootServices qui appelle hBoot().
 */
public interface IHBoot {

  /**
   * Any Throwable, errors included, may escape to the caller.
   */
  public void hBoot() throws Throwable;
}
