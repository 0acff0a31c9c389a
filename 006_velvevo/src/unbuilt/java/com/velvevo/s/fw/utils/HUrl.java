/*
 * Splits a URL string at its first '?' into a base part kept in fUrl and a query string parsed by
 * HParamsQueryString, and the parameter methods forward to that parsed set, answering 0, an empty
 * iterator or null when there is none. The static helpers use none of that state: hNormalize
 * rewrites a path into a single-slash absolute form, hEncode percent-encodes text through a chosen
 * charset, and decodeURI undoes '+' and percent escapes, decoding utf-8 and iso-8859-1 by hand and
 * passing other charsets to URLDecoder.
 */
package com.velvevo.s.fw.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.BitSet;
import java.util.Iterator;

/**
 * 
 * Classe permettant l'utilisation et la manipulation d'une Url avec ses paramètres
 * 
 *
 */

public class HUrl {
  /**
   * Encodage ISO88591
   */
  public static final String URLENCODING_ISO88591 = "iso-8859-1";
  /**
   * Encodage UTF-8
   */
  public static final String URLENCODING_UTF8 = "utf-8";

  /**
   * Part before the first '?'; hInit sets it to "" for null input, so it stays null only while no
   * hInit has run.
   */
  protected String fUrl = null;
  /**
   * Null when no query was given, which is why each accessor checks it before delegating.
   */
  protected HParamsQueryString fParams = null;

  public HUrl(){
  }

  public HUrl(String pStr) {
    hInit(pStr);
  }
  
  /**
   * Compares base parts, then parameter sets; a null on both sides counts as equal and a null on
   * one side only as different, and the parameter comparison is left to HParamsQueryString.equals.
   */
  public boolean equals(Object pOther) {
    if (pOther == null || !(pOther instanceof HUrl)) return false;
    HUrl aOther = (HUrl)pOther;
    if (fUrl != null) {
      if (!fUrl.equals(aOther.fUrl)) return false;
    } else if (aOther.fUrl != null) return false;
    if (fParams != null) {
      return fParams.equals(aOther.fParams);
    } else if (aOther.fParams != null) return false;
    return true;
  }

  public int hCountParams() {
    return fParams != null ? fParams.hCountParams() : 0;
  }

  public Iterator hGetParamNames() {
    return fParams != null ? fParams.hGetParamNames() : HCollections.hEmptyIterator();
  }

  /**
   * Récuperation de l'url sans les paramètres qui peuvent provenir d'un "query string"
   * <pre>
   * HUrl aUrl = new HUrl();
   * aUrl.hInit("http://www.monsite.example/?param1=value1&param2=value2");
   * String aResult = aUrl.hGetUrlWithoutParams(); //http://www.monsite.example/
   * </pre>
   * @return l'url sans les paramètres
   */
  public String hGetUrlWithoutParams(){
    return fUrl;
  }

  /**
   * Renvoie la valeur d'un paramètre
   * @param pParamName : une chaine contenant le nom du paramètre
   * @return une chaine contenant la valeur du paramètre
   */
  public String hGetValue(String pParamName) {
    return fParams != null ? fParams.hGetValue(pParamName) : null;
  }

  public String[] hGetValues(String pParamName) {
    return fParams != null ? fParams.hGetValues(pParamName) : null;
  }

  public void hInit(String pUrl) {
    if (pUrl != null) {
      int aPos = pUrl.indexOf('?');
      if (aPos >= 0) {
        fUrl = pUrl.substring(0, aPos);
        if (aPos <  fUrl.length() + 1) {
          fParams = new HParamsQueryString();
          fParams.hInit(pUrl.substring(aPos + 1));
        }
      } else {
        fUrl = pUrl;
      }
    } else {
      fUrl = "";
    }
  }

  /**
   * Unlike the one-argument form, an empty or null parameter string builds no parameter set at
   * all.
   */
  public void hInit(String pUrlWithoutParams, String pParams) {
    if (pUrlWithoutParams == null) {
      fUrl = "";
    } else {
      fUrl = pUrlWithoutParams;
    }
    if (pParams != null && !pParams.equals("")) {
      fParams = new HParamsQueryString();
      fParams.hInit(pParams);
    }
  }

  /**
   * Returns null for null input and for a ".." segment that would climb above the root.
   */
  public static String hNormalize(String pPath){
    if (pPath == null) return null;
    String aResult = pPath;
    // Backslashes become slashes, so both separator styles go through the same steps below.
    if (aResult.indexOf('\\') >= 0) {
      aResult = aResult.replace('\\', '/');
    }
    if (!aResult.startsWith("/")) {
      aResult = "/"+aResult;
    }
    // Checked before the loops because "/." contains none of the patterns below and would
    // otherwise come back unchanged.
    if (aResult.equals("/.")) return "/";
    int aPos = -1;
    // Removes one slash of each doubled pair per pass: "/a///b" becomes "/a//b", then "/a/b".
    do {
      aPos = aResult.indexOf("//");
      if (aPos >= 0) {
        aResult = aResult.substring(0,aPos) + aResult.substring(aPos+1);
      }
    } while (aPos >= 0);
    // Drops "/." before a slash, keeping that slash: "/a/./b" becomes "/a" + "/b".
    do {
      aPos = aResult.indexOf("/./");
      if (aPos >= 0) {
        aResult = aResult.substring(0,aPos) + aResult.substring(aPos+2);
      }
    } while (aPos >= 0);
    // Each "/../" is removed along with the segment before it: for "/a/b/../c", aPos is 4, the
    // previous slash is at 2, and the result is "/a" + "/c".
    do {
      aPos = aResult.indexOf("/../");
      if (aPos >= 0) {
        // A "/../" at the very start has no segment to remove, so the path is rejected.
        if (aPos == 0) return null;
        int aPos2 = aResult.lastIndexOf('/', aPos - 1);
        aResult = aResult.substring(0,aPos2) + aResult.substring(aPos+3);
      }
    } while (aPos >= 0);
    return aResult;
  }
  
  static BitSet dontNeedEncoding;
  /**
   * The 32 subtracted to turn lowercase hex digits from Character.forDigit into uppercase.
   */
  static final int caseDiff = ('a' - 'A');
  static String dfltEncName = null;

  static {
    dontNeedEncoding = new BitSet(256);
    int i;
    for (i = 'a'; i <= 'z'; i++) {
      dontNeedEncoding.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++) {
      dontNeedEncoding.set(i);
    }
    for (i = '0'; i <= '9'; i++) {
      dontNeedEncoding.set(i);
    }
    dontNeedEncoding.set('-');
    dontNeedEncoding.set('_');
    dontNeedEncoding.set('.');
    dontNeedEncoding.set('*');
    dontNeedEncoding.set('/');
    dontNeedEncoding.set(':');
  }

  /**
   * Encoder une chaine de caractère à placer dans une URL
   * @param pTxt Chaine à encoder
   * @param pEnc encodage du contenu (ex iso-8859-1)
   * @return la chaine encodée
   * @throws UnsupportedEncodingException
   */
  public static String hEncode(String pTxt, String pEnc) throws UnsupportedEncodingException {
    // Set once any character is escaped; if it stays false the input string itself is returned.
    boolean aNeedToChange = false;
    // True after a character was copied unescaped; the next escaped character then starts on a new
    // writer over the same byte buffer.
    boolean aCharNeedEncoding = false;
    int aMaxBytesPerChar = 10;
    // pTxt must not be null, and an unknown pEnc makes the OutputStreamWriter constructor throw
    // UnsupportedEncodingException before any output is built.
    StringBuffer aOut = new StringBuffer(pTxt.length());
    ByteArrayOutputStream aBuf = new ByteArrayOutputStream(aMaxBytesPerChar);
    BufferedWriter aWriter = new BufferedWriter(new OutputStreamWriter(aBuf, pEnc));
    for (int i = 0; i < pTxt.length(); i++) {
      int aC = pTxt.charAt(i);
      if (dontNeedEncoding.get(aC)) {
        aOut.append((char)aC);
        aCharNeedEncoding = true;
      }
      else {
        try {
          // The first time through, it is safe to write, but reset the buffer writer afterwards.
          // The BufferedWriter.flush() after a surrogate pair ensures that it hasn't broken one.
          // if the char isn't written, then we will be unaffected.
          if (aCharNeedEncoding) {
            aWriter = new BufferedWriter(new OutputStreamWriter(aBuf, pEnc));
            aCharNeedEncoding = false;
          }
          aWriter.write(aC);
          // A high surrogate followed by a low surrogate is written as one unit, so the charset
          // encodes the whole code point rather than two halves.
          if (aC >= 0xD800 && aC <= 0xDBFF) {
            if ((i + 1) < pTxt.length()) {
              int d = pTxt.charAt(i + 1);
              if (d >= 0xDC00 && d <= 0xDFFF) {
                aWriter.write(d);
                i++;
              }
            }
          }
          // Flushing pushes the encoded bytes into aBuf so they can be read back just below.
          aWriter.flush();
        }
        catch (IOException e) {
          // On a write failure the partial bytes are dropped and the character is left out of the
          // result.
          aBuf.reset();
          continue;
        }
        // Each byte becomes %XY in uppercase hex: with utf-8, 'é' encodes to bytes C3 A9 and is
        // written "%C3%A9"; with iso-8859-1 it is the single byte E9, written "%E9". A space
        // becomes "%20", not '+'.
        byte[] ba = aBuf.toByteArray();
        for (int j = 0; j < ba.length; j++) {
          aOut.append('%');
          // The shift of a negative byte keeps its sign bits, so masking to 4 bits is what yields
          // 0-15.
          char aExa = Character.forDigit((ba[j] >> 4) & 0xF, 16);
          if (Character.isLetter(aExa)) {
            aExa = (char)(aExa - caseDiff);
          }
          aOut.append(aExa);
          aExa = Character.forDigit(ba[j] & 0xF, 16);
          if (Character.isLetter(aExa)) {
            aExa = (char)(aExa - caseDiff);
          }
          aOut.append(aExa);
        }
        // Emptied so the next escaped character's bytes start at index 0.
        aBuf.reset();
        aNeedToChange = true;
      }
    }
    return (aNeedToChange ? aOut.toString() : pTxt);
  }
  
  /**
   * Returns the input itself when it holds neither '%' nor '+', skipping the copy; pTxt must not
   * be null.
   */
  public static String decodeURI(String pTxt, String pEnc) throws Exception {
    if ((pTxt.indexOf('%') < 0) && (pTxt.indexOf('+') < 0)) return pTxt;
    else return decodeURI(pTxt, 0, pTxt.length(), pEnc);
  }

  /**
   * Turns two hex digit characters into a 0-255 value, high digit first, accepting both letter
   * cases: ('3','f') gives 3*16 + 15 = 63.
   */
  public static int decodeExa(char pChar, char pChar2) {
    int aUni = pChar - '0';
    if (aUni > 9) {
      // 'A'-'0' is 17, and taking 7 off gives 10; 'a'-'0' is 49, which after taking 7 off still
      // exceeds 15 and loses another 32 to reach 10.
      aUni -= ('A' - '0' - 10);
      if (aUni > 15) aUni -= ('a' - 'A');
    }
    int aUni2 = pChar2 - '0';
    if (aUni2 > 9) {
      aUni2 -= ('A' - '0' - 10);
      if (aUni2 > 15) aUni2 -= ('a' - 'A');
    }
    return (aUni << 4) + aUni2;
  }

  /**
   * Décodeur d'url. Permet d'améliorer le décodeur Java<br/>
   * Les encodages utf-8 (par défaut si pEnc est null) et iso-8859-1 sont décodés directement<br/>
   * Sinon décodeur java classique : URLDecoder.decode(pTxt, pEnc);<br/>
   * @param pTxt Texte à décoder
   * @param pStart Position de début d'analyse
   * @param pEnd Position de fin d'analyse
   * @param pEnc Encoding en sortie
   * @return le texte décodé
   * @throws Exception
   */
  public static String decodeURI(CharSequence pTxt, int pStart, int pEnd, String pEnc) throws Exception {
    // Traiter format d'encoding en sortie
    int aEncType = 0; // 0=java, 1=utf8, 2=iso-8859-1
    // The identity check matches this class's own constants without a string compare; any other
    // spelling falls to the case-insensitive checks below, and null counts as utf-8.
    if ((pEnc == null) || (pEnc == URLENCODING_UTF8)) aEncType = 1;
    else if (pEnc == URLENCODING_ISO88591) aEncType = 2;
    if (aEncType == 0) {
      if (pEnc.equalsIgnoreCase(URLENCODING_UTF8)) aEncType = 1;
      else if (pEnc.equalsIgnoreCase(URLENCODING_ISO88591)) aEncType = 2;
      else return URLDecoder.decode(pTxt.subSequence(pStart, pEnd).toString(), pEnc);
    }
    // Decoder le texte
    StringBuffer aSB = new StringBuffer(pEnd - pStart);
    // i advances inside each branch: by 1 for a plain character and by 3 for each %XY triplet
    // consumed.
    for (int i = pStart; i < pEnd;) {
      char aCar = pTxt.charAt(i);
      switch (aCar) {
        case '+':
          aSB.append(' ');
          i++;
          break;
        case '%':
          // The two hex digits must lie before pEnd; otherwise the else branch below copies the
          // '%' as is.
          if (pEnd >= i + 3) {
            i++;
            int aUni = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
            // In iso-8859-1 each escaped byte is the character itself: "%E9" gives 'é' (233).
            if (aEncType == 2) {
              aSB.append((char)aUni);
              break;
            }
            // Traiter le décodage UTF8
            if (aUni < 0x80) {  // 7 bit: 0xxxxxxx
              // A value below 0x80 is a whole ASCII character.
              aSB.append((char)aUni);
            } else if (aUni < 0xE0) { // 11 bit: 110xxxxx
              // Two-byte form: the lead's low five bits and the follower's low six bits combine,
              // so "%C3%A9" gives ((0xC3-0xC0)<<6) + 0xA9-0x80 = 192 + 41 = 233, 'é'.
              if (pEnd >= i + 3) {
                if (pTxt.charAt(i) == '%') {
                  i++;
                  int aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aSB.append((char)(((aUni - 0xC0) << 6) + aUni2 - 0x80));
                }
              }
            } else if (aUni < 0xF0) { // 16 bit: 1110xxxx
              // Three-byte form adds six bits per follower: "%E2%82%AC" gives 2<<6 + 2 = 130, then
              // 130<<6 + 44 = 8364, which is 0x20AC.
              if (pEnd >= i + 6) {
                if (pTxt.charAt(i) == '%' && pTxt.charAt(i+3)=='%') {
                  i++;
                  int aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = ((aUni - 0xE0) << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aSB.append((char)((aUni << 6) + aUni2 - 0x80));
                }
              }
            } else if (aUni < 0xF8) { // 21 bit: 11110xxx
              // Four-byte form reaches code points above 0xFFFF: "%F0%9F%98%80" builds 31, then
              // 2008, then 128512, which is 0x1F600.
              if (pEnd >= i + 9) {
                if (pTxt.charAt(i) == '%' && pTxt.charAt(i+3)=='%' && pTxt.charAt(i+6)=='%') {
                  i++;
                  int aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = ((aUni - 0xF0) << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  // appendCodePoint writes a value above 0xFFFF as a surrogate pair, so 0x1F600
                  // adds two chars.
                  if (Character.isValidCodePoint(aUni)) aSB.appendCodePoint(aUni);
                  else aSB.append((char)aUni);
                }
              }
            } else if (aUni < 0xFC) { // 26 bit: 111110xx
              // Five- and six-byte forms gather six bits per follower the same way, and the cast
              // to char keeps only the low 16 bits of the result.
              if (pEnd >= i + 12) {
                if (pTxt.charAt(i) == '%' && pTxt.charAt(i+3)=='%' && pTxt.charAt(i+6)=='%' && pTxt.charAt(i+9)=='%') {
                  i++;
                  int aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = ((aUni - 0xF8) << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aSB.append((char)((aUni << 6) + aUni2 - 0x80));
                }
              }
            } else if (aUni < 0xFE) { // 31 bit: 1111110x
              if (pEnd >= i + 15) {
                if (pTxt.charAt(i) == '%' && pTxt.charAt(i+3)=='%' && pTxt.charAt(i+6)=='%' && pTxt.charAt(i+9)=='%' && pTxt.charAt(i+12)=='%') {
                  i++;
                  int aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = ((aUni - 0xFC) << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aUni = (aUni << 6) + aUni2 - 0x80;
                  i++;
                  aUni2 = decodeExa(pTxt.charAt(i++), pTxt.charAt(i++));
                  aSB.append((char)((aUni << 6) + aUni2 - 0x80));
                }
              }
            }
          } else {
            i++;
            aSB.append(aCar);
          }
          break;
        default:
          i++;
          aSB.append(aCar);
      }
    }
    return aSB.toString();
  }

}
