package com.velvevo.s.fw.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Paramètres d'un "query string" (<code>nom1=valeur1&amp;nom2=valeur2</code>), décodés en UTF-8.<br>
 * La liste tient les noms et les valeurs à plat, dans l'ordre du query string : nom à un indice
 * pair, sa valeur à l'indice suivant. Un nom peut revenir plusieurs fois ; un paramètre sans '='
 * a pour valeur "".<br>
 * {@link #toString()} reconstruit le query string encodé, que le constructeur relit à l'identique.
 */
public class HParamsQueryString extends ArrayList<String> {

  private static final long serialVersionUID = 1L;

  /**
   * Itère sur les noms de paramètres, chacun une seule fois, dans l'ordre de première apparition.
   */
  public class ParamsIterator implements Iterator<String> {

    /** Indice du prochain nom à rendre, ou size() à la fin. */
    protected int fNext = xNextNewName(0);

    @Override
    public boolean hasNext() {
      return fNext < size();
    }

    @Override
    public String next() {
      if (fNext >= size()) throw new NoSuchElementException();
      String vName = get(fNext);
      // Skips names already returned. For [a,1,b,2,a,3], after b at 2, the next search finds a
      // again at 4 and ends at size 6.
      fNext = xNextNewName(fNext + 2);
      return vName;
    }

  }

  public HParamsQueryString() {
  }

  public HParamsQueryString(String pQueryString) {
    hInit(pQueryString);
  }

  /**
   * Remplace les paramètres par ceux du query string (sans le '?'). Les segments vides
   * ("a=1&amp;&amp;b=2") sont ignorés ; '+' et les séquences %XX sont décodés.
   */
  public void hInit(String pQueryString) {
    // Cleared first, so a null query string leaves the list empty.
    clear();
    if (pQueryString == null) return;
    // One buffer is shared by every xDecode call in this parse.
    StringBuilder vBuf = new StringBuilder();
    int vLen = pQueryString.length();
    int vStart = 0;
    // <= so the last segment, after the final '&', is read. A trailing '&' gives an empty segment
    // that is skipped.
    while (vStart <= vLen) {
      int vEnd = pQueryString.indexOf('&', vStart);
      if (vEnd < 0) vEnd = vLen;
      if (vEnd > vStart) {
        int vEq = pQueryString.indexOf('=', vStart);
        // indexOf can find an '=' in a later segment. In "a&b=2", for "a" it returns 3, past vEnd
        // 1, so a gets "".
        if (vEq < 0 || vEq > vEnd) {
          add(xDecode(pQueryString, vStart, vEnd, vBuf));
          add("");
        } else {
          add(xDecode(pQueryString, vStart, vEq, vBuf));
          add(xDecode(pQueryString, vEq + 1, vEnd, vBuf));
        }
      }
      // Each pass adds two entries or none, so size() stays even.
      vStart = vEnd + 1;
    }
  }

  /**
   * @return la première valeur du paramètre, ou null s'il est absent.
   */
  public String hGetValue(String pName) {
    for (int i = 0; i < size(); i += 2) {
      // Returns the first match only. Later repeats are reached through hGetValues.
      if (get(i).equals(pName)) return get(i + 1);
    }
    return null;
  }

  /**
   * @return toutes les valeurs du paramètre dans leur ordre, ou null s'il est absent.
   */
  public String[] hGetValues(String pName) {
    ArrayList<String> vValues = null;
    for (int i = 0; i < size(); i += 2) {
      if (get(i).equals(pName)) {
        if (vValues == null) vValues = new ArrayList<>(2);
        vValues.add(get(i + 1));
      }
    }
    return vValues != null ? vValues.toArray(new String[vValues.size()]) : null;
  }

  /**
   * @return les noms des paramètres, sans doublon.
   */
  public ParamsIterator hGetParamNames() {
    return new ParamsIterator();
  }

  /**
   * @return le nombre de couples nom/valeur (un nom répété compte à chaque fois).
   */
  public int hCountParams() {
    // Exact, because hInit always adds a name and a value together.
    return size() / 2;
  }

  /**
   * Décode un query string en une map nom -&gt; valeurs, de la forme de
   * ServletRequest.getParameterMap(). La map peut être complétée par l'appelant.
   */
  public static Map<String, String[]> hParseQueryString(String pQueryString) {
    HParamsQueryString vParams = new HParamsQueryString(pQueryString);
    Map<String, String[]> vMap = new HashMap<>();
    for (Iterator<String> vIt = vParams.hGetParamNames(); vIt.hasNext();) {
      String vName = vIt.next();
      // Every name appears once, with all of its values in query string order.
      vMap.put(vName, vParams.hGetValues(vName));
    }
    return vMap;
  }

  /**
   * Query string encodé (UTF-8), sans '?' : "a=1&amp;b=x%20y".
   */
  @Override
  public String toString() {
    StringBuilder vBuf = new StringBuilder(size() * 16);
    try {
      for (int i = 0; i < size(); i += 2) {
        // Every value is written with '=', so "a" comes back as "a=". Read again, it still gives a
        // with value "".
        if (i > 0) vBuf.append('&');
        vBuf.append(HUrl.hEncodeParam(get(i), HUrl.URLENCODING_UTF8));
        vBuf.append('=');
        vBuf.append(HUrl.hEncodeParam(get(i + 1), HUrl.URLENCODING_UTF8));
      }
    } catch (Exception e) {
      // UTF-8 est toujours disponible.
      throw new IllegalStateException(e);
    }
    return vBuf.toString();
  }

  /**
   * Indice du premier nom, à partir de pFrom (pair), qui n'apparaît pas avant lui ; size() sinon.
   */
  protected int xNextNewName(int pFrom) {
    for (int i = pFrom; i < size(); i += 2) {
      String vName = get(i);
      int j = 0;
      while (j < i && !get(j).equals(vName)) j += 2;
      // j reaches i only when no earlier name (even index) is equal, so i is the first occurrence.
      if (j == i) return i;
    }
    return size();
  }

  protected static String xDecode(String pQueryString, int pStart, int pEnd, StringBuilder pBuf) {
    try {
      // Decodes characters pStart to pEnd, pEnd excluded.
      return HUrl.decodeURI(pQueryString, pStart, pEnd, HUrl.URLENCODING_UTF8, pBuf);
    } catch (Exception e) {
      // Seuls les charsets autres qu'utf-8 et iso-8859-1 peuvent échouer.
      throw new IllegalArgumentException(e);
    }
  }

}
