package eu.velvevo.commons.util.collections;

import java.util.Iterator;

/**
 * Iterateur qui delegue a un iterateur fSub. Les sous-classes redefinissent next() pour
 * transformer les elements au passage.
 */
public abstract class IteratorWrapperBase<E> implements Iterator<E> {

  protected Iterator<?> fSub;

  public IteratorWrapperBase(Iterator<?> pSub) {
    fSub = pSub;
  }

  @Override
  public boolean hasNext() {
    return fSub.hasNext();
  }

  @Override
  @SuppressWarnings("unchecked")
  public E next() {
    // Because of erasure the cast checks nothing here. A wrong element type only fails where the
    // caller uses the element.
    return (E) fSub.next();
  }

  @Override
  public void remove() {
    // remove() is delegated, so it fails when fSub does not support it.
    fSub.remove();
  }
}
