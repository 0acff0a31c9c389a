/*
 * Number attribute that keeps a double and an optional cached text form. Setting the text keeps
 * the caller's string, and setting the double clears the text so that it is rebuilt on the next
 * read.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

public class XAttrNumber extends XAttr{

   protected String        fValue         = null;
   /**
    * Starts at 0, so an attribute that was never set reads as 0.0 and as the text "0.0".
    */
   protected double        fDoubleValue      = 0;

   public XAttrNumber(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "Number";
   }

   @Override
   public String hGetStringValue(){
      // Rebuilds the text with Double.toString, so 3 becomes "3.0" and 0.1 stays "0.1".
      if(fValue == null) fValue = Double.toString(fDoubleValue);
      return fValue;
   }
   @Override
   public double hGetDoubleValue() throws Exception{
      return fDoubleValue;
   }
  
   @Override
   public void hSetStringValue(String pValue) throws Exception{
      // Parsing comes first, so text that Double.parseDouble rejects throws NumberFormatException
      // and leaves both fields unchanged.
      fDoubleValue = Double.parseDouble(pValue);
      fValue = pValue;
   }
   
   @Override
   public void hSetDoubleValue(double pValue) throws Exception{
      fDoubleValue = pValue;
      fValue = null;
   }

   @Override
   public void xWriteItemForSave(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrNum");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeEndOpenTag();
      pWriter.writeText(hGetStringValue());
      pWriter.writeCloseTag("attrNum");
   }

   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      xWriteItemForSave(pWriter);
   }
   
}
