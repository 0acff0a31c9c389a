/*
 * Describes a data result bound to one field code and records which aggregates are wanted:
 * occurrences, min, max, sum and average. Occurrences start on and the numeric aggregates start
 * off. createResult reads these flags only at the moment it is called, so a flag changed later
 * does not change the kind of result object already built.
 */
package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.IFieldMgr;
import com.velvevo.m.eventlog.stat.core.IResult;
import com.velvevo.m.eventlog.stat.core.Stat;
import com.velvevo.m.eventlog.stat.core.StatDef;
import com.velvevo.m.eventlog.stat.core.StatEntry;
import com.velvevo.m.eventlog.stat.result.ResultData;
import com.velvevo.m.eventlog.stat.result.ResultDataNumber;

/**
 * Donnée lié à un champ
 */
public class ResTypeData extends ResTypeBase {

  protected String fCdField = null;
  
  protected IFieldMgr fFieldMgr = null;

  protected boolean fOccurences = true;
  
  protected boolean fMin = false;

  protected boolean fMax = false;

  protected boolean fSum = false;

  protected boolean fAverage = false;
  
  public ResTypeData(StatDef pStatDef, String pCode, String pField, IFieldMgr pFieldMgr) {
    super(pStatDef, pCode);
    fCdField = pField;
    fFieldMgr = pFieldMgr;
  }

  @Override
  public IResult createResult(Stat pStat, IResult pParent) {
    // Example: with only setSum(true) this builds a ResultDataNumber, and with all four numeric
    // flags false it builds a ResultData; fOccurences plays no part in the choice.
    return needEvalValue() ? (IResult) new ResultDataNumber(this, pStat, pParent) : new ResultData(this, pStat, pParent);
  }
  
  /**
   * Indique si la valeur doit être évaluée et faire partie du résultat.
   * Gadget pour ne pas faire la calcul en standard
   */
  public boolean needEvalValue(){
    return fMin || fMax || fSum || fAverage;
  }

  public String getCdField() {
    return fCdField;
  }
  
  /**
   *  Pour obtenir une valeur numérique du champ correspondant
   */
  public double translateToDouble(StatEntry.Field pStatField) throws Exception{
  	// Uses the field manager's conversion of the raw string when one is set, and otherwise the
  	// field's own double conversion; either path may throw.
  	return (fFieldMgr != null) ? fFieldMgr.translateToDouble(pStatField.getValue()) : pStatField.getDouble();
  }

  public boolean hasOccurences() {
    return fOccurences;
  }
  
  public boolean hasMin() {
    return fMin;
  }

  public boolean hasMax() {
    return fMax;
  }

  public boolean hasSum() {
    return fSum;
  }

  public boolean hasAverage() {
    return fAverage;
  }


  public void setMax(boolean pB) {
    fMax = pB;
  }

  public void setMin(boolean pB) {
    fMin = pB;
  }

  public void setSum(boolean pB) {
    fSum = pB;
  }

  public void setAverage(boolean pB) {
    fAverage  = pB;
  }
  
  public void setOcc(boolean pB) {
    fOccurences  = pB;
  }
  
}
