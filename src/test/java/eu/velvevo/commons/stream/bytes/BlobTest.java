/*
 * Checks that IBlob implementations backed by a byte array, by the shared empty blob and by a file
 * give the same bytes by every access path. assertConsistent compares the length, two successive
 * input streams, writeIn into a buffer and a CRC32 fed by computeCheckSum against the expected
 * array. Each blob must therefore be readable more than once.
 */
package eu.velvevo.commons.stream.bytes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.fw.stream.bytes.IBlob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlobTest {

  @TempDir
  File fDir;

  /** Length, streams (read twice), writeIn and checksum all give the same bytes. */
  static void assertConsistent(IBlob pBlob, byte[] pExpected) throws Exception {
    assertEquals(pExpected.length, pBlob.getLength());
    // Two loops show that each getInputStream call starts again at the first byte.
    for (int i = 0; i < 2; i++) {
      try (InputStream vIn = pBlob.getInputStream(false)) {
        assertArrayEquals(pExpected, vIn.readAllBytes());
      }
    }
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    pBlob.writeIn(vOut);
    assertArrayEquals(pExpected, vOut.toByteArray());
    // computeCheckSum feeds the given CRC32; equal values with one updated from the expected array
    // show it was fed exactly those bytes.
    CRC32 vBlobCrc = new CRC32();
    pBlob.computeCheckSum(vBlobCrc);
    CRC32 vCrc = new CRC32();
    vCrc.update(pExpected);
    assertEquals(vCrc.getValue(), vBlobCrc.getValue());
  }

  @Test
  void bytesAndFileBlobsGiveTheirContentConsistently() throws Exception {
    // 22 characters but 24 bytes, since each é takes two in UTF-8, so getLength must count bytes.
    byte[] vBytes = "<wspMeta>été</wspMeta>".getBytes(StandardCharsets.UTF_8);
    assertConsistent(new BlobBytes(vBytes), vBytes);
    assertConsistent(IBlob.EMPTY, new byte[0]);

    byte[] vLarge = new byte[100_000];
    // Each byte is i*31 cut to 8 bits, so neighbouring bytes differ: i=9 gives 279, stored as 23.
    for (int i = 0; i < vLarge.length; i++) vLarge[i] = (byte) (i * 31);
    File vFile = new File(fDir, "icon.png");
    Files.write(vFile.toPath(), vLarge);
    BlobFile vBlobFile = new BlobFile(vFile, "image/png");
    assertConsistent(vBlobFile, vLarge);
    assertEquals("image/png", vBlobFile.getContentType());
  }

}
