/*
 * Filters rows from the previous iterator, keeping those whose indexed column equals one string,
 * or contains it when the column holds an array; with operator 2 it keeps the non-matching rows
 * instead.
 */
package com.velvevo.s.co.indexeur.mem;

public class XConstraintAlpha extends XConstraintIndex {

  String fValue = null;

  @Override
  public boolean hasNext() {
    while ((fNext == null) && fItPrec.hasNext()) {
      XRaw xRaw = (XRaw) (fItPrec.next());
      Object val = xRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean contains = false;
      // One equal element of a multi-valued column is enough.
      if (val.getClass().isArray()) {
        Object[] col = (Object[]) val;
        for (int i = 0; i < col.length; i++) {
          if (fValue.equals(col[i])) {
            contains = true;
            break;
          }
        }
      }
      else {
        if (fValue.equals(val)) {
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
