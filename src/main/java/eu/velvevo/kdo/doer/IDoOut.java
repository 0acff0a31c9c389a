package eu.velvevo.kdo.doer;

import java.io.OutputStream;

/**
 * Sortie d'une page en cours de production.
 */
public interface IDoOut {

  /** Flux binaire du contenu de la page. */
  public OutputStream asBinary() throws Exception;
}
