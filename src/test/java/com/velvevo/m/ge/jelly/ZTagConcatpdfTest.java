/*
 * Makes two single-page A4 PDFs whose page is rotated by 90 degrees, then runs a Jelly script that
 * calls concatpdf twice under the same var 'c'. The first call only adds a.pdf; the second adds
 * b.pdf and, through generate, writes everything gathered under 'c' to out.pdf. The test reads
 * out.pdf back and checks that it has two pages, each still rotated, with the width of a turned A4
 * page.
 */
package com.velvevo.m.ge.jelly;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.XMLOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generators' jelly tag concatpdf (HTagLibraryGen): the PDFs added under one var, written as one.
 */
class ZTagConcatpdfTest {

  @TempDir
  Path fDir;

  /** A PDF of one A4 page, turned by a quarter. */
  Path xTurnedPdf(String pName) throws Exception {
    // The page is first written upright, then the rotation is set on the reread page and stamped
    // into a second file.
    Path vRaw = fDir.resolve("raw-" + pName);
    Document vDoc = new Document(PageSize.A4);
    PdfWriter.getInstance(vDoc, new FileOutputStream(vRaw.toFile()));
    vDoc.open();
    vDoc.add(new Paragraph(pName));
    vDoc.close();
    PdfReader vReader = new PdfReader(vRaw.toString());
    // ROTATE goes into page 1's dictionary; PdfStamper then writes the reader, change included, to
    // the final file.
    vReader.getPageN(1).put(PdfName.ROTATE, new PdfNumber(90));
    Path vPdf = fDir.resolve(pName);
    new PdfStamper(vReader, new FileOutputStream(vPdf.toFile())).close();
    return vPdf;
  }

  @Test
  void turnedPagesKeepTheirSize() throws Exception {
    Path vOut = fDir.resolve("out.pdf");
    Path vScript = fDir.resolve("gen.jelly");
    // The two tags share var 'c', so the second sees the PDF added by the first; only the second
    // carries generate.
    Files.writeString(vScript, "<j:jelly xmlns:j='jelly:core' xmlns:g='jelly:com.velvevo.m.ge.jelly.HTagLibraryGen'>"
        + "<g:concatpdf var='c' addPdf='" + xTurnedPdf("a.pdf") + "'/>"
        + "<g:concatpdf var='c' addPdf='" + xTurnedPdf("b.pdf") + "' generate='" + vOut + "'/></j:jelly>");
    new JellyContext().runScript(vScript.toFile(), XMLOutput.createXMLOutput(new StringWriter()));

    PdfReader vReader = new PdfReader(vOut.toString());
    assertEquals(2, vReader.getNumberOfPages());
    for (int i = 1; i <= 2; i++) {
      assertEquals(90, vReader.getPageRotation(i));
      // A4 is 595 by 842 points, so a page turned by 90 degrees measures 842 wide; 595 here would
      // mean the rotation was lost.
      assertEquals(842f, vReader.getPageSizeWithRotation(i).width());
    }
  }
}
