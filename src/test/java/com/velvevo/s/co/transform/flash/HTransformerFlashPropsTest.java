/*
 * Builds small SWF and FLV files byte by byte in memory, runs HTransformerFlashProps on them and
 * checks that the XML it writes contains the given attributes. The SWF test packs the stage
 * rectangle as a bit string. The FLV tests write a header, a metadata tag in AMF form, and audio
 * and video tags through DataOutputStream, which writes big-endian. HTransformerFlashDimsTest
 * reuses xBits to build its own SWF.
 */
package com.velvevo.s.co.transform.flash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The swf2props transformer describes the header of a SWF animation and of a FLV video. */
class HTransformerFlashPropsTest {

  static String xProps(byte[] pFile) throws Exception {
    StringWriter vOut = new StringWriter();
    new HTransformerFlashProps().hTransform(new ByteArrayInputStream(pFile), vOut, HTransformParams.hNewParamsTransformOfType("swf2props"));
    return vOut.toString();
  }

  static void xAssertHas(String pXml, String... pParts) {
    // Each part is searched for as a substring, so the order of attributes in the output does not
    // matter.
    for (String vPart : pParts) assertTrue(pXml.contains(vPart), vPart + " in " + pXml);
  }

  @Test
  void swfStageRateAndFramesAreRead() throws Exception {
    // Rectangle 0..11000 x 0..8000 twips on 15-bit fields, 24 fps (8.8), 3 frames.
    StringBuilder vBits = new StringBuilder(xBits(15, 5));
    for (int vValue : new int[] {0, 11000, 0, 8000}) vBits.append(xBits(vValue, 15));
    while (vBits.length() % 8 != 0) vBits.append('0');
    ByteArrayOutputStream vSwf = new ByteArrayOutputStream();
    vSwf.write(new byte[] {'F', 'W', 'S', 10, 40, 0, 0, 0});
    // Each group of eight bits is read in base 2 as one byte. The first group is "01111" plus the
    // first three bits of the zero x1, so "01111000", which gives 120.
    for (int i = 0; i < vBits.length(); i += 8) vSwf.write(Integer.parseInt(vBits.substring(i, i + 8), 2));
    vSwf.write(new byte[] {0, 24, 3, 0});

    xAssertHas(xProps(vSwf.toByteArray()), "<swfHeader", "signature=\"FWS\"", "version=\"10\"", "frameRate=\"24.0\"", "numberOfFrames=\"3\"", "x1=\"0\"", "y1=\"0\"", "x2=\"11000\"", "y2=\"8000\"");
  }

  @Test
  void flvMetadataAndFirstAudioAndVideoTagsAreRead() throws Exception {
    ByteArrayOutputStream vMeta = new ByteArrayOutputStream();
    DataOutputStream vAmf = new DataOutputStream(vMeta);
    vAmf.writeByte(2);
    vAmf.writeUTF("onMetaData");
    vAmf.writeByte(8);
    // The count 3 matches the three named numbers that follow.
    vAmf.writeInt(3);
    xAmfNumber(vAmf, "duration", 12.5);
    xAmfNumber(vAmf, "width", 320);
    xAmfNumber(vAmf, "height", 240);
    // An empty name followed by 9 closes the metadata entries.
    vAmf.write(new byte[] {0, 0, 9});

    ByteArrayOutputStream vFlv = new ByteArrayOutputStream();
    DataOutputStream vOut = new DataOutputStream(vFlv);
    vOut.write(new byte[] {'F', 'L', 'V', 1, 5});
    // The header size 9 counts the 3 signature bytes, the version byte, the flags byte and this
    // 4-byte int. The 0 written next is the size of a preceding tag, and there is none here.
    vOut.writeInt(9);
    vOut.writeInt(0);
    xTag(vOut, 18, vMeta.toByteArray());
    // MP3, 44 kHz, 16 bits, stereo ; then a VP6 keyframe.
    xTag(vOut, 8, new byte[] {0x2F, 0});
    xTag(vOut, 9, new byte[] {0x14, 0});

    xAssertHas(xProps(vFlv.toByteArray()), "<flvHeader", "version=\"1\"", "hasAudio=\"true\"", "hasVideo=\"true\"", "duration=\"12.5\"", "audioCodec=\"MP3\"", "audioSampleRate=\"44100\"", "audioSampleSize=\"16\"", "audioType=\"stereo\"", "videoCodec=\"On2 VP6\"", "frameType=\"keyframe\"", "width=\"320\"", "height=\"240\"");
    xAssertHas(xProps("GIF89a not a flash file".getBytes(StandardCharsets.US_ASCII)), "<formatUnknown/>");
  }

  @Test
  void flvMetadataCountedAsZeroIsRead() throws Exception {
    // Some encoders write 0 as the count of the metadata's mixed array and list its entries all the same.
    ByteArrayOutputStream vMeta = new ByteArrayOutputStream();
    DataOutputStream vAmf = new DataOutputStream(vMeta);
    vAmf.writeByte(2);
    vAmf.writeUTF("onMetaData");
    vAmf.writeByte(8);
    vAmf.writeInt(0);
    xAmfNumber(vAmf, "duration", 7.5);
    vAmf.write(new byte[] {0, 0, 9});

    ByteArrayOutputStream vFlv = new ByteArrayOutputStream();
    DataOutputStream vOut = new DataOutputStream(vFlv);
    vOut.write(new byte[] {'F', 'L', 'V', 1, 0});
    vOut.writeInt(9);
    vOut.writeInt(0);
    xTag(vOut, 18, vMeta.toByteArray());

    xAssertHas(xProps(vFlv.toByteArray()), "duration=\"7.5\"");
  }

  static String xBits(int pValue, int pLength) {
    StringBuilder vBits = new StringBuilder(Integer.toBinaryString(pValue));
    while (vBits.length() < pLength) vBits.insert(0, '0');
    return vBits.toString();
  }

  static void xAmfNumber(DataOutputStream pOut, String pName, double pValue) throws Exception {
    pOut.writeUTF(pName);
    pOut.writeByte(0);
    pOut.writeDouble(pValue);
  }

  static void xTag(DataOutputStream pOut, int pType, byte[] pData) throws Exception {
    pOut.writeByte(pType);
    // The data length is written as three big-endian bytes, highest first.
    pOut.write(new byte[] {(byte) (pData.length >> 16), (byte) (pData.length >> 8), (byte) pData.length});
    // The type byte, the 3-byte size and these seven zero bytes make up the 11-byte tag header.
    // The trailing int adds those 11 bytes to the data length.
    pOut.write(new byte[7]);
    pOut.write(pData);
    pOut.writeInt(11 + pData.length);
  }
}
