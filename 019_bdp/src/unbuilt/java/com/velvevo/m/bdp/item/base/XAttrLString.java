/*
 * Attribute holding a list of strings as one stored string, with no parsing or checking. Saving
 * writes it inside an "attrLStr" element.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrLString extends XAttr {

  protected String fValue = null;

  public XAttrLString(HItem pItem, String pNameSpace, String pName) {
    super(pItem, pNameSpace, pName);
  }

  @Override
  public String hGetTypeAttr() {
    return "ListString";
  }

  @Override
  public String hGetStringValue() {
    return fValue;
  }

  @Override
  public void hSetStringValue(String pListValue) throws Exception {
    fValue = pListValue;
  }

  @Override
  public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
    pWriter.hWriteStartTag("attrLStr");
    pWriter.hWriteAttribut("ns", hGetSpace());
    pWriter.hWriteAttribut("nm", hGetName());
    pWriter.hWriteEndOpenTag();
    // Written through hWriteXmlFragment instead of hWriteText, unlike XAttrDate, so the value is
    // handed over as an XML fragment.
    pWriter.hWriteXmlFragment(hGetStringValue());
    pWriter.hWriteCloseTag("attrLStr");
  }

  public void hWriteXml(IHXmlWriter pWriter) throws Exception {
    xWriteItemForSave(pWriter);
  }
}
