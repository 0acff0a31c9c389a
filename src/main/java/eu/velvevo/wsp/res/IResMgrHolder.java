package eu.velvevo.wsp.res;

/**
 * Objet (wsp, type de wsp...) qui résout ses ressources par un gestionnaire de ressources.
 */
public interface IResMgrHolder {

  /**
   * The manager through which this object resolves its resources.
   */
  public IResMgr getResMgr();

}
