/*
 * Same overlap filter as the single-key version, but against several key/interval triples read in
 * parallel from fValue, fMin and fMax. A row passes when any stored value matches any triple, and
 * operator 2 keeps the rest.
 */
package com.velvevo.s.co.indexeur.mem;

public class XConstraintAlphaBorneIntIn extends XConstraintIndex {

  String[] fValue = null;

  int[]    fMin   = null;

  int[]    fMax   = null;


  @Override
  public boolean hasNext() {
    while ((fNext == null) && fItPrec.hasNext()) {
      XRaw xRaw = (XRaw) (fItPrec.next());
      Object val = xRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean contains = false;
      if (!val.getClass().isArray()) {
        XValeurAlphaBorneInt valBornee = (XValeurAlphaBorneInt) val;
        for (int i = 0; i < fValue.length; i++) {
          // For a triple with key "a" and bounds 1..4, a stored "a" with 4..6 passes, since 1 <= 6
          // and 4 >= 4.
          if (fValue[i].equals(valBornee.fValeur) && (fMin[i] <= valBornee.fMax) && (fMax[i] >= valBornee.fMin)) {
            contains = true;
            break;
          }

        }
      }
      else {
        Object[] col = (Object[]) val;
        for (int j = 0; j < col.length; j++) {
          XValeurAlphaBorneInt valBornee = (XValeurAlphaBorneInt) col[j];
          for (int i = 0; i < fValue.length; i++) {
            if (fValue[i].equals(valBornee.fValeur) && (fMin[i] <= valBornee.fMax) && (fMax[i] >= valBornee.fMin)) {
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
