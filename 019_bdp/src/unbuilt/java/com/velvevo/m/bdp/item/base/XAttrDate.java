/*
 * Date attribute that keeps two forms of its value, a string in the shared yyyy-MM-dd'T'HH:mm:ss
 * pattern and a Date. Each setter stores one form and clears the other. Each getter derives its
 * form from the other when that form is missing. Saving writes the string form as the text of an
 * "attrDate" element.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XAttrDate extends XAttr {
  public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  protected String fValue = null;
  protected Date fDateValue = null;
  
  public XAttrDate(HItem pItem, String pNameSpace, String pName) {
    super(pItem, pNameSpace, pName);
  }
  
  @Override
  public String hGetTypeAttr() {
    return "Date";
  }
  
  @Override
  public String hGetStringValue() {
    // The string is built from the Date only when none is cached and a Date exists; with neither
    // set, this returns null.
    if (fValue == null && fDateValue != null) {
      fValue = sDateFormat.format(fDateValue);
    }
    return fValue;
  }
  
  @Override
  public Date hGetDateValue() throws Exception {
    if (fDateValue == null) {
      // Parses the stored string. If neither form was set, the parse receives null and throws.
      fDateValue = sDateFormat.parse(fValue);
    }
    return fDateValue;
  }
  
  @Override
  public void hSetDateValue(Date pDate) throws Exception {
    fDateValue = pDate;
    fValue = null;
  }
  
  @Override
  public void hSetStringValue(String pValue) throws Exception {
    fValue = pValue;
    fDateValue = null;
  }
  
  @Override
  public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
    pWriter.hWriteStartTag("attrDate");
    pWriter.hWriteAttribut("ns", hGetSpace());
    pWriter.hWriteAttribut("nm", hGetName());
    pWriter.hWriteEndOpenTag();
    pWriter.hWriteText(hGetStringValue());
    pWriter.hWriteCloseTag("attrDate");
  }

  public void hWriteXml(IHXmlWriter pWriter) throws Exception {
    xWriteItemForSave(pWriter);
  }
}
