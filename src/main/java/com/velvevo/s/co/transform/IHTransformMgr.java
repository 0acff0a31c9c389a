package com.velvevo.s.co.transform;

/**
 * Un jeu de transformateurs : l'enregistrement, et le choix du transformateur qui répond à des
 * paramètres de transformation.
 */
public interface IHTransformMgr {

  /**
   * Registers pTransformer, which is later found by its code.
   */
  void hSetTransformer(IHTransformer pTransformer) throws Exception;

  /** Le transformateur du type demandé, null si aucun. */
  IHTransformer hGetTransformer(HTransformParams pParams) throws Exception;

}
