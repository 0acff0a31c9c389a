/*
 * XML attribute whose string value is stored unchanged and written inside an attrXml element
 * through writeXmlFragment rather than writeText.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

public class XAttrXml extends XAttr{

   protected String        fValue         = null;

   public XAttrXml(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "Xml";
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
      pWriter.writeStartTag("attrXml");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeEndOpenTag();
      // Passes the value as a fragment, the same path XAttrLString uses; the string and text
      // attributes write theirs as text.
      pWriter.writeXmlFragment(hGetStringValue());
      pWriter.writeCloseTag("attrXml");
   }

   /**
    * Reuses the save form, so the output of hWriteXml matches it exactly.
    */
   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      xWriteItemForSave(pWriter);      
   }
   
}
