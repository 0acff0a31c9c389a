/*
 * One row of an in-memory table, holding its id, table index, column values and per-role lists of
 * linked rows in both directions. Raws are ordered by id alone, while equality also requires the
 * same table index, so compareTo can return 0 for unequal raws of different tables. toString
 * renders an XML-like dump for inspection.
 */
package com.velvevo.s.co.indexeur.mem;

import java.util.List;

public class XRaw implements Comparable {

  /**
   * Shared zero-length default, so a raw with no links yields zero-length fFromLies and fToLies
   * arrays rather than null.
   */
  private static final List[] EMPTY_LISTARRAY = new List[0];

  /**
   * Index of the owning table, which equals() compares alongside the id.
   */
  int          fTableIdx  = -1;

  int          fSegment   = -1;

  String fId        = null;

  /**
   * Indexed by the role's to-side number from the indexer; entries may be null.
   */
  List[] fFromLies = XRaw.EMPTY_LISTARRAY;

  /**
   * Indexed by the role's from-side number from the indexer; entries may be null.
   */
  List[] fToLies   = XRaw.EMPTY_LISTARRAY;

  /**
   * One slot per column; a multi-valued column holds an Object array, which the filters detect
   * with getClass().isArray().
   */
  Object[]  fValeurs  = null;

  XRaw(int idx, String id) {
    fTableIdx = idx;
    fId = id;
  }

  public int compareTo(Object arg0) {
    return fId.compareTo(((XRaw) arg0).fId);
  }

  public boolean equals(Object arg0) {
    if ((arg0 == null) || !(arg0 instanceof XRaw) || (fTableIdx != ((XRaw) arg0).fTableIdx) || !fId.equals(((XRaw) arg0).fId)) {
      return false;
    }
    return true;
  }

  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("<raw id=\"").append(fId).append("\" table=\"").append(fTableIdx).append("\">");
    if (fValeurs != null) {
      for (int j = 0; j < fValeurs.length; j++) {
        if (fValeurs[j].getClass().isArray()) {
          Object[] val = (Object[]) (fValeurs[j]);
          ret.append("<coll idx=\"").append(j).append("\">");
          for (int k = 0; k < val.length; k++) {
            ret.append("<val>").append(val[k]).append("</val>");
          }
          ret.append("</coll>");
        }
        else {
          ret.append("<val idx=\"").append(j).append("\">").append(fValeurs[j]).append("</val>");
        }
      }
    }
    for (int i = 0; i < fFromLies.length; i++) {
      // Lists longer than five are summarised by their size, and shorter ones list each linked id;
      // for example, 12 links give one element with NbTotal="12".
      if (fFromLies[i].size() > 5) {
        ret.append("<fromlie table=\"").append(((XRaw) fFromLies[i].get(0)).fTableIdx);
        ret.append("\" role=\"").append(i).append("\" NbTotal=\"").append(fFromLies[i].size()).append("\"/>");
      }
      else {

        ret.append("<fromlie table=\"").append(((XRaw) fFromLies[i].get(0)).fTableIdx);
        ret.append("\" role=\"").append(i).append("\">");
        for (int j = 0; j < fFromLies[i].size(); j++) {
          ret.append("<id>").append(((XRaw) fFromLies[i].get(j)).fId).append("</id>>");
        }
        ret.append("</fromlie>");
      }
    }
    for (int i = 0; i < fToLies.length; i++) {
      if (fToLies[i].size() > 5) {
        ret.append("<tolie table=\"").append(((XRaw) fToLies[i].get(0)).fTableIdx);
        ret.append("\" role=\"").append(i).append("\" NbTotal=\"").append(fToLies[i].size()).append("\"/>");
      }
      else if (fToLies[i].size() > 0) {
        ret.append("<tolie table=\"").append(((XRaw) fToLies[i].get(0)).fTableIdx);
        ret.append("\" role=\"").append(i).append("\">");
        for (int j = 0; j < fToLies[i].size(); j++) {
          ret.append("<id>").append(((XRaw) fToLies[i].get(j)).fId).append("</id>>");
        }
        ret.append("</tolie>");
      }
    }
    ret.append("</raw>");
    return ret.toString();
  }

}
