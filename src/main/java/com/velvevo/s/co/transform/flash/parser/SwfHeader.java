/*
 * Parses the fixed header of a SWF animation from the file's leading bytes. The constructor calls
 * decodeFromData. That method checks the signature and reads the version byte. It then takes the
 * bytes from offset 8 onward, inflating them first when the signature starts with C. From those
 * bytes it reads a bit-packed stage rectangle, the frame rate and the frame count. The getters and
 * toString only return the stored fields.
 */
package com.velvevo.s.co.transform.flash.parser;

import java.io.InputStream;
import java.util.zip.Inflater;

/**
 * En-tête d'une animation SWF : signature (FWS, ou CWS compressé en zlib au-delà des 8 premiers
 * octets), version, rectangle de la scène en twips, cadence et nombre d'images.
 */
public class SwfHeader extends FlashHeader {

   protected int fMinX = 0;
   protected int fMaxX = 0;
   protected int fMinY = 0;
   protected int fMaxY = 0;
   protected float fFrameRate = 0;
   protected int fNumberOfFrames = 0;

   public SwfHeader(byte[] pData, InputStream pIn) throws Exception {
      decodeFromData(pData, pIn);
   }

   public static boolean isSwf(byte[] pData) {
      // At least 8 bytes are required because the body always starts at offset 8.
      return pData != null && pData.length >= 8 && (pData[0] == 'F' || pData[0] == 'C') && pData[1] == 'W' && pData[2] == 'S';
   }

   public void decodeFromData(byte[] pData, InputStream pIn) throws Exception {
      if (!isSwf(pData)) throw new Exception("Not a SWF header.");
      fSignature = new String(pData, 0, 3, "ISO-8859-1");
      // The 0xFF mask keeps versions above 127 positive.
      fVersion = pData[3] & 0xFF;
      byte[] vBody;
      if (pData[0] == 'C') {
         // Le corps compressé commence à l'octet 8 ; le rectangle et les compteurs tiennent dans
         // les premiers octets décompressés.
         Inflater vInflater = new Inflater();
         try {
            vInflater.setInput(pData, 8, pData.length - 8);
            // 64 bytes is enough: the rectangle takes at most 5 + 4 × 31 = 129 bits (17 bytes),
            // and the rate and count add 4 more, 21 bytes in all.
            byte[] vBuf = new byte[64];
            int vLength = vInflater.inflate(vBuf);
            vBody = new byte[vLength];
            System.arraycopy(vBuf, 0, vBody, 0, vLength);
         } finally {
            // Calling end() frees the inflater's native memory even when inflate throws.
            vInflater.end();
         }
      } else {
         vBody = new byte[pData.length - 8];
         System.arraycopy(pData, 8, vBody, 0, vBody.length);
      }
      FSCoder vRect = new FSCoder(FSCoder.LITTLE_ENDIAN, vBody);
      // This 5-bit field gives the bit width (0 to 31) shared by the four signed coordinates that
      // follow.
      int vBits = vRect.readBits(5, false);
      fMinX = vRect.readBits(vBits, true);
      fMaxX = vRect.readBits(vBits, true);
      fMinY = vRect.readBits(vBits, true);
      fMaxY = vRect.readBits(vBits, true);
      // Cadence en virgule fixe 8.8.
      fFrameRate = vRect.readWord(2, false) / 256f;
      fNumberOfFrames = (int) vRect.readWord(2, false);
   }

   public int getMinX() {
      return fMinX;
   }

   public int getMaxX() {
      return fMaxX;
   }

   public int getMinY() {
      return fMinY;
   }

   public int getMaxY() {
      return fMaxY;
   }

   public float getFrameRate() {
      return fFrameRate;
   }

   public int getNumberOfFrames() {
      return fNumberOfFrames;
   }

   public String toString() {
      return "SWF " + fSignature + " v" + fVersion + " [" + fMinX + "," + fMinY + "," + fMaxX + "," + fMaxY + "] " + fFrameRate + " fps, " + fNumberOfFrames + " frames";
   }
}
