/*
 * Filters previous rows to those whose indexed column stores an XValeurAlphaBorneInt with the
 * wanted key and an interval overlapping [fMin, fMax]. Array columns match when any element does,
 * and operator 2 inverts the test.
 */
package com.velvevo.s.co.indexeur.mem;

public class XConstraintAlphaBorneInt extends XConstraintIndex {

  String fValue = null;

  int    fMin   = 0;

  int    fMax   = 0;

  @Override
  public boolean hasNext() {
    while ((fNext == null) && fItPrec.hasNext()) {
      XRaw xRaw = (XRaw) (fItPrec.next());
      Object val = xRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean contains = false;
      if (val.getClass().isArray()) {
        Object[] col = (Object[]) val;
        for (int i = 0; i < col.length; i++) {
          XValeurAlphaBorneInt valBornee = (XValeurAlphaBorneInt) col[i];
          // Inclusive overlap: query 3..7 against stored 7..9 passes because 3 <= 9 and 7 >= 7;
          // against stored 8..9 it fails.
          if (fValue.equals(valBornee.fValeur) && (fMin <= valBornee.fMax) && (fMax >= valBornee.fMin)) {
            contains = true;
            break;
          }
        }
      }
      else {
        XValeurAlphaBorneInt valBornee = (XValeurAlphaBorneInt) val;
        if (fValue.equals(valBornee.fValeur) && (fMin <= valBornee.fMax) && (fMax >= valBornee.fMin)) {
          contains = true;
        }
      }
      // operator 2 = exclude
      if (fOperator == 2) {
        contains = !contains;
      }
      fNext = contains ? xRaw : null;
    }
    return (fNext != null);
  }

}
