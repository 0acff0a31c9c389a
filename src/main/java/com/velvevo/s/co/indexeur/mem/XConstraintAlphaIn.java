/*
 * Keeps rows from the previous iterator whose indexed column equals any string in fValue, or whose
 * array column has any element equal to one of them. Operator 2 keeps the other rows.
 */
package com.velvevo.s.co.indexeur.mem;

import java.util.Iterator;

public class XConstraintAlphaIn extends XConstraintIndex implements Iterator {

  String[] fValue = null;

  @Override
  public boolean hasNext() {
    // Rejected rows are consumed and dropped; the loop stops at the first accepted row, held in
    // fNext until next() takes it.
    while ((fNext == null) && fItPrec.hasNext()) {
      XRaw xRaw = (XRaw) (fItPrec.next());
      Object val = xRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean contains = false;
      if (!val.getClass().isArray()) {
        for (int i = 0; i < fValue.length; i++) {
          if (fValue[i].equals(val)) {
            contains = true;
            break;
          }
        }
      }
      else {
        Object[] col = (Object[]) val;
        for (int j = 0; j < col.length; j++) {
          for (int i = 0; i < fValue.length; i++) {
            if (fValue[i].equals(col[j])) {
              contains = true;
              break;
            }
          }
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
