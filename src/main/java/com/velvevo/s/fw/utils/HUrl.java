/*
 * Splits a URL at its first '?' into the part before it, kept in fUrl, and a query string parsed
 * by HParamsQueryString into fParams. The parameter accessors delegate to fParams and return null
 * or 0 when there is no query; until hInit runs, both fields are null. Static helpers work without
 * an instance: hNormalize resolves '.' and '..' segments in a slash path. xEncode and its wrappers
 * percent-encode text in uppercase hex, leaving the characters of a chosen BitSet as is. decodeURI
 * reverses percent-encoding, decoding UTF-8 and ISO-8859-1 itself and handing any other charset to
 * URLDecoder.
 */
package com.velvevo.s.fw.utils;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;

//============================================
/**
 * The class the handle a url
 */

public class HUrl {

  /**
   * Charset names that decodeURI decodes by itself; it compares against these by reference first,
   * then ignoring case.
   */
  public static final String URLENCODING_ISO88591 = "iso-8859-1";
  public static final String URLENCODING_UTF8 = "utf-8";

  /**
   * Part of the URL before the first '?', the whole URL when it has none, or "" when hInit gets
   * null.
   */
  protected String fUrl = null;
  /**
   * Parsed query string; stays null when hInit finds no '?' or is given a null or empty query.
   */
  protected HParamsQueryString fParams = null;

  //--------------------------------------------
  // Constructors
  //--------------------------------------------
  public HUrl() {
  }

  /**
   * Parses aUrl at once, so anything HParamsQueryString.hInit throws comes out of the constructor.
   */
  public HUrl(String aUrl) throws Exception {
    hInit(aUrl);
  }
  
  @Override
  public boolean equals(Object aObj) {
    if (aObj == null || !(aObj instanceof HUrl))
      return false;
    HUrl aOther = (HUrl) aObj;

    // Two null fUrl values count as equal, and the same holds for fParams below.
    if (fUrl != null) {
      if (!fUrl.equals(aOther.fUrl))
        return false;
    } else if (aOther.fUrl != null)
      return false;

    if (fParams != null) {
      return fParams.equals(aOther.fParams);
    } else if (aOther.fParams != null)
      return false;
    return true;
  }

  /**
   * To know the number of parameters querystring
   * 
   * @return The number of parameters
   */
  public int hCountParams() {
    return fParams != null ? fParams.hCountParams() : 0;
  }

  /**
   * To get the parameters querystring names
   * 
   * @return An iterator over the parameter names or null if there is no query string
   */

  public HParamsQueryString.ParamsIterator hGetParamNames() {
    return fParams != null ? fParams.hGetParamNames() : null;
  }

  /**
   * To get the url without the query string
   * 
   * @return the url
   */
  public String hGetUrlWithoutParams() {
    return fUrl;
  }

  /**
   * To get the first value of a parameters querystring
   * 
   * @param aParamName The parameters name
   * 
   * @return The string that contains the first occurrence of the value
   */
  public String hGetValue(String aParamName) {
    return fParams != null ? fParams.hGetValue(aParamName) : null;
  }

  /**
   * To get the values of parameter querystring
   * 
   * @param aParamName The parameters name
   * 
   * @return The array of values or null if there is no value
   */
  public String[] hGetValues(String aParamName) {
    return fParams != null ? fParams.hGetValues(aParamName) : null;
  }

  /**
   * To Initialize the parameters querystring
   * 
   * @param aUrl The url
   * 
   */
  public void hInit(String aUrl) throws Exception {
    if (aUrl != null) {
      // Only the first '?' splits: "/p?x=1&y=2?z" gives fUrl "/p" and the query "x=1&y=2?z".
      int pos = aUrl.indexOf('?');
      if (pos >= 0) {
        fUrl = aUrl.substring(0, pos);
        if (pos < fUrl.length() + 1) {
          // A trailing '?' as in "/p?" still creates fParams, parsing an empty query string.
          fParams = new HParamsQueryString();
          fParams.hInit(aUrl.substring(pos + 1));
        }
      } else
        fUrl = aUrl;
    } else
      fUrl = "";
  }

  /**
   * To Initialize the parameters querystring
   * 
   * @param aUrl The url
   * @param aParamsQs The query string
   * 
   */
  public void hInit(String aUrl, String aParamsQs) throws Exception {
    // Unlike hInit(String), aUrl is kept whole here even if it contains '?'.
    if (aUrl == null)
      fUrl = "";
    else
      fUrl = aUrl;
    if (aParamsQs != null && !aParamsQs.equals("")) {
      fParams = new HParamsQueryString();
      fParams.hInit(aParamsQs);
    }
  }

  /**
   * Normalize an UrlSpace : remove the starters . and .. return null if an error occure
   */
  static public String hNormalize(String pUrlSpace) {
    // Example "a\b/./c/../d": backslash becomes '/', a leading '/' is added giving
    // "/a/b/./c/../d", "/./" is cut to "/a/b/c/../d", then "/../" removes "c" giving "/a/b/d".
    if (pUrlSpace == null) return null;
    String s = pUrlSpace;
    if (s.indexOf('\\') >= 0)
      s = s.replace('\\', '/');
    if (!s.startsWith("/"))
      s = "/" + s;
    if (s.equals("/."))
      return "/";
    int p;
    // Each pass removes one slash of a run, so "/a///b" becomes "/a/b" after two passes.
    while ((p = s.indexOf("//")) >= 0)
      s = s.substring(0, p) + s.substring(p + 1);
    // The extra slash lets the "/./" and "/../" loops reach a final segment: "/a/b/.." becomes
    // "/a/b/../" and then "/a/".
    if (s.endsWith("/.") || s.endsWith("/.."))
      s = s + "/";
    while ((p = s.indexOf("/./")) >= 0)
      s = s.substring(0, p) + s.substring(p + 2);
    while ((p = s.indexOf("/../")) >= 0) {
      // A ".." right after the root would climb above it, so "/../x" or "/a/../../x" returns null.
      if (p == 0) return null;
      // pp is the slash that starts the segment before "..", and the cut keeps the slash after
      // "..".
      int pp = s.lastIndexOf('/', p - 1);
      s = s.substring(0, pp) + s.substring(p + 3);
    }
    return s;
  }

  //--------------------------------------------
  // BitSets of the characters left as is when encoding urls and parameters
  //--------------------------------------------
  static BitSet sDontNeedEncodingUrl = new BitSet(256);
  /**
   * 32, the gap between lower and upper case ASCII; xEncode subtracts it to uppercase the hex
   * letters from Character.forDigit.
   */
  static final int caseDiff = ('a' - 'A');
  static String dfltEncName = null;
  static {
    for (int i = 'a'; i <= 'z'; i++) {
      sDontNeedEncodingUrl.set(i);
    }
    for (int i = 'A'; i <= 'Z'; i++) {
      sDontNeedEncodingUrl.set(i);
    }
    for (int i = '0'; i <= '9'; i++) {
      sDontNeedEncodingUrl.set(i);
    }
    sDontNeedEncodingUrl.set('-');
    sDontNeedEncodingUrl.set('_');
    sDontNeedEncodingUrl.set('.');
    sDontNeedEncodingUrl.set('!');
    sDontNeedEncodingUrl.set('~');
    sDontNeedEncodingUrl.set('*');
    sDontNeedEncodingUrl.set('\'');
    sDontNeedEncodingUrl.set('(');
    sDontNeedEncodingUrl.set(')');
    sDontNeedEncodingUrl.set('/');
    sDontNeedEncodingUrl.set(':');
  }

  /**
   * Same as the path set but without '/' and ':', so in a parameter they become %2F and %3A.
   */
  static BitSet sDontNeedEncodingParam = new BitSet(256);
  static {
    for (int i = 'a'; i <= 'z'; i++) {
      sDontNeedEncodingParam.set(i);
    }
    for (int i = 'A'; i <= 'Z'; i++) {
      sDontNeedEncodingParam.set(i);
    }
    for (int i = '0'; i <= '9'; i++) {
      sDontNeedEncodingParam.set(i);
    }
    sDontNeedEncodingParam.set('-');
    sDontNeedEncodingParam.set('_');
    sDontNeedEncodingParam.set('.');
    sDontNeedEncodingParam.set('!');
    sDontNeedEncodingParam.set('~');
    sDontNeedEncodingParam.set('*');
    sDontNeedEncodingParam.set('\'');
    sDontNeedEncodingParam.set('(');
    sDontNeedEncodingParam.set(')');
  }

  public static String hEncode(CharSequence pCS, String pCharset) throws UnsupportedEncodingException {
    return xEncode(pCS, pCharset, sDontNeedEncodingUrl);
  }

  public static String hEncodeParam(CharSequence pCS, String pCharset) throws UnsupportedEncodingException {
    return xEncode(pCS, pCharset, sDontNeedEncodingParam);
  }

  /** Valeur d'un paramètre d'url, encodée en utf-8. */
  public static String encodeParam(String pValue) throws UnsupportedEncodingException {
    // Example: "a b/c" becomes "a%20b%2Fc", while hEncode with the same charset keeps the slash:
    // "a%20b/c".
    return hEncodeParam(pValue, URLENCODING_UTF8);
  }

  public static String xEncode(CharSequence pCS, String pCharset, BitSet aBsDontNeedEnc) throws UnsupportedEncodingException {
    // Fails on a null charset at once, although the charset is otherwise looked up only when a
    // character needs encoding.
    if (pCharset == null) throw new NullPointerException("charsetName");
    // sbOut stays null while every character so far is kept as is; if it never gets created, the
    // input is returned as a string unchanged.
    StringBuffer sbOut = null;
    CharArrayWriter caw = null;
    Charset charset = null;
    int i = 0;
    while (i < pCS.length()) {
      char c = pCS.charAt(i);
      if (aBsDontNeedEnc.get(c)) {
        if (sbOut != null) sbOut.append((char) c);
        i++;
      } else {
        // On the first character to encode, the charset is resolved, its two lookup errors become
        // UnsupportedEncodingException, and the untouched prefix is copied.
        if (sbOut == null) {
          try {
            charset = Charset.forName(pCharset);
          } catch (IllegalCharsetNameException icsne) {
            throw new UnsupportedEncodingException(pCharset);
          } catch (UnsupportedCharsetException ucsne) {
            throw new UnsupportedEncodingException(pCharset);
          }
          sbOut = new StringBuffer(pCS.length() + caseDiff);
          if (i > 0) sbOut.append(pCS, 0, i);
          caw = new CharArrayWriter();
        }
        // Collects the whole run of characters to encode so they are converted together, keeping a
        // high surrogate with the low surrogate after it.
        do {
          caw.write(c);
          if (c >= 0xD800 && c <= 0xDBFF) {
            if ((i + 1) < pCS.length()) {
              int d = pCS.charAt(i + 1);
              if (d >= 0xDC00 && d <= 0xDFFF) {
                caw.write(d);
                i++;
              }
            }
          }
          i++;
        } while (i < pCS.length() && !aBsDontNeedEnc.get((c = pCS.charAt(i))));
        caw.flush();
        // Example: 'é' in UTF-8 gives bytes 0xC3 0xA9, written as "%C3%A9".
        byte[] bab = new String(caw.toCharArray()).getBytes(charset.name());
        for (int b = 0; b < bab.length; b++) {
          sbOut.append('%');
          // The mask undoes sign extension of negative bytes: 0xC3 is -61 as a byte, -61 >> 4 is
          // -4, and -4 & 0xF is 12, giving 'c' then 'C'.
          char ch = Character.forDigit((bab[b] >> 4) & 0xF, 16);
          if (Character.isLetter(ch)) {
            ch -= caseDiff;
          }
          sbOut.append(ch);
          ch = Character.forDigit(bab[b] & 0xF, 16);
          if (Character.isLetter(ch)) {
            ch -= caseDiff;
          }
          sbOut.append(ch);
        }
        // Empties the writer so the next run starts fresh.
        caw.reset();
      }
    }
    return sbOut != null ? sbOut.toString() : pCS.toString();
  }

  /**
   * Decodes a percent-encoded string ('+' gives a space) with the given charset
   */
  public static String decodeURI(String s, String charset) throws Exception {
    // Returns s itself when there is nothing to decode, without checking the charset.
    if (s.indexOf('%') < 0 && s.indexOf('+') < 0) return s;
    return decodeURI(s, 0, s.length(), charset, new StringBuilder());
  }

  /* ------------------------------------------------------------ */
  /**
   * Decodes two hexadecimal digits into a byte value
   */
  public static int decodeExa(char c, char d) {
    // c - '0' maps digits to 0..9; 'A' (17) minus 7 gives 10, and 'a' (49) minus 7 is 42, above
    // 15, so minus 32 gives 10. Example: ('4','1') gives 0x41 = 65.
    int dd = c - '0';
    if (dd > 9) {
      dd -= ('A' - '0' - 10);
      if (dd > 15) dd -= ('a' - 'A');
    }
    int ee = d - '0';
    if (ee > 9) {
      ee -= ('A' - '0' - 10);
      if (ee > 15) ee -= ('a' - 'A');
    }
    return (dd << 4) + ee;
  }

  /* ------------------------------------------------------------ */
  /**
   * Decodes the characters of s between offset (inclusive) and end (exclusive)
   */
  public static String decodeURI(CharSequence s, int offset, int end, String charset)
      throws Exception {
    // Capacity matches the range, since decoding never makes the output longer than the input.
    return decodeURI(s, offset, end, charset, new StringBuilder(end - offset));
  }

  /* ------------------------------------------------------------ */

  /**
   * Decodes the characters of s between offset (inclusive) and end (exclusive) into sb
   */
  /* ------------------------------------------------------------ */

  public static String decodeURI(CharSequence s, int offset, int end, String charset, StringBuilder sb) throws Exception {
    StringBuilder buffer = sb;
    // The caller's builder is cleared first, so earlier content is lost; the result is a new
    // String.
    buffer.setLength(0);

    int  bIso8859 = 0;
    // bIso8859 is 1 for UTF-8 (also for a null charset) and 2 for ISO-8859-1; the identity test
    // spares the case-insensitive compare below.
    if (charset == null || charset == URLENCODING_UTF8) bIso8859 = 1; //pas besoin de tester le contenu = !iso8859
    else if (charset == URLENCODING_ISO88591) bIso8859 = 2; 

    if (bIso8859 == 0) {
      if (charset.equalsIgnoreCase(URLENCODING_UTF8)) bIso8859 = 1;
      else if (charset.equalsIgnoreCase(URLENCODING_ISO88591)) bIso8859 = 2;
      else return URLDecoder.decode(s.subSequence(offset, end).toString(), charset);
    }

    // Decode URI
    char c = 0;
    int l = 0;
    int i = offset;

    while (i < end) {
      c = s.charAt(i);

      // A '%' without two characters after it is copied literally by the last branch, so "ab%4"
      // stays "ab%4".
      if (c == '%' && (end >= (i + 3))) {
        i++;
        l = decodeExa(s.charAt(i++), s.charAt(i++));
        if (bIso8859 == 2) { //IsoOctet
        	// In ISO-8859-1 each byte value is the char itself: "%E9" gives 'é'.
        	buffer.append((char) l);
        }
        else if (l < 128) { //Ascii Char
          buffer.append((char) l);
        } else if (l < 224) { // 2 bytes
          // Example "%C3%A9": l = 195, (195-192)<<6 = 192, plus 0xA9-128 = 41 gives 233, 'é'.
          // Without a following escape nothing is appended for the lead byte.
          if (end >= (i + 3) && s.charAt(i)=='%') {
            i++;
            buffer.append((char) (((l - 192) << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128));
          }
        } else if (l < 240) { // 3 bytes
          // Example "%E2%82%AC": x = (2<<6) + 2 = 130, then (130<<6) + 44 = 8364 = U+20AC.
          if (end >= (i + 6) && s.charAt(i)=='%' && s.charAt(i + 3)=='%') {
            i++;
            int x = ((l - 224) << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            buffer.append((char) ((x << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128));
          }
        } else if (l < 248) { // 4 bytes
          // appendCodePoint writes a surrogate pair: "%F0%9F%98%80" gives x = 31, y = 2008, then
          // 2008<<6 = 128512 = U+1F600.
          if (end >= (i + 9) && s.charAt(i)=='%' && s.charAt(i + 3)=='%' && s.charAt(i + 6)=='%') {
            i++;
            int x = ((l - 240) << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            int y = (x << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            buffer.appendCodePoint((y << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128);
          }
        } else if (l < 252) { // 5 bytes
          // Lead bytes 248..251 take four continuation bytes and 252..253 take five; the sum is
          // cast to char. Lead bytes 254 and 255 append nothing.
          if (end >= (i + 12) && s.charAt(i)=='%' && s.charAt(i + 3)=='%' && s.charAt(i + 6)=='%' && s.charAt(i + 9)=='%') {
            i++;
            int x = ((l - 248) << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            int y = (x << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            int z = (y << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            buffer.append((char) ((z << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128));
          }
        } else if (l < 254) { // 6 bytes
          if (end >= (i + 15) && s.charAt(i)=='%' && s.charAt(i + 3)=='%' && s.charAt(i + 6)=='%' && s.charAt(i + 9)=='%' && s.charAt(i + 12)=='%') {
            i++;
            int x = ((l - 252) << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            int y = (x << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            int z = (y << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            int w = (z << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128;
            i++;
            buffer.append((char) ((w << 6) + decodeExa(s.charAt(i++), s.charAt(i++)) - 128));
          }
        }
        // i already points past every escape consumed above.
        continue;
      } else if (c == '+') {
        // '+' stands for a space, as in form encoding.
        buffer.append(' ');
        i++;
      } else {
        buffer.append(c);
        i++;
      }
    }
    return buffer.toString();
  }

}

//============================================
/// End of class
//============================================
