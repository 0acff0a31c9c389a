/*
 * Models one step of a chain of transformations: a transform type plus a list of key/value
 * parameters, linked to the previous and next steps. The factories build a step from a raw query
 * string, from an HUrl or from an HParamsQueryString. Each takes the "transform" parameter as the
 * type and returns null when there is none. Parameters are kept sorted by key, then by value,
 * using binary-search insertion, so serialized query strings list them in that order. The chain
 * setters link fNextTransform and fPrevTransform together and then walk forward to refuse overlong
 * chains. The builders serialize this step alone, this step and all later ones, or the steps from
 * the head down to this one.
 */
package com.velvevo.s.co.transform;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.s.fw.utils.HUrl;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTransformParams {

   /**
    * Name of the parameter that carries the transform type. In a combined query string it also
    * marks where each step begins.
    */
   public static final String     PARAM_TRANSFORM      = "transform";
   /**
    * The "transform=" prefix, matched with startsWith when parsing and written first when
    * serializing.
    */
   protected static final String PARAM_TRANSFORM_EQ   = PARAM_TRANSFORM + '=';
   protected String              fTransformType       = null;
   /**
    * Raw list of HParam objects, null until the first parameter is added. xAddParam keeps it
    * sorted with HParam.compareTo.
    */
   protected ArrayList           fParams              = null;
   /**
    * Next step in the chain. hSetNextTransform and hAddNextTransformAtEnd also set the step's back
    * link, which hGetQueryStringFromTop climbs.
    */
   protected HTransformParams    fNextTransform       = null;
   /** La transformation qui précède celle-ci dans la chaîne, null pour la première. */
   protected HTransformParams    fPrevTransform       = null;

   /**
    * One key/value pair. Its ordering (key, then value) is what the binary search in xAddParam
    * depends on.
    */
   public static class HParam implements Comparable {

      protected String  fKey         = null;
      protected String  fValue       = null;
      /**
       * Cached "key=value" text in UTF-8 URL encoding. hSetQS sets it only for UTF-8 input;
       * otherwise hGetQS builds it on first use.
       */
      protected String  fQueryString = null;

      public HParam(String aKey, String aValue) {
         super();
         fKey = aKey;
         fValue = aValue;
      }

      public HParam() {
      }

      /**
       * Parses "key=value", URL-decoding the value only when it holds '+' or '%'. For example
       * "w=a%20b" gives key "w" and value "a b". Without '=' the key is empty. If
       * decoding fails, the error is logged and the value is left unchanged.
       */
      public final void hSetQS(String aQueryString, String aEncoding) {
         // A null encoding means UTF-8.
         String encoding = aEncoding != null ? aEncoding : "UTF-8";
         int iTmp = aQueryString.indexOf('=');
         if (iTmp >= 0)
            fKey = aQueryString.substring(0, iTmp);
         else
            fKey = "";
         // Stepping past '=' makes the value start right after it. With no '=', indexOf gave -1,
         // so the value is the whole text: "abc" gives key "" and value "abc".
         iTmp++;
         // Decoding runs only if '+' or '%' appears after the '='; otherwise the text is already
         // the value.
         if ((aQueryString.indexOf('+', iTmp) >= 0) || (aQueryString.indexOf('%', iTmp) >= 0)) {
            try {
               fValue = URLDecoder.decode(aQueryString.substring(iTmp), encoding);
            } catch (Exception e) {
               HLogMgr.hPublishException(e);
            }
         } else {
            fValue = aQueryString.substring(iTmp);
         }
         // The raw text is reused as the encoded form only when it was read as UTF-8, the same
         // encoding hGetQS writes.
         if (encoding.equals("UTF-8")) {
            fQueryString = aQueryString;
         }
      }

      public final String hGetKey() {
         return fKey;
      }

      public final String hGetValue() {
         return fValue;
      }

      /**
       * Returns the cached text, or builds "key=" plus the URL-encoded value. For example, key "w"
       * and value "a b" give "w=a+b", because URLEncoder writes a space as '+'.
       */
      public final String hGetQS() {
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

      /**
       * Key and value must both match; the cached query string plays no part.
       */
      public final boolean equals(Object aPaarms) {
         if (aPaarms != null && aPaarms instanceof HParam) {
            HParam param = (HParam) aPaarms;
            return param.hGetKey().equals(this.hGetKey()) && param.hGetValue().equals(this.hGetValue());
         }
         return false;
      }

      /**
       * Orders by key, then by value: ("h","5") comes before ("w","1"), which comes before
       * ("w","2"). A null argument gives -1, and a non-HParam throws ClassCastException.
       */
      public final int compareTo(Object o) {
         if (o == null) return -1;
         if (!(o instanceof HParam)) throw new ClassCastException();
         HParam oParam = (HParam) o;
         int iCompareTo = this.hGetKey().compareTo(oParam.hGetKey());
         if (iCompareTo == 0) {
            iCompareTo = this.hGetValue().compareTo(oParam.hGetValue());
         }
         return iCompareTo;
      }
   }

   protected HTransformParams() {
      super();
   }

   protected HTransformParams(String aTransformType) {
      fTransformType = aTransformType;
   }

   /**
    * Copies this step and every later one, pointing each copy's back link at the copy before it.
    * The head copy has no previous step. ArrayList.clone is shallow, so the copies share the
    * HParam objects.
    */
   public HTransformParams hClone() {
      HTransformParams c;
      c = new HTransformParams(fTransformType);
      if (fParams != null) c.fParams = (ArrayList) fParams.clone();
      if (fNextTransform != null) {
         c.fNextTransform = fNextTransform.hClone();
         c.fNextTransform.fPrevTransform = c;
      }
      return c;
   }

   /**
    * Copie de cette transformation ; la suite de la chaîne n'est copiée que si pWithNext (sinon la
    * copie est seule, sans suivante ni précédente).
    */
   public HTransformParams hClone(boolean pWithNext) {
      if (pWithNext) return hClone();
      HTransformParams c = new HTransformParams(fTransformType);
      if (fParams != null) c.fParams = (ArrayList) fParams.clone();
      return c;
   }

   /** Les paramètres de cette transformation (HParam), vide s'il n'y en a pas. */
   public final java.util.List<HParam> hGetParams() {
      if (fParams == null) return Collections.emptyList();
      return fParams;
   }

   public static final HTransformParams hNewParamsTransformOfType(String aTransformType) throws Exception {
      return new HTransformParams(aTransformType);
   }

   /**
    * Splits on '&' after skipping one leading '?' or '&'. The first "transform=" piece sets the
    * type; every other piece, including a later "transform=", becomes a parameter. For example,
    * "?transform=img&w=10" gives type "img" and one parameter w=10. An empty string makes charAt
    * throw.
    */
   public static final HTransformParams hNewParamsTransformByQueryString(String aQueryString, String aEncoding) throws Exception {
      HTransformParams transfo = new HTransformParams();
      char first = aQueryString.charAt(0);
      int iNext, iCur = first == '?' || first == '&' ? 1 : 0;
      iNext = aQueryString.indexOf('&', iCur);
      // Each pass handles the piece between iCur and the next '&'. The piece after the last '&' is
      // handled below the loop.
      while (iNext > 0) {// key=val
         String param = aQueryString.substring(iCur, iNext);
         if ((transfo.fTransformType == null) && (param.startsWith(PARAM_TRANSFORM_EQ))) {
            transfo.fTransformType = param.substring(PARAM_TRANSFORM_EQ.length());
         } else {
            HParam val = new HParam();
            val.hSetQS(param, aEncoding);
            transfo.xAddParam(val);
         }
         iCur = iNext + 1;
         iNext = aQueryString.indexOf('&', iCur);
      }
      // The last piece. A trailing '&' leaves it empty, which still adds a parameter with an empty
      // key and an empty value.
      String param = aQueryString.substring(iCur);
      if ((transfo.fTransformType == null) && (param.startsWith(PARAM_TRANSFORM_EQ))) {
         transfo.fTransformType = param.substring(PARAM_TRANSFORM_EQ.length());
      } else {
         HParam val = new HParam();
         val.hSetQS(param, aEncoding);
         transfo.xAddParam(val);
      }
      // Without a type the text is not a transformation, so the caller gets null.
      if (transfo.fTransformType == null) transfo = null;
      return transfo;
   }

   /**
    * The "transform" value becomes the type; every value of every other name becomes its own
    * parameter. Returns null if no type was set.
    */
   public static final HTransformParams hNewParamsTransformByUrl(HUrl aUrl) throws Exception {
      HTransformParams transfo = new HTransformParams();
      for (Iterator i = aUrl.hGetParamNames(); i.hasNext();) {
         String param = (String) i.next();
         if (PARAM_TRANSFORM.equals(param)) {
            transfo.fTransformType = aUrl.hGetValue(param);
         } else {
            String[] vals = aUrl.hGetValues(param);
            for (int j = 0; j < vals.length; j++)
               transfo.xAddParam(new HParam(param, vals[j]));
         }
      }
      if (transfo.fTransformType == null) transfo = null;
      return transfo;
   }

   /**
    * Same mapping as the HUrl factory, applied to an HParamsQueryString.
    */
   public static final HTransformParams hNewParamsTransformByQueryString(HParamsQueryString aParams) throws Exception {
      HTransformParams transfo = new HTransformParams();
      for (Iterator i = aParams.hGetParamNames(); i.hasNext();) {
         String param = (String) i.next();
         if (PARAM_TRANSFORM.equals(param)) {
            transfo.fTransformType = aParams.hGetValue(param);
         } else {
            String[] vals = aParams.hGetValues(param);
            for (int j = 0; j < vals.length; j++)
               transfo.xAddParam(new HParam(param, vals[j]));
         }
      }
      if (transfo.fTransformType == null) transfo = null;
      return transfo;
   }

   public final String hGetTransformType() {
      return fTransformType;
   }

   public final HTransformParams hGetNextTransform() {
      return fNextTransform;
   }

   /**
    * Puts aNextTransform directly after this step, replacing whatever followed, and sets its back
    * link. The cycle check then cuts the link and throws if the chain grows past the limit.
    */
   public final void hSetNextTransform(HTransformParams aNextTransform) throws Exception {
      fNextTransform = aNextTransform;
      if (aNextTransform != null) aNextTransform.fPrevTransform = this;
      xControlCycle(this);
   }

   /**
    * Walks to the last step and attaches there, so it can be called on any step of the chain. The
    * check then starts from the old last step.
    */
   public final void hAddNextTransformAtEnd(HTransformParams aNextTransform) throws Exception {
      HTransformParams iter = null;
      iter = this;
      while (iter.fNextTransform != null) {
         iter = iter.fNextTransform;
      }
      iter.fNextTransform = aNextTransform;
      if (aNextTransform != null) aNextTransform.fPrevTransform = iter;
      xControlCycle(iter);
   }

   /**
    * Counts the steps after aParams. Reaching 101 is treated as a loop, so a genuine chain of 101
    * or more steps is refused too. Before throwing it clears aParams.fNextTransform, detaching
    * what was just added.
    */
   private static void xControlCycle(HTransformParams aParams) throws Exception {
      HTransformParams iter = aParams.fNextTransform;
      int count = 0;
      while (iter != null) {
         count++;
         iter = iter.fNextTransform;
         if (count > 100) {
            aParams.fNextTransform = null;
            throw HLogMgr.hNewException("L'ajout de cette transformation aurait entrainée une boucle inifinie.");
         }
      }
   }

   /**
    * Serializes only this step: "transform=<type>", then "&key=value" for each parameter in sorted
    * order. For example, type "img" with w=10 and h=5 gives "transform=img&h=5&w=10". A null type
    * is written as "null".
    */
   public final String hGetQueryString() {
      StringBuffer sb = new StringBuffer(256);
      sb.append(PARAM_TRANSFORM_EQ);
      sb.append(fTransformType);
      if (fParams != null) {
         for (int i = 0; i < fParams.size(); i++) {
            HParam p = (HParam) fParams.get(i);
            sb.append('&').append(p.hGetQS());
         }
      }
      return sb.toString();
   }

   /**
    * La dernière transformation de la chaîne qui part de celle-ci.
    */
   public final HTransformParams hGetLastTransform() {
      HTransformParams iter = this;
      while (iter.fNextTransform != null) {
         iter = iter.fNextTransform;
      }
      return iter;
   }

   /**
    * Query string de cette transformation et des suivantes, chacune commençant par
    * "transform=&lt;type&gt;", e.g. "transform=img&w=10&transform=zip".
    */
   public final String hGetQueryStringFromThis() {
      StringBuffer sb = new StringBuffer(256);
      for (HTransformParams iter = this; iter != null; iter = iter.fNextTransform) {
         if (iter != this) sb.append('&');
         iter.hGetQueryStringBuffer(sb);
      }
      return sb.toString();
   }

   /**
    * Query string de la chaîne depuis sa première transformation jusqu'à celle-ci (comprise) : elle
    * désigne le résultat de cette étape de la chaîne.
    */
   public final String hGetQueryStringFromTop() {
      // Climbs the back links to the head, then writes forward and stops once this step is
      // written. Both link directions must agree for the loop to reach this step.
      HTransformParams top = this;
      while (top.fPrevTransform != null) {
         top = top.fPrevTransform;
      }
      StringBuffer sb = new StringBuffer(256);
      for (HTransformParams iter = top; ; iter = iter.fNextTransform) {
         if (iter != top) sb.append('&');
         iter.hGetQueryStringBuffer(sb);
         if (iter == this) break;
      }
      return sb.toString();
   }

   /**
    * Appends the same text as hGetQueryString to a shared buffer, so the chain serializers build
    * one string.
    */
   public final void hGetQueryStringBuffer(StringBuffer aSB) {
      aSB.append(PARAM_TRANSFORM_EQ);
      aSB.append(fTransformType);
      if (fParams != null) {
         for (int i = 0; i < fParams.size(); i++) {
            HParam p = (HParam) fParams.get(i);
            aSB.append('&').append(p.hGetQS());
         }
      }
   }

   /**
    * Returns the first matching parameter in sorted order, so for a repeated key the lowest value
    * wins. With no parameters at all it returns null for every name, "transform" included.
    */
   public final String hGetValueParam(String aParamName) {
      if (aParamName == null || fParams == null) return null;
      if (aParamName.equals(PARAM_TRANSFORM))
         return fTransformType;
      else {
         String val = null;
         for (int i = 0; i < fParams.size(); i++) {
            HParam p = (HParam) fParams.get(i);
            if (p.hGetKey().equals(aParamName)) {
               val = p.hGetValue();
               break;
            }
         }
         return val;
      }
   }

   public String[] hGetValues(String aParamName) throws Exception {
      throw new Exception("méthode non implementée...");
   }

   /**
    * Maps "transform" to the type and each key to its value. Sorting puts equal keys next to each
    * other, so looking ahead finds repeats, and any key with two or more values throws.
    */
   public final Map hGetMap() throws Exception {
      Map resu = new HashMap((fParams != null ? fParams.size() : 0) + 1);
      resu.put(PARAM_TRANSFORM, fTransformType);
      if (fParams != null) {
         for (int i = 0; i < fParams.size(); i++) {
            HParam p = (HParam) fParams.get(i);
            int cpt = 1;
            for (int j = (i + 1); j < fParams.size(); j++) {
               HParam next = (HParam) fParams.get(j);
               if (!p.hGetKey().equals(next.hGetKey()))
                  break;
               else {
                  cpt++;
               }
            }
            if (cpt > 1) {
               throw new Exception("méthode champs multivalués non implementée...");
            } else {
               p = (HParam) fParams.get(i);
               resu.put(p.hGetKey(), p.hGetValue());
            }
         }
      }
      return resu;
   }

   public final void hPut(String aParamName, String aParamValue) {
      xAddParam(new HParam(aParamName, aParamValue));
   }

   /**
    * binarySearch returns -(insertion point) - 1 for a missing element, so -index - 1 recovers the
    * slot: -3 gives position 2. An exact duplicate goes in at the index found, next to its twin.
    */
   protected final void xAddParam(HParam aParam) {
      if (fParams == null) {
         fParams = new ArrayList();
         fParams.add(aParam);
      } else {
         int index = Collections.binarySearch(fParams, aParam);
         if (index >= 0)
            fParams.add(index, aParam);
         else
            fParams.add(-index - 1, aParam);
      }
   }

   /**
    * Gives only this step's query string, not the rest of the chain.
    */
   public String toString() {
      return this.hGetQueryString();
   }
}
