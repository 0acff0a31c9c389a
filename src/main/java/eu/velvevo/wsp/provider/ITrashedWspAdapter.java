package eu.velvevo.wsp.provider;

import java.util.Iterator;

/**
 * Adaptateur d'un fournisseur de wsp qui garde les wsp supprimés dans une corbeille.
 */
public interface ITrashedWspAdapter {

  /**
   * Les wsp de la corbeille.
   */
  public Iterator<IWspDefinition> listTrashedWsp() throws Exception;

}
