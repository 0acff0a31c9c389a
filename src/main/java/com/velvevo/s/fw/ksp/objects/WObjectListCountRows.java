/*
 * Prints the number of rows of the enclosing list, optionally through a DecimalFormat pattern
 * given as FormatNumber. The parent must be a WObjectList, since hProceed casts it to ask for the
 * count.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.WObject;

import java.text.DecimalFormat;

public class WObjectListCountRows extends WObject {

  public static final String PARAM_FORMAT_NUMBER = "FormatNumber";
  protected DecimalFormat fFormatNumber = null;

  public void hProceed(HKspContextPage pContextPage) throws Exception {
    wOutputVar(pContextPage, ((WObjectList) fParent).wGetCountRows(pContextPage));
  }// hProceed

  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam)
      throws Exception {
    super.wInitiate(pParent, pParam);
    // Without FormatNumber the count is printed as a plain int; with pattern "000", a count of 7
    // prints "007".
    String temp = pParam.hGetIgnoreCase(PARAM_FORMAT_NUMBER);
    if (temp != null) {
      fFormatNumber = new DecimalFormat(temp);
    }
  }// wInitiate

  public void wOutputVar(HKspContextPage pContextPage, int pNumber) throws Exception {
    if (fFormatNumber != null) {
      pContextPage.hGetOutput().print(fFormatNumber.format(pNumber));
    }
    else {
      pContextPage.hGetOutput().print(pNumber);
    }
  }// wOutputVar

}
