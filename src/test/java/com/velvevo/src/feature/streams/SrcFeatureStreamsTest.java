/*
 * Writes and reads node contents through SrcFeatureStreams on a file-system tree made in a
 * temporary folder. It also copies and moves subtrees with SrcFeatureCopyMove. Nodes are looked up
 * by URI before they exist, and writing gives them a file along with any missing folders. The
 * tests cover bytes read through a blob and text in a chosen encoding. They also cover an output
 * stream that passes its bytes on once at close, and the conflict modes of copy and move.
 */
package com.velvevo.src.feature.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.fw.stream.bytes.IBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Contents written and read back through the file-system source system.
 */
class SrcFeatureStreamsTest {

  @Test
  void bytesWrittenAreReadBackThroughTheBlob(@TempDir Path pDir) throws Exception {
    ISrcNode vRoot = FsBasicFactory.newNodeFromCanonicalFile(pDir.toFile().getCanonicalFile());
    ISrcNode vNode = vRoot.findNodeByUri("/a/b/data.bin");
    // 70,000 bytes following i * 31 cut to a byte, so the values vary and a shifted or short read
    // shows up.
    byte[] vBytes = new byte[70000];
    for (int i = 0; i < vBytes.length; i++) vBytes[i] = (byte) (i * 31);

    // writeFrom reads the stream into the node; folders /a and /a/b did not exist before.
    SrcFeatureStreams.writeFrom(vNode, new ByteArrayInputStream(vBytes));

    // A fresh lookup sees status 1, a file.
    assertEquals(1, vRoot.findNodeByUri("/a/b/data.bin").getContentStatus());
    // getLength is expected to equal the number of bytes written.
    IBlob vBlob = SrcFeatureStreams.wrapSrcAsBlob(vNode);
    assertEquals(vBytes.length, vBlob.getLength());
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vBlob.writeIn(vOut);
    assertArrayEquals(vBytes, vOut.toByteArray());
    assertArrayEquals(vBytes, vBlob.getInputStream(true).readAllBytes(), "each access reads the content again");
    CRC32 vExpected = new CRC32();
    vExpected.update(vBytes);
    CRC32 vSum = new CRC32();
    // computeCheckSum feeds the content to the given CRC32, which must equal one computed over the
    // array.
    vBlob.computeCheckSum(vSum);
    assertEquals(vExpected.getValue(), vSum.getValue());
  }

  @Test
  void textIsWrittenAndReadInTheGivenEncoding(@TempDir Path pDir) throws Exception {
    ISrcNode vNode = FsBasicFactory.newNodeFromCanonicalFile(pDir.toFile().getCanonicalFile()).findNodeByUri("/t.txt");
    String vText = "<?xml version=\"1.0\"?><t>été ∑</t>";
    // Closing the writer at the end of try flushes the text into the file.
    try (Writer vWriter = SrcFeatureStreams.newWriter(vNode, "UTF-16")) {
      vWriter.write(vText);
    }
    // Each char, é and ∑ included, is one 2-byte UTF-16 unit, and the byte order mark adds 2 more.
    assertEquals(vText.length() * 2 + 2, vNode.getContentSize(), "UTF-16 with its byte order mark");
    assertEquals(vText, SrcFeatureStreams.getAsCharBuffer(vNode, "UTF-16", 4).toString(), "the buffer grows past the size hint");
    // UTF-16BE writes no byte order mark, so the '!' continues the big-endian content the UTF-16
    // reader decodes after the first mark.
    try (Writer vWriter = SrcFeatureStreams.newWriterAppend(vNode, "UTF-16BE")) {
      vWriter.write("!");
    }
    // A size hint of 0 still gives the full content.
    assertTrue(SrcFeatureStreams.getAsCharBuffer(vNode, "UTF-16", 0).toString().endsWith("∑</t>!"));
  }

  @Test
  void outputRedirectedToWriteFromIsWrittenOnceOnClose() throws Exception {
    ByteArrayOutputStream vReceived = new ByteArrayOutputStream();
    // A one-slot array lets the lambda count its calls.
    int[] vCalls = {0};
    // The lambda receives an input stream over the bytes written so far and closes it itself.
    OutputStream vOut = new SrcFeatureStreams.RedirectOutpuStreamToWriteFrom(pInput -> {
      vCalls[0]++;
      vReceived.write(pInput.readAllBytes());
      pInput.close();
    });
    vOut.write("part 1, ".getBytes("UTF-8"));
    vOut.write("part 2".getBytes("UTF-8"));
    assertEquals(0, vCalls[0], "nothing is written before close");
    vOut.close();
    // The second close must not call the lambda again, so one call is counted.
    vOut.close();
    assertEquals(1, vCalls[0]);
    assertEquals("part 1, part 2", vReceived.toString("UTF-8"));
  }

  @Test
  void treesAreCopiedAndMoved(@TempDir Path pDir) throws Exception {
    ISrcNode vRoot = FsBasicFactory.newNodeFromCanonicalFile(pDir.toFile().getCanonicalFile());
    // Writing creates /src, and for the next file /src/sub, on the way.
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/src/x.txt"), new ByteArrayInputStream("x".getBytes("UTF-8")));
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/src/sub/y.txt"), new ByteArrayInputStream("y".getBytes("UTF-8")));
    ISrcNode vSrc = vRoot.findNodeByUri("/src");

    // The plain copy goes into a target that does not exist yet.
    SrcFeatureCopyMove.copy(vSrc, vRoot.findNodeByUri("/copy"));
    assertEquals("y", SrcFeatureStreams.getAsCharBuffer(vRoot.findNodeByUri("/copy/sub/y.txt"), "UTF-8", 1).toString());
    // A second copy onto the now existing /copy is expected to fail with ITEB_FAIL_COPY.
    assertThrows(Exception.class, () -> SrcFeatureCopyMove.copy(vSrc, vRoot.findNodeByUri("/copy"), SrcFeatureCopyMove.ITEB_FAIL_COPY));

    // The target file is newer: it is kept by a merge that keeps the most recent.
    ISrcNode vTargetX = vRoot.findNodeByUri("/copy/x.txt");
    SrcFeatureStreams.writeFrom(vTargetX, new ByteArrayInputStream("newer".getBytes("UTF-8")));
    // The target time is set 60,000 ms, one minute, ahead so it is clearly the more recent.
    pDir.resolve("copy/x.txt").toFile().setLastModified(System.currentTimeMillis() + 60000);
    SrcFeatureCopyMove.copy(vSrc, vRoot.findNodeByUri("/copy"), SrcFeatureCopyMove.ITEB_MERGE_KEEPMOSTRECENT);
    assertEquals("newer", SrcFeatureStreams.getAsCharBuffer(vTargetX, "UTF-8", 5).toString());
    // ITEB_REPLACE writes the source over the newer target, so x.txt holds 'x' again.
    SrcFeatureCopyMove.copy(vSrc, vRoot.findNodeByUri("/copy"), SrcFeatureCopyMove.ITEB_REPLACE);
    assertEquals("x", SrcFeatureStreams.getAsCharBuffer(vTargetX, "UTF-8", 5).toString());

    // Moving into the new /moved removes /src from disk.
    SrcFeatureCopyMove.move(vSrc, vRoot.findNodeByUri("/moved"), SrcFeatureCopyMove.ITEB_FAIL_MOVE);
    assertFalse(pDir.resolve("src").toFile().exists());
    assertEquals(1, vRoot.findNodeByUri("/moved/sub/y.txt").getContentStatus());
    // A cancelled move leaves the source in place.
    SrcFeatureCopyMove.move(vRoot.findNodeByUri("/moved"), vRoot.findNodeByUri("/copy"), SrcFeatureCopyMove.ITEB_CANCEL_MOVE);
    // Status 2, a folder: /moved is still present after the cancelled move.
    assertEquals(2, vRoot.findNodeByUri("/moved").getContentStatus());
  }

  @Test
  void aMoveLeavesTheSkippedSourcesInPlace(@TempDir Path pDir) throws Exception {
    ISrcNode vRoot = FsBasicFactory.newNodeFromCanonicalFile(pDir.toFile().getCanonicalFile());
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/src/x.txt"), new ByteArrayInputStream("x".getBytes("UTF-8")));
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/src/y.txt"), new ByteArrayInputStream("y".getBytes("UTF-8")));
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/dst/x.txt"), new ByteArrayInputStream("newer".getBytes("UTF-8")));
    // One minute ahead, so dst/x.txt is newer than src/x.txt.
    pDir.resolve("dst/x.txt").toFile().setLastModified(System.currentTimeMillis() + 60000);

    // In a merging move, each source file is either moved or, when the target is newer, skipped.
    SrcFeatureCopyMove.move(vRoot.findNodeByUri("/src"), vRoot.findNodeByUri("/dst"), SrcFeatureCopyMove.ITEB_MERGE_KEEPMOSTRECENT);
    assertEquals("newer", SrcFeatureStreams.getAsCharBuffer(vRoot.findNodeByUri("/dst/x.txt"), "UTF-8", 5).toString());
    assertEquals("y", SrcFeatureStreams.getAsCharBuffer(vRoot.findNodeByUri("/dst/y.txt"), "UTF-8", 1).toString());
    // The older x.txt was skipped: it stays in the source, the moved y.txt does not.
    assertEquals("x", SrcFeatureStreams.getAsCharBuffer(vRoot.findNodeByUri("/src/x.txt"), "UTF-8", 1).toString());
    assertFalse(pDir.resolve("src/y.txt").toFile().exists());
  }
}
