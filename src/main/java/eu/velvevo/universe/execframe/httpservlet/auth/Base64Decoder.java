package eu.velvevo.universe.execframe.httpservlet.auth;

/**
 * La norme BASE64 définit un codage permettant de représenter des données binaires sous forme alphanumérique. Ce mécanisme de codage est
 * notamment utilisé dans l'authentification "basic" des protocoles Http et SMTP (pour les pièces jointes en règle générale).
 * <p>
 * Cette classe permet d'effectuer le décodage (encodage vers binaires) de données codées en Base64.
 */
public class Base64Decoder {
  static private char[] map1 = new char[64];
  static {
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++)
      map1[i++] = c;
    for (char c = 'a'; c <= 'z'; c++)
      map1[i++] = c;
    for (char c = '0'; c <= '9'; c++)
      map1[i++] = c;
    map1[i++] = '+';
    map1[i++] = '/';
  }

  /**
   * Reverse table indexed by ASCII code. -1 marks any character outside the Base64 alphabet,
   * including '='.
   */
  static private byte[] map2 = new byte[128];
  static {
    for (int i = 0; i < map2.length; i++)
      map2[i] = -1;
    for (int i = 0; i < 64; i++)
      map2[map1[i]] = (byte) i;
  }

  /**
   * Décode une donnée encodée en Base64 vers un format binaire (chaîne de caractère).
   */
  public static String decode(CharSequence pData) {
    int wLen = pData.length();
    // Trailing padding is dropped, so the output length depends only on data characters.
    while (wLen > 0 && pData.charAt(wLen - 1) == '=') {
      wLen--;
    }
    // On a "wLen * (6/8)" mais le 6/8 ne se fait pas car nous sommes en entiers, donc "wLen * (3/4)" ferai 0
    int wOutLen = (wLen * 3) / 4;
    StringBuilder wBuilder = new StringBuilder(wOutLen);
    int i = 0;
    while (i < wLen) {
      // on prend 4 octets.
      char wI0 = pData.charAt(i++);
      // A short final group is filled with 'A' (value 0). The wOutLen checks below keep the filler
      // from adding characters.
      char wI1 = i < wLen ? pData.charAt(i++) : 'A';
      char wI2 = i < wLen ? pData.charAt(i++) : 'A';
      char wI3 = i < wLen ? pData.charAt(i++) : 'A';
      // This check must come before the map2 lookups, because map2 has only 128 entries.
      if (wI0 > 127 || wI1 > 127 || wI2 > 127 || wI3 > 127) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }
      byte wB0 = map2[wI0];
      byte wB1 = map2[wI1];
      byte wB2 = map2[wI2];
      byte wB3 = map2[wI3];
      if (wB0 < 0 || wB1 < 0 || wB2 < 0 || wB3 < 0) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }
      int wO0 = (wB0 << 2) | (wB1 >>> 4);
      int wO1 = ((wB1 & 0xf) << 4) | (wB2 >>> 2);
      int wO2 = ((wB2 & 3) << 6) | wB3;
      // Each byte becomes one char from 0 to 255. The result is the bytes read as ISO-8859-1, not
      // UTF-8.
      wBuilder.append((char) wO0);
      if (wBuilder.length() < wOutLen) {
        wBuilder.append((char) wO1);
      }
      if (wBuilder.length() < wOutLen) {
        wBuilder.append((char) wO2);
      }
    }
    return wBuilder.toString();
  }
}
