/*
 * Outputs a variable fetched from the parent container through the column reference resolved from
 * the Name parameter, formatted by type. Numbers use the FormatNumber pattern or, failing that,
 * the date pattern applied as epoch milliseconds. Dates use the date pattern, and anything else
 * uses toString. A missing value prints an HTML error unless NoError is set.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.WObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class WObjectVar extends WObject {

  public static final String PARAM_NAME = "Name";
  protected Object fColumn = null;
  public static final String PARAM_FORMAT_NUMBER = "FormatNumber";
  protected DecimalFormat fFormatNumber = null;
  public static final String PARAM_FORMAT_DATE = "FormatDate";
  public static final String PARAM_FORMAT_DURATION = "FormatDuration";
  protected DateFormat fFormatDate = null;
  public static final String PARAM_WITH_BR = "WithBr";
  protected boolean fWithBR = false;
  public static final String PARAM_NO_ERROR = "NoError";
  protected boolean fNoError = false;

  public void hProceed(HKspContextPage pContextPage) throws Exception {
    wOutputVar(pContextPage, wGetObject(pContextPage));
  }

  /**
   * Renvoie la valeur de l'objet : valeur brut
   */
  public Object wGetObject(HKspContextPage pContextPage) {
    return fParent.wGetObject(pContextPage, fColumn);
  }// wGetObject

  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam)
      throws Exception {
    super.wInitiate(pParent, pParam);
    fColumn = fParent.wGetColumnRef(pParam.hGetIgnoreCase(PARAM_NAME));

    String tmp = pParam.hGetIgnoreCase(PARAM_FORMAT_NUMBER);
    if (tmp != null) {
      fFormatNumber = new DecimalFormat(tmp);
    }

    // FormatDate wins over FormatDuration when both are given.
    tmp = pParam.hGetIgnoreCase(PARAM_FORMAT_DATE);
    if (tmp != null) {
      fFormatDate = new SimpleDateFormat(tmp);
    }
    else {
      tmp = pParam.hGetIgnoreCase(PARAM_FORMAT_DURATION);
      if (tmp != null) {
        // A duration of 90000 ms with pattern "HH:mm:ss" prints "00:01:30", because the
        // zero-offset zone keeps any local offset out of the hours.
        fFormatDate = new SimpleDateFormat(tmp);
        // Durée : formatée en UTC, sans décalage horaire
        fFormatDate.setTimeZone(new SimpleTimeZone(0, "0"));
      }
    }

    tmp = pParam.hGetIgnoreCase(PARAM_WITH_BR);
    // Only presence counts for WithBr and NoError: any value, even an empty one, turns the flag
    // on.
    fWithBR = (tmp != null);
    tmp = pParam.hGetIgnoreCase(PARAM_NO_ERROR);
    fNoError = (tmp != null);
  }// wInitiate

  /**
   * The int and long overloads apply only FormatNumber; they ignore the date pattern, NoError and
   * WithBr. hProceed passes an Object and so uses the overload below.
   */
  public void wOutputVar(HKspContextPage pContextPage, int pNumber) throws Exception {
    if (fFormatNumber != null) {
      pContextPage.hGetOutput().print(fFormatNumber.format(pNumber));
    }
    else {
      pContextPage.hGetOutput().print(pNumber);
    }
  }

  public void wOutputVar(HKspContextPage pContextPage, long pNumber) throws Exception {
    if (fFormatNumber != null) {
      pContextPage.hGetOutput().print(fFormatNumber.format(pNumber));
    }
    else {
      pContextPage.hGetOutput().print(pNumber);
    }
  }

  public void wOutputVar(HKspContextPage pContextPage, Object pObject) throws Exception {
    String value = null;
    if (pObject == null) {
      // With NoError set, a missing value prints nothing at all.
      if (!fNoError) {
        value = "<p><b>Error:</b>Object '".concat(fColumn.toString()).concat(
            "' is not found in context page.");
      }
    }
    else {
      if (pObject instanceof Number) {
        if (fFormatNumber != null) {
          // FormatNumber takes precedence, so a number with both patterns is never shown as a
          // date.
          value = fFormatNumber.format(pObject);
        }
        else if (fFormatDate != null) {
          // The number is read as milliseconds since the epoch.
          value = fFormatDate.format(new Date(((Number) pObject).longValue()));
        }
        else
          value = pObject.toString();
      }
      else if (pObject instanceof Date) {
        if (fFormatDate != null) {
          value = fFormatDate.format(pObject);
        }
        else
          value = pObject.toString();
      }
      else
        value = pObject.toString();
    }
    // A null value means nothing is written; WithBr sends the text through printWithBR.
    if (value != null) {
      if (fWithBR)
        pContextPage.hGetOutput().printWithBR(value);
      else
        pContextPage.hGetOutput().print(value);
    }
  }// wOutputVar

}// WObjectVar
