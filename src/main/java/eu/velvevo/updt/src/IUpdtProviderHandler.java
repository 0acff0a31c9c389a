package eu.velvevo.updt.src;

import com.velvevo.s.updt.IUpdtProvider;

/**
 * Objet qui porte le fournisseur de mises à jour de ses ressources (un workspace et son type).
 */
public interface IUpdtProviderHandler {

  /**
   * Provider of the updates for the resources this object carries.
   */
  public IUpdtProvider getUpdtProvider();
}
