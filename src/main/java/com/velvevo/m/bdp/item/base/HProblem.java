/*
 * Holds one error or warning record (type, code, message and content) and links records into a
 * singly linked chain through a next pointer. The setters cut code, message and content to fixed
 * maximum lengths, and the constructor calls them, so new records obey the same limits. hWriteXml
 * writes one pb element, and XIterator walks the chain from a given record until the next pointer
 * is null.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.serializer.simple.IXmlWriter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class HProblem implements IHProblem{

   protected String fType         = null;
   protected String fCode         = null;
   protected String fMsg         = null;
   protected String fContent      = null;
   /**
    * Next record in the chain, where null marks the end; XAttrLink sets this field directly to
    * push a new record onto the front.
    */
   protected HProblem fNext         = null;

   public HProblem(String pType, String pCode, String pMsg, String pContent){
      super();
      fType = pType;
      wSetCode(pCode);
      wSetMessage(pMsg);
      wSetContent(pContent);
   }
   @Override
   public String hGetType(){
      return fType;
   }

   @Override
   public String hGetCode(){
      return fCode;
   }

   @Override
   public String hGetMessage(){
      return fMsg;
   }

   @Override
   public String hGetContent(){
      return fContent;
   }

   public HProblem wGetNextProblem(){
      return fNext;
   }
   
   public void wSetNextProblem(HProblem pProblem){
      fNext = pProblem;
   }

   @Override
   public void hWriteXml(IXmlWriter pWriter) throws Exception{
      pWriter.writeStartTag("pb");
      pWriter.writeAttribute("typ",  hGetType());
      pWriter.writeAttribute("cd",   hGetCode());
      pWriter.writeAttribute("msg", hGetMessage());
      
      String vContent = hGetContent();
      // With content, the element gets a text body and an explicit close tag; without content it
      // is written self-closed.
      if(vContent != null){
         pWriter.writeEndOpenTag();
         pWriter.writeText(vContent);
         pWriter.writeCloseTag("pb");
      }
      else  pWriter.writeEndEmptyTag();
   }

   @Override
   public void wSetCode(String pCode){
      if(pCode != null){
         // Keeps at most the first 80 characters, so an 85-character code is stored as its first
         // 80; null stays null.
         if(pCode.length() > 80) fCode = pCode.substring(0, 80);
         else fCode = pCode;
      }
      else fCode = null;
   }

   @Override
   public void wSetMessage(String pMsg){
      if(pMsg != null){
         // Same rule as the code, with a limit of 450 characters.
         if(pMsg.length() > 450)  fMsg = pMsg.substring(0, 450);
         else fMsg = pMsg;
      }
      else fMsg = null;
   }

   @Override
   public void wSetContent(String pContent){
      if(pContent != null){
         // Same rule, with a limit of 3800 characters.
         if(pContent.length() > 3800)  fContent = pContent.substring(0, 3800);
         else  fContent = pContent;
      }
      else fContent = null;
   }

   @Override
   public Iterator wIterator(){
      return new XIterator(this);
   }
   
   public static class XIterator implements Iterator{

      protected HProblem fCurrentProblem = null;
      
      public XIterator(HProblem pProblem){
         super();
         fCurrentProblem = pProblem;
      }
      
      public boolean hasNext(){
         return fCurrentProblem != null;
      }
      public Object next(){
         // Saves the current record before advancing so that the record returned is the one
         // hasNext just reported; past the end it throws NoSuchElementException.
         HProblem vCurrentProblem = fCurrentProblem;
         if(vCurrentProblem == null) throw new NoSuchElementException();
         fCurrentProblem = fCurrentProblem.fNext;
         return vCurrentProblem;
      }
      public void remove(){
         throw new UnsupportedOperationException();
      }
   }
   
}
