/*
 * Holds one transformation request: a type, parameters kept sorted by key then value, and an
 * optional link to a following transformation. Instances come from a query string or an HUrl,
 * where the "transform" parameter supplies the type and every other pair becomes an HParam; both
 * factories return null when no type is found. Chaining goes through hSetNextTransform or
 * hAddNextTransformAtEnd, which both run xControlCycle after linking. hGetQueryString and
 * hGetQueryStringBuffer write the type first and then each parameter's encoded form, which HParam
 * caches.
 */
package com.velvevo.s.co.transform;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HUrl;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parameters of a transformation: type + list of parameters.
 */
public class HTransformParams {

  public final static String PARAM_TRANSFORM = "transform";
  protected final static String PARAM_TRANSFORM_EQ = "transform=";

  protected String fTransformType = null;
  /**
   * Created when the first parameter is added and kept sorted by xAddParam; null means no
   * parameters yet.
   */
  protected ArrayList fParams = null;
  protected HTransformParams fNextTransform = null;

  protected HTransformParams() {
  }

  protected HTransformParams(String pTransformType) {
    fTransformType = pTransformType;
  }

  /**
   * The chain is cloned recursively, but ArrayList.clone is shallow, so the copy shares this
   * instance's HParam objects.
   */
  public HTransformParams hClone() {
    HTransformParams transformParams = new HTransformParams(fTransformType);
    if (fParams != null) {
      transformParams.fParams = (ArrayList) fParams.clone();
    }
    if (fNextTransform != null)
      transformParams.fNextTransform = fNextTransform.hClone();
    return transformParams;
  }

  public final static HTransformParams hNewParamsTransformOfType(String pTransformType) throws Exception {
    return new HTransformParams(pTransformType);
  }

  public final static HTransformParams hNewParamsTransformByQueryString(String pQuery, String pFormEncoding) throws Exception {
    HTransformParams ptParams = new HTransformParams();

    // An empty query makes charAt(0) throw StringIndexOutOfBoundsException.
    char prem = pQuery.charAt(0);
    int iAn = 0;
    int iSep = 0;
    // A leading '?' or '&' is skipped. Example: "?transform=img&w=10" gives iAn 1 and iSep 14, so
    // the loop reads "transform=img" and the tail read after the loop is "w=10".
    if (prem == '?' || prem == '&') {
      iAn = 1;
      iSep = 1;
    }
    iSep = pQuery.indexOf('&', iSep);
    String elem;
    while (iSep > 0) {
      // Récupérer l'élément.
      elem = pQuery.substring(iAn, iSep);

      // Vérifier si c'est un paramètre de transformation.
      if (ptParams.fTransformType == null && elem.startsWith(PARAM_TRANSFORM_EQ)) {
        ptParams.fTransformType = elem.substring(PARAM_TRANSFORM_EQ.length());

      } else {
        HParam queryElem = new HParam();
        queryElem.hSetQS(elem, pFormEncoding);
        ptParams.xAddParam(queryElem);
      }
      iAn = iSep + 1;
      iSep = pQuery.indexOf('&', iAn);
    }
    // Récupérer le dernier.
    elem = pQuery.substring(iAn);
    // Vérifier si c'est un paramètre de transformation.
    if (ptParams.fTransformType == null && elem.startsWith(PARAM_TRANSFORM_EQ)) {
      ptParams.fTransformType = elem.substring(PARAM_TRANSFORM_EQ.length());
    } else {
      HParam queryElem = new HParam();
      queryElem.hSetQS(elem, pFormEncoding);
      ptParams.xAddParam(queryElem);
    }
    // Without a type the parsed parameters are dropped and the caller gets null.
    if (ptParams.fTransformType == null) {
      ptParams = null;
    }
    return ptParams;
  }

  public final static HTransformParams hNewParamsTransformByUrl(HUrl pUrl) throws Exception {
    HTransformParams ptParams = new HTransformParams();
    for (Iterator i = pUrl.hGetParamNames(); i.hasNext();) {
      String name = (String) i.next();
      // The value of the "transform" name sets the type and is not added to the parameter list.
      if (PARAM_TRANSFORM.equals(name)) {
        ptParams.fTransformType = pUrl.hGetValue(name);
      } else {
        String value = pUrl.hGetValue(name);
        HParam p = new HParam(name, value);
        ptParams.xAddParam(p);
      }
    }
    if (ptParams.fTransformType == null) {
      ptParams = null;
    }
    return ptParams;
  }

  /**
   * Le type de transformation
   */
  public final String hGetTransformType() {
    return fTransformType;
  }

  public final HTransformParams hGetNextTransform() {
    return fNextTransform;
  }

  /**
   * Créer une prochaine transformation. Vérifie qu'il n'y ait pas de cycle infini.
   */
  public final void hSetNextTransform(HTransformParams pNextTransform) throws Exception {
    // The new link replaces any previous one; if the check fails, the link is cleared to null
    // rather than restored.
    fNextTransform = pNextTransform;
    xControlCycle(this);
  }

  /**
   * Ajoute à la chaine cette transformation. Vérifie qu'il n'y ait pas de cycle infini.
   */
  public final void hAddNextTransformAtEnd(HTransformParams pNextTransform) throws Exception {
    // Walks to the current tail and links the new transformation there, so the check starts from
    // the old tail.
    HTransformParams lastp = this;
    while (lastp.fNextTransform != null) {
      lastp = lastp.fNextTransform;
    }
    lastp.fNextTransform = pNextTransform;
    xControlCycle(lastp);
  }

  /**
   * Counts the links after pParams; more than 100 is treated as a cycle, so a chain longer than
   * 100 is refused as well. On failure pParams loses its next link before the exception is thrown.
   */
  private static void xControlCycle(HTransformParams pParams) throws Exception {
    HTransformParams lastp = pParams.fNextTransform;
    int iBoucle = 0;
    while (lastp != null) {
      ++iBoucle;
      if (iBoucle > 100) {
        pParams.fNextTransform = null;
        throw HLogMgr.hNewException("L'ajout de cette transformation aurait entrainée une boucle inifinie.");
      }
      lastp = lastp.fNextTransform;
    }
  }

  /**
   * Example: type "img" with params w=10 and h=5 gives "transform=img&h=5&w=10", since the
   * parameters come out in sorted order.
   */
  public final String hGetQueryString() {
    StringBuffer b = new StringBuffer(256);
    b.append(PARAM_TRANSFORM_EQ);
    b.append(fTransformType);
    if (fParams != null) {
      for (int i = 0; i < fParams.size(); ++i) {
        HParam q = (HParam) fParams.get(i);
        b.append('&');
        b.append(q.hGetQS());
      }
    }
    return b.toString();
  }

  public final void hGetQueryStringBuffer(StringBuffer pBuffer) {
    pBuffer.append(PARAM_TRANSFORM_EQ);
    pBuffer.append(fTransformType);
    if (fParams != null) {
      for (int i = 0; i < fParams.size(); ++i) {
        HParam q = (HParam) fParams.get(i);
        pBuffer.append('&');
        pBuffer.append(q.hGetQS());
      }
    }
  }

  /**
   * Valeur du paramétre (si c'est le paramètre de transformation on renvoie le type de transformation).
   * 
   * @param pKey
   *          la clé de paramètre
   * @return la valeur du paramètre
   */
  public final String hGetValueParam(String pKey) {
    // When no parameter was ever added, this returns null even for the "transform" key.
    if (pKey == null || fParams == null)
      return null;

    if (pKey.equals(PARAM_TRANSFORM)) {
      return fTransformType;
    }

    // Returns the first match in sorted order, so for a repeated key the smallest value wins.
    for (int i = 0; i < fParams.size(); ++i) {
      HParam q = (HParam) fParams.get(i);
      if (q.hGetKey().equals(pKey)) {
        return q.hGetValue();
      }
    }
    return null;
  }

  /**
   * Valeurs d'un paramètre multiple. Non implémentée : lève toujours une exception.
   * 
   * @param pKey
   *          la clé de paramètre
   */
  public String[] hGetValues(String pKey) throws Exception {
    throw new Exception("méthode non implementée...");
  }

  /**
   * Retourne la table d'hachage contenant tous les paramètres
   */
  public final Map hGetMap() throws Exception {
    Map v = new HashMap(fParams != null ? fParams.size() + 1 : 1);
    v.put(PARAM_TRANSFORM, fTransformType);

    if (fParams != null) {
      for (int i = 0; i < fParams.size(); ++i) {
        HParam q = (HParam) fParams.get(i);
        int multi;
        // Sorting places equal keys next to each other, so this loop measures the run of entries
        // sharing q's key; a run longer than one makes the method throw.
        for (multi = i + 1; multi < fParams.size(); ++multi) {
          HParam q2 = (HParam) fParams.get(multi);
          if (!q.hGetKey().equals(q2.hGetKey())) {
            break;
          }
        }
        if ((multi - i) > 1) {
          throw new Exception("méthode champs multivalués non implementée...");
        } else {
          v.put(q.hGetKey(), q.hGetValue());
        }
      }
    }

    return v;
  }

  public final void hPut(String pKey, String pValue) {
    HParam parm = new HParam(pKey, pValue);
    xAddParam(parm);
  }

  protected final void xAddParam(HParam p) {
    if (fParams == null) {
      fParams = new ArrayList();
      fParams.add(p);
    } else {
      // The binary insert keeps the list ordered by compareTo. Example: [a=1, c=3] plus b=2 gives
      // -2 from binarySearch, so b=2 goes at index 1; an identical pair is inserted at the found
      // index, so duplicates are kept.
      int pos = Collections.binarySearch(fParams, p);
      if (pos >= 0)
        fParams.add(pos, p);
      else
        fParams.add(-pos - 1, p);
    }
  }

  public String toString() {
    return hGetQueryString();
  }

  /**
   * One key/value pair plus its encoded query form, cached once it is known.
   */
  public static class HParam implements Comparable {
    protected String fKey = null;
    protected String fValue = null;
    protected String fQueryString = null;

    public HParam(String pKey, String pValue) {
      fKey = pKey;
      fValue = pValue;
    }

    public HParam() {
    }

    public final void hSetQS(String pQueryString, String pFormUriEncoding) {
      String charset = (pFormUriEncoding != null ? pFormUriEncoding : "UTF-8");
      // Without '=', iEq goes from -1 to 0, fKey is empty and the whole element becomes the
      // value.
      int iEq = pQueryString.indexOf('=');
      if (iEq >= 0) {
        fKey = pQueryString.substring(0, iEq);
      } else {
        fKey = "";
      }
      ++iEq;
      // Decoding runs only when the value holds '+' or '%'. For example, "q=a+b" yields key "q"
      // and value "a b", while "q=ab" is copied as is.
      if (pQueryString.indexOf('+', iEq) < 0 && pQueryString.indexOf('%', iEq) < 0) {
        fValue = pQueryString.substring(iEq);
      } else {
        try {
          // If decoding fails, the error is only logged and fValue keeps its previous value, which
          // is null for a fresh HParam.
          fValue = URLDecoder.decode(pQueryString.substring(iEq), charset);
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      // The raw text is reused as the encoded form only for UTF-8, since hGetQS encodes in UTF-8;
      // for other charsets the form is rebuilt on demand from the decoded value.
      if (charset.equals("UTF-8")) {
        fQueryString = pQueryString;
      }
    }

    public final String hGetKey() {
      return fKey;
    }

    public final String hGetValue() {
      return fValue;
    }

    public final String hGetQS() {
      // Built lazily as key=value with the value URL-encoded in UTF-8, then cached; on an encoding
      // error the exception is logged and null is returned.
      if (fQueryString == null) {
        try {
          String val = URLEncoder.encode(fValue, "UTF-8");
          fQueryString = new StringBuffer(fKey.length() + 1 + val.length()).append(fKey).append('=').append(val).toString();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      return fQueryString;
    }

    public final boolean equals(Object pObj) {
      if (pObj == null || !(pObj instanceof HParam))
        return false;
      HParam cpObj = (HParam) pObj;
      // Equal when both key and value match; both pairs need non-null keys and values here.
      return (cpObj.hGetKey().equals(hGetKey())) && (cpObj.hGetValue().equals(hGetValue()));
    }

    @Override
    public final int compareTo(Object pObj) {
      // Orders by key, then by value, using String natural ordering; a null argument puts this
      // instance first.
      if (pObj == null)
        return -1;
      if (!(pObj instanceof HParam))
        throw new ClassCastException();
      HParam cpObj = (HParam) pObj;
      int cmp = hGetKey().compareTo(cpObj.hGetKey());
      if (cmp == 0)
        cmp = hGetValue().compareTo(cpObj.hGetValue());
      return cmp;
    }
  }
}
