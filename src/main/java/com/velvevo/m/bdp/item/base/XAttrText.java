/*
 * Text attribute that stores and returns its string unchanged and writes it as the body of an
 * attrTxt element, in the same form for saving and for hWriteXml.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

public class XAttrText extends XAttr{

   protected String        fValue         = null;

   public XAttrText(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "Text";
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
      pWriter.writeStartTag("attrTxt");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeEndOpenTag();
      pWriter.writeText(hGetStringValue());
      pWriter.writeCloseTag("attrTxt");
   }

   /**
    * Delegates to the save form so both outputs stay identical, and any change to that element
    * format applies to both.
    */
   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      xWriteItemForSave(pWriter);      
   }
   
}
