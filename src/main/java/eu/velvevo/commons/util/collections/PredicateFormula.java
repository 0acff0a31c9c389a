package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;

/**
 * Compile une formule logique en predicat. Les termes sont compiles par une IPredicateFactory et
 * combines par les operateurs, du moins au plus prioritaire :
 * <ul>
 * <li><code>a | b</code> : ou (PredicateUtils.PredicateOr)</li>
 * <li><code>a &amp; b</code> : et (PredicateUtils.PredicateAnd)</li>
 * <li><code>!a</code> : non</li>
 * <li><code>( ... )</code> : groupement</li>
 * </ul>
 * Les espaces entre termes et operateurs sont ignores. Un terme s'arrete au premier caractere
 * reserve ou espace (voir isReservedChar et isSpace, que les fabriques utilisent).
 */
public class PredicateFormula {

  /**
   * Example: "a | b & !c" compiles as a | (b & (!c)).
   */
  public static <T> IPredicate<T> compileFormula(String pFormula, IPredicateFactory<T> pFactory) {
    MutableInt vOffset = new MutableInt(0);
    int vEnd = pFormula.length();
    IPredicate<T> vResult = xParseOr(pFormula, vOffset, vEnd, pFactory);
    // Trailing spaces are accepted. Any other leftover character, such as an unmatched ')', is an
    // error.
    xSkipSpaces(pFormula, vOffset, vEnd);
    if (vOffset.fValue < vEnd) {
      throw xError(pFormula, vOffset);
    }
    return vResult;
  }

  /**
   * A term stops at these characters, so they can never appear inside a term.
   */
  public static boolean isReservedChar(char pChar) {
    return pChar == '(' || pChar == ')' || pChar == '|' || pChar == '&' || pChar == '!';
  }

  public static boolean isSpace(char pChar) {
    return Character.isWhitespace(pChar);
  }

  protected static <T> IPredicate<T> xParseOr(CharSequence pExp, MutableInt pOffset, int pEnd, IPredicateFactory<T> pFactory) {
    IPredicate<T> vFirst = xParseAnd(pExp, pOffset, pEnd, pFactory);
    PredicateUtils.PredicateOr<T> vOr = null;
    // A PredicateOr is created only when a second operand appears, so a single term is returned as
    // is. "a|b|c" gives one flat list of three.
    while (xNextIs(pExp, pOffset, pEnd, '|')) {
      if (vOr == null) {
        vOr = new PredicateUtils.PredicateOr<T>();
        vOr.add(vFirst);
      }
      vOr.add(xParseAnd(pExp, pOffset, pEnd, pFactory));
    }
    return vOr != null ? vOr : vFirst;
  }

  protected static <T> IPredicate<T> xParseAnd(CharSequence pExp, MutableInt pOffset, int pEnd, IPredicateFactory<T> pFactory) {
    IPredicate<T> vFirst = xParseUnary(pExp, pOffset, pEnd, pFactory);
    PredicateUtils.PredicateAnd<T> vAnd = null;
    while (xNextIs(pExp, pOffset, pEnd, '&')) {
      if (vAnd == null) {
        vAnd = new PredicateUtils.PredicateAnd<T>();
        vAnd.add(vFirst);
      }
      vAnd.add(xParseUnary(pExp, pOffset, pEnd, pFactory));
    }
    return vAnd != null ? vAnd : vFirst;
  }

  protected static <T> IPredicate<T> xParseUnary(CharSequence pExp, MutableInt pOffset, int pEnd, IPredicateFactory<T> pFactory) {
    if (xNextIs(pExp, pOffset, pEnd, '!')) {
      // The recursion handles chains: "!!a" is a double negation.
      return new PredicateUtils.PredicateNot<T>(xParseUnary(pExp, pOffset, pEnd, pFactory));
    }
    if (xNextIs(pExp, pOffset, pEnd, '(')) {
      IPredicate<T> vInner = xParseOr(pExp, pOffset, pEnd, pFactory);
      // A missing ')' is reported at the current offset, or as "end" when the formula is used up.
      if (!xNextIs(pExp, pOffset, pEnd, ')')) {
        throw xError(pExp, pOffset);
      }
      return vInner;
    }
    // Terme : la fabrique lit a partir de l'offset courant et le fait avancer.
    return pFactory.compilePredicate(pExp, pOffset, pEnd);
  }

  /**
   * Passe les espaces, puis consomme pChar s'il est le caractere courant.
   */
  protected static boolean xNextIs(CharSequence pExp, MutableInt pOffset, int pEnd, char pChar) {
    xSkipSpaces(pExp, pOffset, pEnd);
    // The bound is checked before charAt so that reading stops at pEnd.
    if (pOffset.fValue < pEnd && pExp.charAt(pOffset.fValue) == pChar) {
      pOffset.fValue++;
      return true;
    }
    return false;
  }

  protected static void xSkipSpaces(CharSequence pExp, MutableInt pOffset, int pEnd) {
    while (pOffset.fValue < pEnd && isSpace(pExp.charAt(pOffset.fValue))) {
      pOffset.fValue++;
    }
  }

  protected static IllegalArgumentException xError(CharSequence pExp, MutableInt pOffset) {
    // The message refers to pExp.length(), not pEnd, to choose between a character and "end".
    return new IllegalArgumentException("Unexpected " + (pOffset.fValue < pExp.length() ? "character '" + pExp.charAt(pOffset.fValue) + "'" : "end") + " at offset "
        + pOffset.fValue + " in formula: " + pExp);
  }
}
