/*
 * Counts occurrences for a data result type, writes the count as an empty element with attribute
 * occ, and restores it from that attribute when results are read back.
 */
package com.velvevo.m.eventlog.stat.result;

import com.velvevo.m.eventlog.stat.core.IResType;
import com.velvevo.m.eventlog.stat.core.IResult;
import com.velvevo.m.eventlog.stat.core.Stat;
import com.velvevo.m.eventlog.stat.core.StatEntry;
import com.velvevo.m.eventlog.stat.restype.ResTypeData;
import com.velvevo.serializer.simple.IXmlWriter;

import org.xml.sax.Attributes;

public class ResultData extends ResultBase {

  public static final String TAG_DATA_ATT_OCC = "occ";

  protected int fOcc = 0;

  public ResultData(IResType pResType, Stat pStat, IResult pParent) {
    super(pResType, pStat, pParent);
  }

  @Override
  public void treatEntry(StatEntry pEntry) throws Exception {
    final String vField = ((ResTypeData) fResType).getCdField();
    if (vField != null) {
      // With a field code, every field of that code in the entry counts, so an entry carrying it
      // three times adds 3; without one, each entry adds 1.
      fOcc += pEntry.getNbFields(vField);
    }
    else {
      fOcc++;
    }
  }

  @Override
  public void writeResult(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag(fResType.getCode());
    pWriter.writeAttribute(TAG_DATA_ATT_OCC, Integer.toString(fOcc));
    pWriter.writeEndEmptyTag();
  }

  @Override
  public IResult initResult(String pLocalName, Attributes pAtts) {
    final String vVal = pAtts.getValue(TAG_DATA_ATT_OCC);
    // A missing or empty occ leaves the count at 0.
    if (vVal != null && vVal.length() > 0) {
      fOcc = Integer.parseInt(vVal);
    }
    return this;
  }
}
