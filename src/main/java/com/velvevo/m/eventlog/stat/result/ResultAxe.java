/*
 * Splits statistic entries along an axis, where each entry yields axis values from its matching
 * fields or from its timestamp through the time unit. Each distinct value gets a ValuedResults
 * bucket that holds one child result per sub result type and passes the entry to all of them.
 * Buckets keep first-seen order, are written out in that order, and are rebuilt one per stored
 * element by initResult.
 */
package com.velvevo.m.eventlog.stat.result;

import com.velvevo.m.eventlog.stat.core.IResType;
import com.velvevo.m.eventlog.stat.core.IResult;
import com.velvevo.m.eventlog.stat.core.Stat;
import com.velvevo.m.eventlog.stat.core.StatEntry;
import com.velvevo.m.eventlog.stat.restype.ResTypeAxeField;
import com.velvevo.m.eventlog.stat.restype.ResTypeAxeTime;
import com.velvevo.m.eventlog.stat.restype.UnitBase;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.serializer.simple.IXmlWriter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ResultAxe extends ResultBase {

  public static final String TAG_AXE_ATT_VAL = "v";

  /**
   * One axis value with its own child results; it reads the type, stat and parent of the enclosing
   * ResultAxe.
   */
  public class ValuedResults implements IResult {
    protected String fValue = null;
    protected IResult[] fChildResults = null;

    public ValuedResults(String pValue) {
      fValue = pValue;
      // Children are created with this bucket as parent, one per sub result type, in the type's
      // declared order.
      List vSubResTypes = fResType.getSubResTypes();
      fChildResults = new IResult[vSubResTypes.size()];
      for (int i = 0; i < fChildResults.length; i++) {
        fChildResults[i] = ((IResType) vSubResTypes.get(i)).createResult(fStat, this);
      }
    }

    @Override
    public IResult[] getChilds() {
      return fChildResults;
    }

    @Override
    public IResult getParent() {
      return fParent;
    }

    @Override
    public IResType getResultType() {
      return fResType;
    }

    @Override
    public IResult initResult(String pLocalName, Attributes pAtts) {
      // Buckets are created by ResultAxe.initResult, so reaching this only reports a development
      // anomaly and returns the bucket unchanged.
      HLogMgr.hPublishException("Anomalie de développement : Cette méthode ne devrait jamais etre appelée !");
      return this;
    }

    @Override
    public void treatEntry(StatEntry pEntry) throws Exception {
      for (int i = 0; i < fChildResults.length; i++) {
        fChildResults[i].treatEntry(pEntry);
      }
    }

    @Override
    public void writeResult(IXmlWriter pWriter) throws Exception {
      // Written as an element named by the axis type code, with the value in attribute v, wrapping
      // the children's output.
      pWriter.writeStartTag(fResType.getCode());
      pWriter.writeAttribute(TAG_AXE_ATT_VAL, fValue);
      pWriter.writeEndOpenTag();
      for (int i = 0; i < fChildResults.length; i++) {
        fChildResults[i].writeResult(pWriter);
      }
      pWriter.writeCloseTag(fResType.getCode());
    }

    @Override
    public Stat getStat() {
      return fStat;
    }

  }

  protected List fValuedResults = new ArrayList();

  public ResultAxe(IResType pResType, Stat pStat, IResult pParent) {
    super(pResType, pStat, pParent);
  }

  @Override
  public void treatEntry(StatEntry pEntry) throws Exception {
    ResTypeAxeTime vResType = (ResTypeAxeTime) fResType;
    if (vResType instanceof ResTypeAxeField) {
      int vIdx = 0;
      String vAxeValue;
      vIdx = pEntry.searchField(((ResTypeAxeField) vResType).getCdField(), vIdx);
      // A negative index from searchField ends the loop; two matching fields give two axis values,
      // and if both map to the same value that bucket treats the entry twice.
      while (vIdx >= 0) {
        vAxeValue = null;
        // The field manager takes priority over the unit; with neither, the raw field value is the
        // axis value.
        if (vResType.getFieldMgr() != null) {
          vAxeValue = vResType.getFieldMgr().translateValue(pEntry.getValue(vIdx));
        }
        else if (vResType.getUnit() != null) {
          final UnitBase vUnit = vResType.getUnit();
          if (vUnit.isNeedDouble(fStat)) {
            vAxeValue = vUnit.getAxeValue(pEntry.getValue(vIdx), pEntry.getValueDouble(vIdx), fStat);
          }
          else {
            vAxeValue = vUnit.getAxeValue(pEntry.getValue(vIdx), 0, fStat);
          }
        }
        else {
          vAxeValue = pEntry.getValue(vIdx);
        }
        // A null axis value drops this occurrence without creating a bucket.
        if (vAxeValue != null) {
          ValuedResults vRes = getOrCreateValuedResult(vAxeValue);
          vRes.treatEntry(pEntry);
        }
        vIdx++;
        vIdx = pEntry.searchField(((ResTypeAxeField) vResType).getCdField(), vIdx);
      }
    }
    else {
      // Time axis: the unit derives the value from the entry timestamp alone, with no field text.
      String vAxeValue = vResType.getUnit().getAxeValue(null, pEntry.getTimeStamp(), fStat);
      if (vAxeValue != null) {
        ValuedResults vRes = getOrCreateValuedResult(vAxeValue);
        vRes.treatEntry(pEntry);
      }
    }
  }

  public ValuedResults getOrCreateValuedResult(String pValue) {
    int i;
    for (i = 0; i < fValuedResults.size(); i++) {
      ValuedResults vValuedRes = (ValuedResults) fValuedResults.get(i);
      if (vValuedRes.fValue.equals(pValue)) {
        return vValuedRes;
      }
    }
    ValuedResults vRes = new ValuedResults(pValue);
    fValuedResults.add(vRes);
    return vRes;
  }

  @Override
  public void writeResult(IXmlWriter pWriter) throws Exception {
    for (int i = 0; i < fValuedResults.size(); i++) {
      ValuedResults vValuedRes = (ValuedResults) fValuedResults.get(i);
      vValuedRes.writeResult(pWriter);
    }
  }

  @Override
  public IResult initResult(String pLocalName, Attributes pAtts) {
    // Each stored element adds a new bucket without looking for an existing one, and the bucket is
    // returned so the caller continues with it.
    final String vVal = pAtts.getValue(TAG_AXE_ATT_VAL);
    final ValuedResults vRes = new ValuedResults(vVal);
    fValuedResults.add(vRes);
    return vRes;
  }

  @Override
  public IResult[] getChilds() {
    return null;
  }
}
