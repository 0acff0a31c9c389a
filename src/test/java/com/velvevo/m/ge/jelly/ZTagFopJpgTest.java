/*
 * Writes an XSL-FO document with a 5cm by 4cm page master and two blocks, the second forced onto a
 * new page, so rendering gives exactly two pages. A Jelly script calls fopJpg with the FO file as
 * a URI, the image folder and the prefix "page". The test then expects page_0.jpg and page_1.jpg,
 * numbered from zero, and the text written to the Jelly output must end with the page count. The
 * JFIF header of each image, read through the ImageIO metadata tree, must state 300 dots per inch.
 */
package com.velvevo.m.ge.jelly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.XMLOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The generators' jelly tag fopJpg (HTagLibraryGen): an XSL-FO file rendered to one JPEG per page,
 * at 300 dpi, and the page count written to the output.
 */
class ZTagFopJpgTest {

  @TempDir
  Path fDir;

  @Test
  void rendersEachPageToAJpegAndWritesThePageCount() throws Exception {
    Path vFo = fDir.resolve("doc.fo");
    // break-before='page' pushes "Deux" onto a second page; without it both blocks fit on one page
    // and the count would be 1.
    Files.writeString(vFo, "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
        + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='5cm' page-height='4cm'>"
        + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
        + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
        + "<fo:block>Une</fo:block><fo:block break-before='page'>Deux</fo:block>"
        + "</fo:flow></fo:page-sequence></fo:root>");
    // The image folder is created before the script runs.
    Path vOut = Files.createDirectory(fDir.resolve("img"));
    Path vScript = fDir.resolve("gen.jelly");
    // srcFile is given as a file URI, while pathOut is a plain path.
    Files.writeString(vScript, "<j:jelly xmlns:j='jelly:core' xmlns:g='jelly:com.velvevo.m.ge.jelly.HTagLibraryGen'>"
        + "<g:fopJpg srcFile='" + vFo.toUri() + "' pathOut='" + vOut + "' prefixeImg='page'/></j:jelly>");

    StringWriter vText = new StringWriter();
    XMLOutput vOutput = XMLOutput.createXMLOutput(vText);
    new JellyContext().runScript(vScript.toFile(), vOutput);
    // Flushing first makes sure everything the tag wrote has reached the StringWriter before it is
    // read.
    vOutput.flush();

    // Only the end of the text is checked, so the count must be the last thing written.
    assertTrue(vText.toString().endsWith("2"), vText.toString());
    for (int i = 0; i < 2; i++) {
      File vJpg = vOut.resolve("page_" + i + ".jpg").toFile();
      assertTrue(vJpg.length() > 0, vJpg.toString());
      try (ImageInputStream vIn = ImageIO.createImageInputStream(vJpg)) {
        ImageReader vReader = ImageIO.getImageReaders(vIn).next();
        vReader.setInput(vIn);
        // This is the standard JPEG metadata format of ImageIO; its app0JFIF node holds the
        // resolution fields.
        Element vJfif = (Element) ((Element) vReader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0"))
            .getElementsByTagName("app0JFIF").item(0);
        // In JFIF, resUnits 1 means dots per inch, so Xdensity 300 reads as 300 dpi.
        assertEquals("1", vJfif.getAttribute("resUnits"));
        assertEquals("300", vJfif.getAttribute("Xdensity"));
      }
    }
  }
}
