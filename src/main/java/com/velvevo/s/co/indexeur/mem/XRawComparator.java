/*
 * Compares raws and plain String ids by id, so a list of raws can be binary-searched with a String
 * key.
 */
package com.velvevo.s.co.indexeur.mem;

import java.util.Comparator;

public class XRawComparator implements Comparator {

  public int compare(Object pRaw1, Object pRaw2) {
    String id1 = pRaw1 instanceof String ? (String) pRaw1 : ((XRaw) pRaw1).fId;
    return id1.compareTo(pRaw2 instanceof String ? (String) pRaw2 : ((XRaw) pRaw2).fId);
  }
}
