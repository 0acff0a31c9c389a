package eu.velvevo.commons.util.collections;

import eu.velvevo.fw.util.collections.Predicate;

/**
 * Filtre sur des objets. Etend le Predicate du framework pour qu'un IPredicate serve partout ou
 * l'on attend un Predicate (PredicateFilterIterator...).
 */
public interface IPredicate<T> extends Predicate<T> {

  /** Predicat qui retient tout. */
  @SuppressWarnings("rawtypes")
  public static final IPredicate PREDICATE_TRUE = new IPredicate<Object>() {
    // The raw type lets this one shared instance be assigned to any IPredicate<T>, with an
    // unchecked warning.
    @Override
    public boolean match(Object pObject) {
      return true;
    }
  };
}
