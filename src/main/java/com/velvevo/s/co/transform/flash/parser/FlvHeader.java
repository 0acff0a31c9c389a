package com.velvevo.s.co.transform.flash.parser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * En-tête d'une vidéo FLV : version et pistes annoncées par l'en-tête, durée et dimensions lues
 * dans les métadonnées (onMetaData, en AMF), codecs et formats lus dans la première balise audio et
 * la première balise vidéo. Les balises sont lues au-delà des données reçues si besoin, sur le
 * flux qui les suit.
 */
public class FlvHeader extends FlashHeader {

   protected static final int TAG_AUDIO = 8;
   protected static final int TAG_VIDEO = 9;
   protected static final int TAG_SCRIPT = 18;
   /** Nombre de balises examinées au plus pour trouver la première audio et la première vidéo. */
   protected static final int MAX_TAGS = 64;

   protected static final String[] AUDIO_CODECS = {"Linear PCM, platform endian", "ADPCM", "MP3", "Linear PCM, little endian", "Nellymoser 16kHz mono", "Nellymoser 8kHz mono", "Nellymoser", "G.711 A-law", "G.711 mu-law", "reserved", "AAC", "Speex", "reserved", "reserved", "MP3 8kHz", "Device-specific sound"};
   protected static final int[] AUDIO_RATES = {5512, 11025, 22050, 44100};
   protected static final String[] VIDEO_CODECS = {"unknown", "JPEG", "Sorenson H.263", "Screen video", "On2 VP6", "On2 VP6 with alpha", "Screen video version 2", "AVC"};
   protected static final String[] FRAME_TYPES = {"unknown", "keyframe", "inter frame", "disposable inter frame", "generated keyframe", "video info/command frame"};

   protected boolean fHasAudio = false;
   protected boolean fHasVideo = false;
   protected double fDuration = 0;
   protected int fWidth = 0;
   protected int fHeight = 0;
   protected String fAudioCodec = null;
   protected int fAudioSampleRate = 0;
   protected int fAudioSampleSize = 0;
   protected String fAudioType = null;
   protected String fVideoCodec = null;
   protected String fFrameType = null;

   /**
    * pIn may be null. The tags are then looked for only in pData.
    */
   public FlvHeader(byte[] pData, InputStream pIn) throws Exception {
      decodeFromData(pData, pIn);
   }

   public static boolean isFlv(byte[] pData) {
      // The 9 bytes hold the signature, the version, the flags and the 4-byte data offset read by
      // decodeFromData.
      return pData != null && pData.length >= 9 && pData[0] == 'F' && pData[1] == 'L' && pData[2] == 'V';
   }

   public void decodeFromData(byte[] pData, InputStream pIn) throws Exception {
      if (!isFlv(pData)) throw new Exception("Not a FLV header.");
      fSignature = "FLV";
      fVersion = pData[3] & 0xFF;
      // In the header flags byte, bit 2 announces audio and bit 0 announces video.
      fHasAudio = (pData[4] & 0x04) != 0;
      fHasVideo = (pData[4] & 0x01) != 0;
      XBytes vBytes = new XBytes(pData, pIn);
      // This is the start of the tag area, a big-endian 32-bit word at byte 5.
      int vDataOffset = (int) new FSCoder(FSCoder.BIG_ENDIAN, pData, 5).readWord(4, false);
      // Après l'en-tête : taille de la balise précédente (4 octets), puis les balises.
      int vPos = vDataOffset + 4;
      // A track that the header does not announce counts as already found, so the loop does not
      // wait for it.
      boolean vAudioDone = !fHasAudio, vVideoDone = !fHasVideo;
      // At least one tag is always read, so a metadata tag can be seen even when no track is
      // announced. After that, the loop stops once both tracks are found, or after MAX_TAGS tags.
      for (int vTag = 0; vTag < MAX_TAGS && !(vAudioDone && vVideoDone && vTag > 0); vTag++) {
         // The 11-byte tag header must be present. If the data ends first, the fields keep the
         // values found so far.
         if (!vBytes.hEnsure(vPos + 11)) break;
         // vBytes.fData is read only after hEnsure, because hEnsure replaces the array when it
         // reads more.
         FSCoder vTagHeader = new FSCoder(FSCoder.BIG_ENDIAN, vBytes.fData, vPos);
         // The low 5 bits hold the tag type; the upper bits are flags.
         int vType = (int) vTagHeader.readWord(1, false) & 0x1F;
         // This is the 24-bit size of the tag body, without its 11-byte header.
         int vSize = (int) vTagHeader.readWord(3, false);
         // Example: for a tag at 13 with a body size of 100, the body starts at 24 and the next
         // tag at 128.
         int vBody = vPos + 11;
         if (vType == TAG_SCRIPT) {
            // The whole body is loaded, so the AMF reader sees the complete metadata.
            if (!vBytes.hEnsure(vBody + vSize)) break;
            xReadMetaData(new FSCoder(FSCoder.BIG_ENDIAN, vBytes.fData, vBody), vSize);
         } else if (vType == TAG_AUDIO && !vAudioDone && vSize > 0) {
            if (!vBytes.hEnsure(vBody + 1)) break;
            int vFlags = vBytes.fData[vBody] & 0xFF;
            // In the audio flags byte, bits 7-4 hold the codec, bits 3-2 the rate, bit 1 the
            // sample size and bit 0 the channels. For example, 0x2F gives MP3, 44100 Hz, 16 bits,
            // stereo.
            fAudioCodec = AUDIO_CODECS[vFlags >> 4];
            fAudioSampleRate = AUDIO_RATES[(vFlags >> 2) & 3];
            fAudioSampleSize = (vFlags & 2) != 0 ? 16 : 8;
            fAudioType = (vFlags & 1) != 0 ? "stereo" : "mono";
            vAudioDone = true;
         } else if (vType == TAG_VIDEO && !vVideoDone && vSize > 0) {
            if (!vBytes.hEnsure(vBody + 1)) break;
            int vFlags = vBytes.fData[vBody] & 0xFF;
            // In the video flags byte, bits 7-4 hold the frame type and bits 3-0 the codec. Values
            // beyond the tables fall back to "unknown".
            fFrameType = xName(FRAME_TYPES, vFlags >> 4);
            fVideoCodec = xName(VIDEO_CODECS, vFlags & 0x0F);
            vVideoDone = true;
         }
         // Balise suivante : en-tête de 11 octets, données, taille de balise de 4 octets.
         vPos = vBody + vSize + 4;
      }
   }

   /** Les métadonnées : la chaîne "onMetaData" suivie d'un tableau associatif AMF. */
   protected void xReadMetaData(FSCoder pCoder, int pSize) throws Exception {
      AmfReader vReader = new AmfReader(pCoder, pSize);
      Object vName = vReader.readData();
      // Any script tag other than onMetaData is ignored and leaves the fields unchanged.
      if (!"onMetaData".equals(vName)) return;
      Object vData = vReader.readData();
      if (!(vData instanceof Map)) return;
      Map vMeta = (Map) vData;
      // A missing or non-numeric entry keeps the current value, which is 0 unless an earlier tag
      // set it.
      fDuration = xNumber(vMeta.get("duration"), fDuration);
      fWidth = (int) xNumber(vMeta.get("width"), fWidth);
      fHeight = (int) xNumber(vMeta.get("height"), fHeight);
   }

   protected static double xNumber(Object pValue, double pDefault) {
      return pValue instanceof Number ? ((Number) pValue).doubleValue() : pDefault;
   }

   protected static String xName(String[] pNames, int pIndex) {
      // An index past the table returns the first name instead of throwing.
      return pIndex < pNames.length ? pNames[pIndex] : pNames[0];
   }

   public boolean getHasAudio() {
      return fHasAudio;
   }

   public boolean getHasVideo() {
      return fHasVideo;
   }

   /** Durée en secondes, 0 si les métadonnées ne la donnent pas. */
   public double getDuration() {
      return fDuration;
   }

   public int getWidth() {
      return fWidth;
   }

   public int getHeight() {
      return fHeight;
   }

   public String getAudioCodec() {
      return fAudioCodec;
   }

   /** Echantillonnage en Hz. */
   public int getAudioSampleRate() {
      return fAudioSampleRate;
   }

   /** Taille d'un échantillon en bits. */
   public int getAudioSampleSize() {
      return fAudioSampleSize;
   }

   /** "mono" ou "stereo". */
   public String getAudioType() {
      return fAudioType;
   }

   public String getVideoCodec() {
      return fVideoCodec;
   }

   public String getFrameType() {
      return fFrameType;
   }

   public String toString() {
      return "FLV v" + fVersion + " " + fWidth + "x" + fHeight + " " + fDuration + "s video=" + fVideoCodec + " audio=" + fAudioCodec;
   }

   /** Les données reçues, complétées à la demande par le flux qui les suit. */
   protected static class XBytes {
      protected byte[] fData;
      protected int fLength;
      protected final InputStream fIn;

      protected XBytes(byte[] pData, InputStream pIn) {
         fData = pData;
         fLength = pData.length;
         fIn = pIn;
      }

      /** Vrai si les pLength premiers octets sont disponibles. */
      protected boolean hEnsure(int pLength) throws Exception {
         // The bytes are already available, so nothing is read from the stream.
         if (pLength <= fLength) return true;
         // Without a stream, the data received is all there is.
         if (fIn == null) return false;
         // Rebuilds the buffer from the bytes held so far, then reads 4096-byte blocks until
         // pLength is reached or the stream ends. It may read past pLength.
         ByteArrayOutputStream vOut = new ByteArrayOutputStream(pLength);
         vOut.write(fData, 0, fLength);
         byte[] vBuf = new byte[4096];
         while (vOut.size() < pLength) {
            int vRead = fIn.read(vBuf);
            if (vRead < 0) break;
            vOut.write(vBuf, 0, vRead);
         }
         fData = vOut.toByteArray();
         fLength = fData.length;
         // Returns false when the stream ends short. The bytes already read are kept for later
         // calls.
         return pLength <= fLength;
      }
   }
}
