package eu.velvevo.fw.util.collections;

/**
 * Filtre sur des objets.
 */
public interface Predicate<T> {

  /** @return true si l'objet est retenu. */
  public boolean match(T pObject);
}
