/*
 * Link attribute that stores a reference URI, an optional parameter string and a chain of HProblem
 * records. Errors and warnings are pushed onto the front of the chain, so hGetProblems and the XML
 * output list them newest first. There are two XML forms: the save form holds only the URI and the
 * parameters, while hWriteXml also writes the problems inside a pbs element.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.util.collections.CollectionUtil;

import java.util.Iterator;

public class XAttrLink extends XAttr{

   public static String       sCodeNull   = "?"; 
   /**
    * Starts at IHItemDef.URI_NULL rather than at null.
    */
   protected String        fRefUri         = IHItemDef.URI_NULL;
   protected String        fParams        = null;
   protected HProblem      fFirstProblem      = null;

   public XAttrLink(HItem pOwner, String pSpace, String pName){
      super(pOwner, pSpace, pName);
   }

   @Override
   public String hGetTypeAttr(){
      return "Link";
   }
  
   @Override
   public final String hGetParamsRel() throws Exception{
      return fParams;
   }
    
   @Override
   public final Iterator hGetProblems() throws Exception{
      // Returns the CollectionUtil empty iterator when no problem has been added.
      return fFirstProblem != null ? fFirstProblem.wIterator() : CollectionUtil.emptyIterator();
   }
   
   @Override
   public final void hSetParamsRel(String pRelParameters) throws Exception{
      fParams = pRelParameters;
   }
  
   @Override
   public void xWriteItemForSave(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrLink");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeAttribute("refUri",  getRefUri()); 
      // Only the parameters need a body, so without them the element is self-closed.
      if(fParams != null){
         pWriter.writeEndOpenTag();
         pWriter.writeTag("params", fParams);
         pWriter.writeCloseTag("attrLink");
      }else pWriter.writeEndEmptyTag();
   }
   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("attrLink");
      pWriter.writeAttribute("ns",  hGetSpace());
      pWriter.writeAttribute("nm",  hGetName());
      pWriter.writeAttribute("refUri",  getRefUri()); 
      // The body opens if either parameters or problems exist, and params is written before pbs.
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
         pWriter.writeCloseTag("attrLink");
      }else pWriter.writeEndEmptyTag();
   }
   
   @Override
   public IHProblem hAddError(String pCode, String pMsg, String pContent) throws Exception{
      HProblem vProblem = new HProblem("Error", pCode, pMsg, pContent);
      // Prepends: after adding A and then B, the chain is B then A, and writing or iterating
      // visits B first.
      vProblem.fNext = fFirstProblem;
      fFirstProblem = vProblem;
      return vProblem;
   }
   
   @Override
   public IHProblem hAddWarning(String pCode, String pMsg, String pContent) throws Exception{
      HProblem vProblem = new HProblem("Warning", pCode, pMsg, pContent);
      // Same prepend as hAddError, but with the type "Warning".
      vProblem.fNext = fFirstProblem;
      fFirstProblem = vProblem;
      return vProblem;
   }
   
   @Override
   public String getRefUri() throws Exception{
      return fRefUri;
   }
   @Override
   public void setRefUri(String pUri) throws Exception{
      fRefUri = pUri;
   }
   
}
