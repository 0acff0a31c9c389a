package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Combinaisons de predicats. PredicateAnd et PredicateOr sont des listes de predicats : on les
 * remplit avec add().
 */
public class PredicateUtils {

  /**
   * Retient un objet que tous les predicats de la liste retiennent. Une liste vide retient tout.
   */
  public static class PredicateAnd<T> extends ArrayList<IPredicate<T>> implements IPredicate<T> {

    /**
     * An empty list matches everything until predicates are added.
     */
    public PredicateAnd() {
    }

    public PredicateAnd(Collection<? extends IPredicate<T>> pPredicates) {
      super(pPredicates);
    }

    @Override
    public boolean match(T pObject) {
      // The loop stops at the first rejection, so later predicates are not evaluated.
      for (int i = 0; i < size(); i++) {
        if (!get(i).match(pObject)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Retient un objet qu'au moins un predicat de la liste retient. Une liste vide ne retient rien.
   */
  public static class PredicateOr<T> extends ArrayList<IPredicate<T>> implements IPredicate<T> {

    /**
     * An empty list matches nothing.
     */
    public PredicateOr() {
    }

    public PredicateOr(Collection<? extends IPredicate<T>> pPredicates) {
      super(pPredicates);
    }

    @Override
    public boolean match(T pObject) {
      // The loop stops at the first match, so later predicates are not evaluated.
      for (int i = 0; i < size(); i++) {
        if (get(i).match(pObject)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Retient un objet que le predicat donne rejette.
   */
  public static class PredicateNot<T> implements IPredicate<T> {

    protected IPredicate<T> fPredicate;

    public PredicateNot(IPredicate<T> pPredicate) {
      fPredicate = pPredicate;
    }

    @Override
    public boolean match(T pObject) {
      return !fPredicate.match(pObject);
    }
  }
}
