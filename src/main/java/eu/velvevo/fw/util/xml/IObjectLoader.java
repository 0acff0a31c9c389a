package eu.velvevo.fw.util.xml;

/**
 * Handler SAX qui construit un objet à partir du fragment qu'il traite.
 */
public interface IObjectLoader<T> extends IFragmentSaxHandler {

  /**
   * L'objet construit (ou en cours de construction tant que le fragment n'est pas terminé).
   */
  public T getLoadedObject();

  /**
   * Sets the loading context that getContext() returns.
   */
  public void setContext(Object pContext);

}
