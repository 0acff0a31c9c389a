package com.velvevo.m.co.donnee;

/**
 * <p>
 * Utilitaire pour les manipulations d'evaluations sur les donnees
 * </p>.
 */
public class HDonneeUtils{

  private HDonneeUtils(){
    super();
  }
  

  /**
   * Evalue diff&eacute;rent de 0 et de false (sans tenir compte de la casse).
   * 
   * @param pString
   * @return false si la donnee est "0" ou "false", sinon true (y compris si nulle ou vide).
   */
  public final static boolean hGetBooleanEvalFalse(String pString){
    // Anything other than "0" or "false" in any case counts as true, e.g. null, "", "no" and "
    // false" (six characters).
    if (pString == null)
      return true;
    int wLength = pString.length();
    if (wLength == 0)
      return true;
    if (wLength == 1)
      return !(pString.charAt(0) == '0');
    if (wLength != 5) return true;
    char wChar = pString.charAt(0);
    if (wChar != 'f' && wChar != 'F') return true;
    wChar = pString.charAt(1);
    if (wChar != 'a' && wChar != 'A') return true;
    wChar = pString.charAt(2);
    if (wChar != 'l' && wChar != 'L') return true;
    wChar = pString.charAt(3);
    if (wChar != 's' && wChar != 'S') return true;
    wChar = pString.charAt(4);
    return !(wChar == 'e' || wChar == 'E');
  }

  /**
   * Evalue egal a 1 ou true (sans tenir compte de la casse).
   * 
   * @param pString
   * @return true si la donnee est "1" ou "true", sinon false.
   */
  public final static boolean hGetBooleanEvalTrue(String pString){
    // Only "1" or "true" in any case count as true. null, "", "yes", "2" and "true " give false.
    if (pString == null)
      return false;
    int wLength = pString.length();
    if (wLength == 0)
      return false;
    if (wLength == 1)
      return pString.charAt(0) == '1';
    if (wLength != 4) return false;
    char wChar = pString.charAt(0);
    if (wChar != 't' && wChar != 'T') return false;
    wChar = pString.charAt(1);
    if (wChar != 'r' && wChar != 'R') return false;
    wChar = pString.charAt(2);
    if (wChar != 'u' && wChar != 'U') return false;
    wChar = pString.charAt(3);
    return (wChar == 'e' || wChar == 'E');
  }
  
  
  /**
   * Indique si le niveau est un niveau interactif javascript (expression ou fonction).
   * La comparaison se fait par reference.
   */
  public final static boolean hIsLevelInteractif(String level){
    // Matches only the same instance, such as these literals or interned strings. An equal string
    // built at runtime gives false unless it is interned.
    return level == "text/javascript,expression" || level == "text/javascript,function"; 
  }
}
