/*
 * Holds a text attribute of an item and writes it as an attrTxt element with the value written as
 * text. Apart from the type and element names it works like XAttrString.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrText extends XAttr {
  protected String fValue = null;
  
  public XAttrText(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return "Text";
  }

  public String hGetStringValue() {
    return fValue;
  }

  /**
   * Stores the value as given, null included, with no checks.
   */
  public void hSetStringValue(String pValue) throws Exception {
   fValue = pValue;
  }
  
  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrTxt");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteEndOpenTag();
    pXmlWriter.hWriteText(hGetStringValue());
    pXmlWriter.hWriteCloseTag("attrTxt");
  }

  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    xWriteItemForSave(pXmlWriter);
  }
}
