package eu.velvevo.commons.util.lang;

/**
 * Entier modifiable, passe a une methode qui doit faire avancer une position (un offset de
 * lecture...) ou un compteur.
 */
public class MutableInt {

  /**
   * Public so the callee can advance it in place and the caller reads the new value after the
   * call.
   */
  public int fValue;

  public MutableInt(int pValue) {
    fValue = pValue;
  }
}
