package com.velvevo.src.aspect;

/**
 * Objet qui expose des aspects (fonctionnalités optionnelles) à la demande.
 */
public interface ISrcAspectable {

  /**
   * @return l'aspect décrit par pAspectDef, ou null si cet objet ne le fournit pas.
   */
  <T> T getAspect(ISrcAspectDef<T> pAspectDef) throws Exception;
}
