/*
 * Holds an attribute whose value is XML markup and writes it inside an attrXml element. Both write
 * methods give the same output.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrXml extends XAttr {
  protected String fValue = null;
  
  public XAttrXml(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return "Xml";
  }

  public String hGetStringValue() {
    return fValue;
  }

  public void hSetStringValue(String pValue) throws Exception {
   fValue = pValue;
  }

  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrXml");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteEndOpenTag();
    // hWriteXmlFragment is used instead of hWriteText, so the value goes in as a markup fragment
    // rather than as text content.
    pXmlWriter.hWriteXmlFragment(hGetStringValue());
    pXmlWriter.hWriteCloseTag("attrXml");
 }

  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    xWriteItemForSave(pXmlWriter);
  }

}
