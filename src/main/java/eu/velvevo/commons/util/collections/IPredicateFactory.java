package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;

/**
 * Compile les termes d'une formule de PredicateFormula.
 */
public interface IPredicateFactory<T> {

  /**
   * Compile le terme qui commence a pOffset dans pExp (lecture bornee par pEnd) et avance pOffset
   * jusqu'a la fin du terme, c'est-a-dire au premier caractere reserve ou espace de
   * PredicateFormula.
   */
  public IPredicate<T> compilePredicate(CharSequence pExp, MutableInt pOffset, int pEnd);
}
