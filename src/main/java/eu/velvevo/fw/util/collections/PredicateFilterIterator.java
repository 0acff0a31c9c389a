package eu.velvevo.fw.util.collections;

import java.util.Iterator;

/**
 * Iterateur qui ne rend que les elements d'un iterateur source retenus par un predicat. Une
 * sous-classe qui implemente elle-meme Predicate (ou IPredicate) se designe comme predicat avec
 * setPredicateAsSelf().
 */
public abstract class PredicateFilterIterator<E> extends IteratorBufferedNextBase<E> {

  protected Iterator<? extends E> fFrom;

  /**
   * This must be set, directly or by setPredicateAsSelf(), before iterating, because hasNext()
   * calls it without a null check.
   */
  protected Predicate<? super E> fPredicate = null;

  public PredicateFilterIterator(Iterator<? extends E> pFrom) {
    fFrom = pFrom;
  }

  /**
   * Cet iterateur devient son propre predicat. Leve une ClassCastException s'il n'implemente pas
   * Predicate.
   */
  @SuppressWarnings("unchecked")
  public PredicateFilterIterator<E> setPredicateAsSelf() {
    fPredicate = (Predicate<? super E>) this;
    return this;
  }

  @Override
  public boolean hasNext() {
    // An element that is already buffered is returned without advancing the source.
    if (fNext != null) {
      return true;
    }
    while (fFrom.hasNext()) {
      E vEntry = fFrom.next();
      // Rejected elements are consumed from the source and cannot be read again.
      if (fPredicate.match(vEntry)) {
        fNext = vEntry;
        return true;
      }
    }
    return false;
  }
}
