package eu.velvevo.fw.util.collections;

import java.util.AbstractList;

/**
 * Liste de passage : une methode qui remplit une List (listXxx(pList)) recoit a la place ce filtre,
 * dont la sous-classe traite chaque element dans add() sans le stocker. La liste reste donc vide.
 */
public abstract class ListFilterBase<E> extends AbstractList<E> {

  /**
   * Redeclared abstract so that subclasses must implement it, instead of inheriting AbstractList's
   * throwing add.
   */
  @Override
  public abstract boolean add(E pElem);

  @Override
  public E get(int pIndex) {
    // Nothing is ever stored, so every index is out of range.
    throw new IndexOutOfBoundsException("Index: " + pIndex + ", Size: 0");
  }

  @Override
  public int size() {
    return 0;
  }
}
