/*
 * Reads the start of a Flash file or stream into a byte buffer and uses it to pick and decode a
 * header. The static buildHeader factories buffer up to 4096 bytes, then test them with
 * SwfHeader.isSwf and FlvHeader.isFlv, in that order. They hand the buffer and the unread rest of
 * the stream to the matching subclass, or return null when neither test passes. The decodeFromFile
 * and decodeFromData methods re-read an existing instance through the abstract
 * decodeFromData(byte[], InputStream). That method's implementation sets the signature and version
 * that the getters return.
 */
package com.velvevo.s.co.transform.flash.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class FlashHeader {

   protected String fSignature = null;
   protected int fVersion = 0; 
   
   public static void main (String[] pArgs) {
      try {
         StringBuffer lBuf = new StringBuffer();
         lBuf.append("File: ").append(pArgs[0]).append("\n");

         FlashHeader lSwfHeader = buildHeader(pArgs[0]);
         lBuf.append(lSwfHeader.toString());

         System.out.println(lBuf.toString());
      } catch (Exception e) {
         System.err.println("Could not read file: " + pArgs[0]);
         e.printStackTrace();
      }
   }
   
   /**
    * The array is always 4096 long, so a shorter stream leaves the tail zero-filled. An empty
    * stream gives -1 on the first read and an all-zero buffer.
    */
   public static FlashHeader buildHeader (InputStream pIn) throws Exception {   
      byte[] lData = new byte[4096];
      int lLength = pIn.read(lData); 
      // A single read may return fewer bytes than asked, so reading repeats until the buffer fills
      // or the stream ends. For example, reads of 1000 then 3096 bytes fill the 4096 buffer.
      while (lLength != -1 && lLength < lData.length) {
         int lRead = pIn.read(lData, lLength, lData.length - lLength); 
         if (lRead != -1) {
            lLength += lRead;              
         } else {
            break;
         }  
      }
      // The stream goes along positioned just past the buffered bytes, so the decoder can keep
      // reading beyond them.
      return buildHeader(lData, pIn);                     
   }
   
   public static FlashHeader buildHeader (byte[] pData, InputStream pIn) throws Exception {   
      FlashHeader lSwfHeader = null;
      if (SwfHeader.isSwf(pData)) {
         lSwfHeader = new SwfHeader(pData, pIn); 
      } else if (FlvHeader.isFlv(pData)) {
         lSwfHeader = new FlvHeader(pData, pIn); 
      }  
      return lSwfHeader;                     
   }

   public static FlashHeader buildHeader (String pFilePath) throws Exception {
      File lFile = new File(pFilePath);
      return buildHeader(new FileInputStream(lFile));
   }
   
   public String getSignature () {
      return fSignature;
   }
   
   public int getVersion () {
      return fVersion;
   }
   
   public void decodeFromFile (String pFilePath) throws Exception {
      File lFile = new File(pFilePath);
      FileInputStream lIn = new FileInputStream(lFile);
      try {
         // The array is capped at the file length, so a 100-byte file gives a 100-byte buffer with
         // no zero padding.
         byte[] lData = new byte[(int)Math.min(lFile.length(), 4096)];
         int lLength = lIn.read(lData); 
         while (lLength != -1 && lLength < lData.length) {
            int lRead = lIn.read(lData, lLength, lData.length - lLength); 
            if (lRead != -1) {
               lLength += lRead;              
            } else {
               break;
            }  
         }
         decodeFromData(lData, lIn);                     
      } finally {
         lIn.close(); 
      }     
   }

   public void decodeFromData (InputStream pIn) throws Exception {
      byte[] lData = new byte[4096];
      int lLength = pIn.read(lData); 
      while (lLength != -1 && lLength < lData.length) {
         int lRead = pIn.read(lData, lLength, lData.length - lLength); 
         if (lRead != -1) {
            lLength += lRead;              
         } else {
            break;
         }  
      }
      decodeFromData (lData, pIn);                  
   }
   
   /**
    * Whatever this stores in fSignature and fVersion is what the getters return; otherwise they
    * stay null and 0.
    */
   public abstract void decodeFromData (byte[] pData, InputStream pIn) throws Exception;

}
