/*
 * String attribute holding one value with no conversion; the save form and hWriteXml write the
 * same attrStr element, with the value as text.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

public class XAttrString extends XAttr{

   protected String        fValue         = null;

   public XAttrString(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "String";
   }
   
   @Override
   public String hGetStringValue(){
      return fValue;
   }

   @Override
   public void hSetStringValue(String pValue) throws Exception{
      fValue = pValue;
   }


   @Override
   public void xWriteItemForSave(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrStr");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeEndOpenTag();
      // Uses writeText, unlike XAttrLString and XAttrXml, which pass their value as an XML
      // fragment.
      pWriter.writeText(hGetStringValue());
      pWriter.writeCloseTag("attrStr");
   }

   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      xWriteItemForSave(pWriter);      
   }
   
}
