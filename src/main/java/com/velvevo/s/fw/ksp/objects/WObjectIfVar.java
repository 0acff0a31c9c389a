/*
 * Renders its child objects only when a variable passes a test against the Value parameter. The
 * variable is fetched from the parent container through the column reference resolved from the
 * Name parameter. wInitiate must run first, since it fixes the column, value and comparator that
 * hProceed and xCompare read.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.WObjectContainer;

public class WObjectIfVar extends WObjectContainer {

  public static final String PARAM_NAME = "Name";
  protected Object fColumn = null;
  public static final String PARAM_VALUE = "Value";
  protected String fValue = null;
  public static final String PARAM_COMPARE = "Comparator";
  protected String fComparator = null;

  public static final String COMPARATOR_EQUAL = "equal";
  public static final String COMPARATOR_NOT_EQUAL = "not equal";

  public void hProceed(HKspContextPage pContextPage) throws Exception {
    if (xCompare(fParent.wGetObject(pContextPage, fColumn), fValue)) {
      super.hProceed(pContextPage);
    }
  }// hProceed

  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam)
      throws Exception {
    super.wInitiate(pParent, pParam);
    fColumn = fParent.wGetColumnRef(pParam.hGetIgnoreCase(PARAM_NAME));
    fValue = pParam.hGetIgnoreCase(PARAM_VALUE);

    // Any comparator other than "not equal" (case ignored), including a missing one, becomes
    // "equal". Storing the constant itself lets xCompare test it with ==.
    fComparator = pParam.hGetIgnoreCase(PARAM_COMPARE);
    if (fComparator != null && fComparator.equalsIgnoreCase(COMPARATOR_NOT_EQUAL))
      fComparator = COMPARATOR_NOT_EQUAL;
    else
      fComparator = COMPARATOR_EQUAL;
  }// wInitiate

  /**
   * Comparaison d'un objet : par défaut compare la chaine à l'objet par equals.
   * Sans chaine, vrai si l'objet existe.
   * 
   * @param pValueOfVar VALEUR de l'objet à comparer
   * @param pValueToCompare Chaine à compare
   * @return vrai ou faux
   */
  public boolean xCompare(Object pValueOfVar, String pValueToCompare) {
    boolean result = false;
    // Without a Value parameter this is an existence test and the comparator is ignored. With one,
    // the test uses String.equals, so Value "3" never matches an Integer 3.
    if (pValueToCompare == null) {
      if (pValueOfVar != null)
        result = true;
    }
    else {
      if (fComparator == COMPARATOR_NOT_EQUAL)
        result = !pValueToCompare.equals(pValueOfVar);
      else
        result = pValueToCompare.equals(pValueOfVar);
    }
    return result;
  }

}
