/*
 * Holds a numeric attribute of an item as a double plus a cached string form, and writes it as an
 * attrNum element whose text body is that string.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrNumber extends XAttr {
  /**
   * Cached text for fDoubleValue; null means it must be rebuilt from the double.
   */
  protected String fValue = null;
  protected double fDoubleValue = 0.0;
  
  public XAttrNumber(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  
  
  public String hGetTypeAttr() {
    return "Number";
  }

  public String hGetStringValue() {
    // Rebuilds the text lazily, so after hSetDoubleValue(2) this returns "2.0".
    if (fValue == null) fValue = Double.toString(fDoubleValue);
    return fValue;
  }

  public double hGetDoubleValue() throws Exception {
    return fDoubleValue;
  }

  public void hSetStringValue(String pValue) throws Exception {
   // Parsing runs first, so a string that cannot be parsed throws before either field changes, and
   // valid text such as "1e3" is kept exactly as written.
   fDoubleValue = Double.parseDouble(pValue);
   fValue = pValue;
  }

  public void hSetDoubleValue(double pValue) throws Exception {
    fDoubleValue = pValue;
    fValue = null;
  }
  
  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrNum");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteEndOpenTag();
    pXmlWriter.hWriteText(hGetStringValue());
    pXmlWriter.hWriteCloseTag("attrNum");
  }

  /**
   * Output is the same as the save form.
   */
  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    xWriteItemForSave(pXmlWriter);

  }
}
