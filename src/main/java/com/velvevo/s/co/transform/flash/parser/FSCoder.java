package com.velvevo.s.co.transform.flash.parser;

import java.nio.charset.StandardCharsets;

/**
 * Lecteur de données binaires d'un en-tête Flash : mots de 1 à 8 octets dans l'ordre d'octets
 * choisi (les données AMF des FLV sont en gros-boutiste, les en-têtes SWF en petit-boutiste), et
 * champs de bits (rectangle d'un SWF). La position est comptée en bits.
 */
public class FSCoder {

   /**
    * Byte orders for readWord. Any value other than BIG_ENDIAN is read as little-endian.
    */
   public static final int BIG_ENDIAN = 0;
   public static final int LITTLE_ENDIAN = 1;

   protected final int fByteOrder;
   protected final byte[] fData;
   /** Position courante, en bits. */
   protected int fPointer = 0;

   public FSCoder(int pByteOrder, byte[] pData) {
      fByteOrder = pByteOrder;
      fData = pData;
   }

   /**
    * pOffset is counted in bytes, but the pointer is kept in bits, so an offset of 5 starts
    * reading at bit 40.
    */
   public FSCoder(int pByteOrder, byte[] pData, int pOffset) {
      this(pByteOrder, pData);
      fPointer = pOffset * 8;
   }

   public int getPointer() {
      return fPointer;
   }

   /**
    * Lit un mot de pNumberOfBytes octets à partir de l'octet courant (les bits restants de l'octet
    * en cours sont ignorés). Au-delà des données, les octets valent 0.
    */
   public long readWord(int pNumberOfBytes, boolean pSigned) {
      alignToByte();
      long vValue = 0;
      int vStart = fPointer / 8;
      for (int i = 0; i < pNumberOfBytes; i++) {
         long vByte = xByte(vStart + i);
         if (fByteOrder == BIG_ENDIAN) vValue = (vValue << 8) | vByte;
         else vValue |= vByte << (8 * i);
      }
      // The pointer moves by the full word, even when the word runs past the end of the data.
      fPointer += pNumberOfBytes * 8;
      // Sign extension moves the top byte's sign bit up to bit 63 and back. For the 2 bytes FF FE,
      // vShift is 48 and the result is -2 instead of 65534. An 8-byte word already fills the long.
      if (pSigned && pNumberOfBytes < 8) {
         int vShift = 64 - 8 * pNumberOfBytes;
         vValue = (vValue << vShift) >> vShift;
      }
      return vValue;
   }

   /** Double IEEE 754 sur 8 octets. */
   public double readDouble() {
      return Double.longBitsToDouble(readWord(8, false));
   }

   /** Chaîne UTF-8 de pLength octets. */
   public String readString(int pLength) {
      alignToByte();
      int vStart = fPointer / 8;
      // The length is clamped, so a read running past the data returns only the bytes present, or
      // none at all. The pointer still advances by the full pLength.
      int vLength = Math.max(0, Math.min(pLength, fData.length - vStart));
      fPointer += pLength * 8;
      return new String(fData, vStart, vLength, StandardCharsets.UTF_8);
   }

   /** Lit pNumberOfBits bits, bit de poids fort en premier. */
   public int readBits(int pNumberOfBits, boolean pSigned) {
      int vValue = 0;
      for (int i = 0; i < pNumberOfBits; i++) {
         // Bit 7 of each byte comes first. At pointer 10, byte 1 is read and shifted right by 5.
         int vBit = (xByte(fPointer / 8) >> (7 - fPointer % 8)) & 1;
         vValue = (vValue << 1) | vBit;
         fPointer++;
      }
      // This is the same sign extension on 32 bits. For 5 bits 11110 the result is -2. Reading 32
      // bits already fills the int, and reading 0 bits gives 0.
      if (pSigned && pNumberOfBits > 0 && pNumberOfBits < 32) {
         int vShift = 32 - pNumberOfBits;
         vValue = (vValue << vShift) >> vShift;
      }
      return vValue;
   }

   public void alignToByte() {
      // Rounds up to the next multiple of 8: 13 becomes 16, and 16 stays 16.
      fPointer = (fPointer + 7) / 8 * 8;
   }

   protected int xByte(int pIndex) {
      // Past the end of the data, bytes read as 0 instead of throwing.
      return pIndex < fData.length ? fData[pIndex] & 0xFF : 0;
   }
}
