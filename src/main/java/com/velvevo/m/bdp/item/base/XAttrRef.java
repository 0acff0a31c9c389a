/*
 * Reference attribute that reuses all of the link storage and problem handling from XAttrLink and
 * changes only the reported type and the element name.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.serializer.simple.IXmlWriter;

public class XAttrRef extends XAttrLink{

   public XAttrRef(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "Ref";
   }
   
   /**
    * Same layout as the link save form but under attrRef: the URI as an attribute, then a params
    * body, or a self-closed element when no parameters are set.
    */
   @Override
   public void xWriteItemForSave(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrRef");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeAttribute("refUri",  getRefUri()); 
      if(fParams != null){
         pWriter.writeEndOpenTag();
         pWriter.writeTag("params", fParams);
         pWriter.writeCloseTag("attrRef");
      }else pWriter.writeEndEmptyTag();
   }
   /**
    * Mirrors the link output under attrRef, writing params and then the pbs problem list, newest
    * problem first.
    */
   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrRef");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeAttribute("refUri",  getRefUri()); 
      if(fParams != null || fFirstProblem != null){
         pWriter.writeEndOpenTag();
         if(fParams != null) pWriter.writeTag("params", fParams);
         if(fFirstProblem != null){ 
            pWriter.writeOpenTag("pbs");
            HProblem vProblem = fFirstProblem;
            while(vProblem != null){
               vProblem.hWriteXml(pWriter);
               vProblem = vProblem.fNext;
            }
            pWriter.writeCloseTag("pbs");
         }
         pWriter.writeCloseTag("attrRef");
      }else pWriter.writeEndEmptyTag();
   }
   
}
