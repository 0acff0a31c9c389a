/*
 * Runs the watermark and file tags of HTagLibraryCore through small Jelly scripts, on PDFs made
 * with the PDF library and images made with ImageIO in a temporary folder. The watermark tests
 * check the page content after stamping. For a bad frequency or a bad image, they check that the
 * PDF file keeps its exact bytes.
 */
package com.velvevo.m.co.jelly;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.XMLOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jelly tag watermark (HTagLibraryCore) stamps an image on every Nth page of a PDF, in place.
 */
class ZTagWatermarkTest {

  /**
   * A fresh folder is made for each test, so both watermark tests can reuse the name doc.pdf.
   */
  @TempDir
  Path fDir;

  /**
   * The paths go into single-quoted attributes, so they must hold no apostrophe.
   */
  void run(Path pPdf, Path pImage, String pFrequence) throws Exception {
    runTag("<c:watermark pdf='" + pPdf + "' image='" + pImage + "' frequence='" + pFrequence + "'/>");
  }

  void runTag(String pTag) throws Exception {
    Path vScript = fDir.resolve("wm.jelly");
    // Each call overwrites wm.jelly. The prefix c is bound to the tag library by its class name,
    // and the script's output goes to a StringWriter that nothing reads.
    Files.writeString(vScript, "<j:jelly xmlns:j='jelly:core' xmlns:c='jelly:com.velvevo.m.co.jelly.HTagLibraryCore'>"
        + pTag + "</j:jelly>");
    XMLOutput vOutput = XMLOutput.createXMLOutput(new StringWriter());
    new JellyContext().runScript(vScript.toFile(), vOutput);
  }

  @Test
  void stampsTheImageOnEveryNthPageOnly() throws Exception {
    Path vPdf = fDir.resolve("doc.pdf");
    Document vDoc = new Document(PageSize.A5);
    PdfWriter.getInstance(vDoc, new FileOutputStream(vPdf.toFile()));
    vDoc.open();
    for (int i = 1; i <= 5; i++) {
      // newPage is called only from the second page on, so the loop makes exactly 5 pages.
      if (i > 1) vDoc.newPage();
      vDoc.add(new Paragraph("Page " + i));
    }
    vDoc.close();
    Path vImage = fDir.resolve("tampon.png");
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", vImage.toFile());

    // Frequence 2 picks pages 2 and 4 of the 5, which are the pages where i % 2 == 0 in the check
    // below.
    run(vPdf, vImage, "2");

    PdfReader vReader = new PdfReader(vPdf.toString());
    assertEquals(5, vReader.getNumberOfPages());
    for (int i = 1; i <= 5; i++) {
      // The image drawn at its size (40 x 30) on pages 2 and 4, elsewhere shrunk to nothing.
      String vContent = new String(vReader.getPageContent(i), "ISO-8859-1");
      assertEquals(i % 2 == 0, vContent.contains("40 0 0 30 0 0 cm"), i + ": " + vContent);
    }
    // A frequency that is no number is refused, and the PDF stays as it was.
    byte[] vBefore = Files.readAllBytes(vPdf);
    assertThrows(Exception.class, () -> run(vPdf, vImage, "deux"));
    assertArrayEquals(vBefore, Files.readAllBytes(vPdf));
  }

  @Test
  void anImageThatFailsLeavesThePdfAsItWas() throws Exception {
    Path vPdf = fDir.resolve("doc.pdf");
    Document vDoc = new Document(PageSize.A5);
    PdfWriter.getInstance(vDoc, new FileOutputStream(vPdf.toFile()));
    vDoc.open();
    vDoc.add(new Paragraph("Page 1"));
    vDoc.close();
    Path vImage = fDir.resolve("tampon.png");
    // The file has a PNG name but holds text, so reading the image fails.
    Files.writeString(vImage, "pas une image");
    byte[] vBefore = Files.readAllBytes(vPdf);
    assertThrows(Exception.class, () -> run(vPdf, vImage, "1"));
    assertArrayEquals(vBefore, Files.readAllBytes(vPdf));
  }

  /** The tag file writes its whole body as XML to the file dst, up to its last text. */
  @Test
  void theFileTagWritesItsBody() throws Exception {
    Path vFile = fDir.resolve("out/page.xml");
    runTag("<c:file dst='" + vFile + "'><page n='1'>Texte</page>fin</c:file>");
    assertTrue(Files.readString(vFile).contains("<page n=\"1\">Texte</page>fin"), Files.readString(vFile));
  }
}
