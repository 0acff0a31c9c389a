/*
 * Date attribute that keeps a string form and a Date form. A read fills whichever form is missing,
 * and each setter clears the other form, so the two never disagree. Both conversions use one
 * shared pattern.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XAttrDate extends XAttr{

   /**
    * SimpleDateFormat is not thread-safe, so every use of this shared instance is wrapped in a
    * block synchronized on it.
    */
   public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
   
   protected String        fValue         = null;
   protected Date          fDateValue      = null;

   public XAttrDate(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "Date";
   }
   
   @Override
   public String hGetStringValue(){
      // Formats only when no string is cached, then keeps the result until a setter clears it.
      if(fValue == null && fDateValue != null){
         synchronized(sDateFormat){
            fValue = sDateFormat.format(fDateValue);
         }
      }
      return fValue;
   }
   @Override
   public Date hGetDateValue() throws Exception{
      // A parse failure throws ParseException and leaves fDateValue null.
      if(fDateValue == null){
         synchronized(sDateFormat){
            fDateValue = sDateFormat.parse(fValue);
         }
      }
      return fDateValue;
   }
   
   @Override
   public void hSetDateValue(Date pDate) throws Exception{
      fValue = null;
      fDateValue = pDate;
   }
   
   @Override
   public void hSetStringValue(String pValue) throws Exception{
      fValue = pValue;
      fDateValue = null;
   }


   @Override
   public void xWriteItemForSave(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrDate");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeEndOpenTag();
      pWriter.writeText(hGetStringValue());
      pWriter.writeCloseTag("attrDate");
   }

   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      xWriteItemForSave(pWriter);      
   }
   
}
