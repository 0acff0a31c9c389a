package eu.velvevo.commons.util.coder;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generation de chaines aleatoires (identifiants).
 */
public class RandomUtils {

  /** Minuscules puis chiffres : les 26 premiers pour la base 26, tous pour la base 36. */
  protected static final String LOWER_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";

  /** Minuscules, majuscules puis chiffres : les 52 premiers pour la base 52, tous pour la base 62. */
  protected static final String LETTERS_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  /**
   * One SecureRandom is shared by all threads; SecureRandom supports concurrent use.
   */
  protected static final Random sRandom = new SecureRandom();

  /** Ajoute pLength lettres minuscules tirees au hasard. */
  public static void appendRandomBase26(StringBuilder pSb, int pLength) {
    // Base 26 uses only the first 26 characters of LOWER_DIGITS, so the result has no digits.
    xAppendRandom(pSb, pLength, LOWER_DIGITS, 26);
  }

  /** Ajoute pLength caracteres tires parmi les minuscules et les chiffres. */
  public static void appendRandomBase36(StringBuilder pSb, int pLength) {
    xAppendRandom(pSb, pLength, LOWER_DIGITS, 36);
  }

  /** Ajoute pLength lettres minuscules ou majuscules tirees au hasard. */
  public static void appendRandomBase52(StringBuilder pSb, int pLength) {
    // Base 52 stops before the digits of LETTERS_DIGITS.
    xAppendRandom(pSb, pLength, LETTERS_DIGITS, 52);
  }

  /** Ajoute pLength caracteres tires parmi les lettres et les chiffres. */
  public static void appendRandomBase62(StringBuilder pSb, int pLength) {
    xAppendRandom(pSb, pLength, LETTERS_DIGITS, 62);
  }

  protected static void xAppendRandom(StringBuilder pSb, int pLength, String pChars, int pBase) {
    for (int i = 0; i < pLength; i++) {
      // nextInt(pBase) gives 0 to pBase-1, so pBase must not exceed the length of pChars. Each
      // character carries log2(pBase) bits: 20 base-36 characters give about 103 bits.
      pSb.append(pChars.charAt(sRandom.nextInt(pBase)));
    }
  }
}
