package eu.velvevo.wsp.repos;

/**
 * Ecoute le chargement et le déchargement des wsp d'un dépôt (voir
 * {@link IRepository#addWspHandlerListener(IWspHandlerListener)}).
 */
public interface IWspHandlerListener {

  /**
   * Called for each loaded and closed wsp of the repository.
   */
  public void onWspHandlerEvent(WspHandlerEvent pEvent) throws Exception;

}
