package com.velvevo.src.feature.ids;

/**
 * Met les références d'uri (uri ou id) d'un espace sous leur forme canonique, pour les comparer.
 */
public interface IRefUriCanonizer {

  /**
   * @return la forme canonique de pRefUri.
   */
  public String canonizeRefUri(String pRefUri);
}
