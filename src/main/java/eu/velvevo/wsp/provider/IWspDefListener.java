package eu.velvevo.wsp.provider;

/**
 * Ecoute les changements des définitions de wsp d'un fournisseur.
 */
public interface IWspDefListener {

  /**
   * @param pOrder l'ordre avec lequel ce listener a été inscrit.
   */
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) throws Exception;

}
