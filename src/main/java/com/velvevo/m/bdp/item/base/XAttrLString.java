/*
 * List-of-strings attribute whose value is one plain string, stored and returned unchanged.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

public class XAttrLString extends XAttr{

   protected String        fValue         = null;

   public XAttrLString(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "ListString";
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
      pWriter.writeStartTag("attrLStr");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeEndOpenTag();
      // The value goes through writeXmlFragment instead of the writeText call that XAttrString
      // uses; XAttrXml makes the same choice.
      pWriter.writeXmlFragment(hGetStringValue()); 
      pWriter.writeCloseTag("attrLStr");
   }

   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      xWriteItemForSave(pWriter);      
   }
   
}
