package com.velvevo.src.act;

/**
 * Contenu touché par un acte.
 */
public interface IActTouchedContent {

  /**
   * @return l'id (srcId) du contenu touché.
   */
  public String getActTouchedSrcId();
}
