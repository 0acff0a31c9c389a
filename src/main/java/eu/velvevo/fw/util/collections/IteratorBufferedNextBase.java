package eu.velvevo.fw.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base des iterateurs qui preparent l'element suivant dans fNext : hasNext() le calcule et le
 * conserve, next() le rend et vide fNext. Une valeur null dans fNext signifie qu'aucun element
 * n'est pret, donc un element null ne peut pas etre rendu.
 */
public abstract class IteratorBufferedNextBase<E> implements Iterator<E> {

  /** Element suivant deja calcule par hasNext(), ou null. */
  protected E fNext = null;

  @Override
  public E next() {
    // hasNext() fills fNext, so next() works even when the caller never called hasNext().
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    E vNext = fNext;
    // Cleared so that the following hasNext() fetches a new element instead of returning this one
    // again.
    fNext = null;
    return vNext;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
