/*
 * Extends the occurrence count with the minimum, maximum and sum of a numeric field, each field
 * value converted by the data result type; fields that fail conversion are only counted as not
 * valid. The written attributes depend on which figures the type requests, and initResult restores
 * occ, min, max and sum from them.
 */
package com.velvevo.m.eventlog.stat.result;

import com.velvevo.m.eventlog.stat.core.IResType;
import com.velvevo.m.eventlog.stat.core.IResult;
import com.velvevo.m.eventlog.stat.core.Stat;
import com.velvevo.m.eventlog.stat.core.StatEntry;
import com.velvevo.m.eventlog.stat.restype.ResTypeData;
import com.velvevo.serializer.simple.IXmlWriter;

import org.xml.sax.Attributes;

public class ResultDataNumber extends ResultData {

  public static final String TAG_DATA_ATT_MIN = "min";
  public static final String TAG_DATA_ATT_MAX = "max";
  public static final String TAG_DATA_ATT_SUM = "sum";
  public static final String TAG_DATA_ATT_AVERAGE = "average";
  public static final String TAG_DATA_ATT_NOTVALID = "notValid";

  /**
   * These start values let the first valid number replace both bounds; with no valid number they
   * are written unchanged.
   */
  protected double fMin = Double.MAX_VALUE;
  protected double fMax = -Double.MAX_VALUE;
  protected double fSum = 0;
  protected int fNotValid = 0;

  public ResultDataNumber(IResType pResType, Stat pStat, IResult pParent) {
    super(pResType, pStat, pParent);
  }

  @Override
  public void treatEntry(StatEntry pEntry) throws Exception {
    // The inherited count covers every field of the code, valid or not.
    super.treatEntry(pEntry);
    final String vCdField = ((ResTypeData) fResType).getCdField();
    pEntry.enumFieldsByCode(vCdField);
    StatEntry.Field vField = pEntry.enumFieldsNext();
    while (vField != null) {
      try {
        final double vVal = ((ResTypeData) fResType).translateToDouble(vField);
        fMin = Math.min(fMin, vVal);
        fMax = Math.max(fMax, vVal);
        fSum += vVal;
      } catch (Exception e) {
        fNotValid++;
      }
      vField = pEntry.enumFieldsNext();
    }
  }

  @Override
  public void writeResult(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag(fResType.getCode());
    final ResTypeData vRestType = (ResTypeData) fResType;
    // Requesting the average also writes occ and sum, so the figures it comes from appear beside
    // it.
    if (vRestType.hasOccurences() || vRestType.hasAverage()) {
      pWriter.writeAttribute(TAG_DATA_ATT_OCC, Integer.toString(fOcc));
    }
    if (vRestType.hasMin()) {
      pWriter.writeAttribute(TAG_DATA_ATT_MIN, Double.toString(fMin));
    }
    if (vRestType.hasMax()) {
      pWriter.writeAttribute(TAG_DATA_ATT_MAX, Double.toString(fMax));
    }
    if (vRestType.hasSum() || vRestType.hasAverage()) {
      pWriter.writeAttribute(TAG_DATA_ATT_SUM, Double.toString(fSum));
    }
    if (vRestType.hasAverage()) {
      // For example, four fields with three valid ones summing 30 give occ 4, sum 30, average 7.5
      // and notValid 1.
      pWriter.writeAttribute(TAG_DATA_ATT_AVERAGE, Double.toString(fSum / fOcc));
    }
    // notValid appears only when at least one field failed conversion.
    if (fNotValid > 0) {
      pWriter.writeAttribute(TAG_DATA_ATT_NOTVALID, Integer.toString(fNotValid));
    }
    pWriter.writeEndEmptyTag();
  }

  @Override
  public IResult initResult(String pLocalName, Attributes pAtts) {
    String vVal = pAtts.getValue(TAG_DATA_ATT_OCC);
    if (vVal != null && vVal.length() > 0) {
      fOcc = Integer.parseInt(vVal);
    }
    vVal = pAtts.getValue(TAG_DATA_ATT_MIN);
    if (vVal != null && vVal.length() > 0) {
      fMin = Double.parseDouble(vVal);
    }
    vVal = pAtts.getValue(TAG_DATA_ATT_MAX);
    if (vVal != null && vVal.length() > 0) {
      fMax = Double.parseDouble(vVal);
    }
    vVal = pAtts.getValue(TAG_DATA_ATT_SUM);
    if (vVal != null && vVal.length() > 0) {
      fSum = Double.parseDouble(vVal);
    }
    return this;
  }
}
