/*
 * Holds a plain string attribute of an item and writes it as an attrStr element whose body is the
 * value written as text; both write methods give the same output.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrString extends XAttr {
  /**
   * Null until hSetStringValue is called; the value is stored with no conversion or trimming.
   */
  protected String fValue = null;
  
  public XAttrString(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return "String";
  }

  public String hGetStringValue() {
    return fValue;
  }

  public void hSetStringValue(String pValue) throws Exception {
   fValue = pValue;
  }
  
  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrStr");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteEndOpenTag();
    pXmlWriter.hWriteText(hGetStringValue());
    pXmlWriter.hWriteCloseTag("attrStr");
 }

  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    xWriteItemForSave(pXmlWriter);
  }
}
