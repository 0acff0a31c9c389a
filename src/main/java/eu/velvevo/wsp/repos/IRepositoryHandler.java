package eu.velvevo.wsp.repos;

/**
 * Service (ou tout autre objet) qui porte un dépôt : les services de workspace le retrouvent par
 * son code de service et lui demandent le dépôt.
 */
public interface IRepositoryHandler {

  /**
   * Le dépôt porté, créé au premier appel si nécessaire.
   */
  public IRepository getRepository();

}
