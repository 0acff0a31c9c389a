package com.velvevo.s.co.transform.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ImgSrcFromStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The swf2dims transformer sizes a SWF animation by its rules; the source may forbid the rotation. */
class HTransformerFlashDimsTest {

  /** 550 x 400 px: rotated, it fills the bounds better. */
  static byte[] xSwf() throws Exception {
    StringBuilder vBits = new StringBuilder(HTransformerFlashPropsTest.xBits(15, 5));
    for (int vValue : new int[] {0, 11000, 0, 8000}) vBits.append(HTransformerFlashPropsTest.xBits(vValue, 15));
    while (vBits.length() % 8 != 0) vBits.append('0');
    ByteArrayOutputStream vSwf = new ByteArrayOutputStream();
    vSwf.write(new byte[] {'F', 'W', 'S', 10, 40, 0, 0, 0});
    for (int i = 0; i < vBits.length(); i += 8) vSwf.write(Integer.parseInt(vBits.substring(i, i + 8), 2));
    vSwf.write(new byte[] {0, 24, 3, 0});
    return vSwf.toByteArray();
  }

  static String xDims(Object pSrc) throws Exception {
    HTransformParams vParams = HTransformParams.hNewParamsTransformOfType("swf2dims");
    vParams.hPut("sizeRules", "Dim(Bounds(maxW'400' maxH'600' Rotate()))");
    vParams.hPut("outRules", "Str(pattern'$wx$h !rot(r,n)')");
    StringWriter vOut = new StringWriter();
    new HTransformerFlashDims().hTransform(pSrc, vOut, vParams);
    return vOut.toString();
  }

  @Test
  void rotationForbiddenBySourceIsKept(@TempDir Path pDir) throws Exception {
    assertEquals("400x550 r", xDims(new ByteArrayInputStream(xSwf())));
    // An image folder holds the image under its own name and its properties file.
    Path vFolder = Files.createDirectory(pDir.resolve("anim"));
    Files.write(vFolder.resolve("anim"), xSwf());
    Files.write(vFolder.resolve("props.xml"), "<props><p cd=\"rotateForbidden\">true</p></props>".getBytes(StandardCharsets.UTF_8));
    assertEquals("400x291 n", xDims(vFolder.toFile()));
    // A source built with the flag.
    assertEquals("400x291 n", xDims(new ImgSrcFromStream(null, new ByteArrayInputStream(xSwf()), -1, -1, -1, true)));
  }
}
