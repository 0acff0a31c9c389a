/*
 * Converts an int to its decimal string, caching one String per value from -200 to 200 and
 * formatting any other value on every call.
 */
package com.velvevo.s.fw.utils;

public class HCharSeqUtil {

  protected final static String[] sCacheIntStringPos = new String[201];
  protected final static String[] sCacheIntStringNeg = new String[201];

  public final static String hGetIntToString(int n) {
    if (n >= 0) {
      if (n < 201) {
        String r = sCacheIntStringPos[n];
        if (r == null) {
          r = sCacheIntStringPos[n] = Integer.toString(n);
        }
        return r;
      }
    } else if (n > -201) {
      // Negative values index by their magnitude, so -5 uses slot 5; slot 0 stays unused here.
      String r = sCacheIntStringNeg[-n];
      if (r == null) {
        r = sCacheIntStringNeg[-n] = Integer.toString(n);
      }
      return r;
    }
    return Integer.toString(n);
  }

}
