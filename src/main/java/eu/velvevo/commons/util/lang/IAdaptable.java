package eu.velvevo.commons.util.lang;

/**
 * Objet qui peut fournir une vue d'un autre type (adaptateur).
 */
public interface IAdaptable {

  /**
   * @return l'objet vu comme pInterface, ou null s'il ne sait pas s'y adapter.
   */
  public <T> T getAdapted(Class<T> pInterface);
}
