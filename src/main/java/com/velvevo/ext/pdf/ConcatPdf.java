/*
 * Concatenates PDF files into one destination file, inserting a blank page where needed so that a
 * source starts on an odd or even page. Callers add sources in order with addPdf and set the
 * destination with setPathDst before calling generate, which needs at least one source. The first
 * source sets the initial page size and must be readable. Each later source is placed by counting
 * the pages written so far. A later source that cannot be read is logged as a warning and skipped.
 */
package com.velvevo.ext.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ConcatPdf {
  /**
   * Placement modes: ONPAGE_FIRST never pads, while the other two decide padding from the parity
   * of the page count written so far.
   */
  public static int ONPAGE_FIRST = 0;
  public static int ONPAGE_IMPAIR = 1;
  public static int ONPAGE_PAIR = 2;
  protected String fPathDst = null;
  protected List fListSrc = new ArrayList();

  /**
   * @param pOnPage
   *          ONPAGE_FIRST, ONPAGE_IMPAIR ou ONPAGE_PAIR
   */
  public void addPdf(String pPath, int pOnPage) {
    fListSrc.add(new Pdf(pPath, pOnPage));
  }

  public void setPathDst(String pPathDst) {
    fPathDst = pPathDst;
  }

  public void generate() throws Exception {
    int nbPages = 0;
    // get(0) throws if no source was added, and a read error on this first file is not caught.
    PdfReader lReader1 = new PdfReader(((Pdf)fListSrc.get(0)).fPath);
    // step 1: creation of a document-object
    Document lDocument = new Document();
    // step 2: we create a writer that listens to the document
    lDocument.setPageSize(lReader1.getPageSizeWithRotation(1));
    // The output file is created here; a null destination path makes the stream constructor throw.
    PdfWriter lWriter = PdfWriter.getInstance(lDocument, new FileOutputStream(fPathDst));
    // step 3: we open the document
    lDocument.open();
    // step 4: we add content
    PdfContentByte lCb = lWriter.getDirectContent();
    int lNbPagesDoc1 = lReader1.getNumberOfPages();
    for (int n = 1; n < lNbPagesDoc1 + 1;) {
      lDocument.setPageSize(lReader1.getPageSizeWithRotation(n));
      lDocument.newPage();
      PdfImportedPage lPage = lWriter.getImportedPage(lReader1, n);
      int lRotationFactor = lReader1.getPageRotation(n);
      // Pages rotated by 90 or 270 are drawn with a rotation matrix shifted up by the page height,
      // so the content stays inside the rotated page box.
      if (lRotationFactor == 90 || lRotationFactor == 270)
        lCb.addTemplate(lPage, 0, -1f, 1f, 0, 0, lReader1.getPageSizeWithRotation(n).height());
      else
        lCb.addTemplate(lPage, 1f, 0, 0, 1f, 0, 0);
      ++n;
    }
    nbPages += lNbPagesDoc1;
    PdfReader lReader;
    int lNbPages;
    Pdf lPdf;
    for (int i = 1; i < fListSrc.size(); i++) {
      lPdf = (Pdf)fListSrc.get(i);
      if (lPdf.fOnPage != ConcatPdf.ONPAGE_FIRST) {
        // Example: with 3 pages written, ONPAGE_IMPAIR adds a blank page so the file starts on
        // page 5; with 4 written, ONPAGE_PAIR pads so it starts on page 6.
        if (nbPages % 2 != 0 && lPdf.fOnPage == ConcatPdf.ONPAGE_IMPAIR || (nbPages % 2 == 0 && lPdf.fOnPage == ConcatPdf.ONPAGE_PAIR)) {
          lDocument.newPage();
          // The space gives the new page content, because the document does not emit an empty
          // page.
          lDocument.add(new Paragraph(" "));
          nbPages++;
        }
      }
      lReader = null;
      try {
        lReader = new PdfReader(lPdf.fPath);
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Le fichier '" + lPdf.fPath + "' n'a pu être lu.", "Warning");
      }
      // Any padding page added above stays in the output even when this source is skipped.
      if (lReader == null) continue;
      lNbPages = lReader.getNumberOfPages();
      for (int p = 1; p < lNbPages + 1;) {
        lDocument.setPageSize(lReader.getPageSizeWithRotation(p));
        lDocument.newPage();
        PdfImportedPage lPage = lWriter.getImportedPage(lReader, p);
        int lRotationFactor = lReader.getPageRotation(p);
        if (lRotationFactor == 90 || lRotationFactor == 270)
          lCb.addTemplate(lPage, 0, -1f, 1f, 0, 0, lReader.getPageSizeWithRotation(p).height());
        else
          lCb.addTemplate(lPage, 1f, 0, 0, 1f, 0, 0);
        ++p;
      }
      nbPages += lNbPages;
    }
    // step 5: we close the document
    lDocument.close();
  }

  public class Pdf {
    protected String fPath = null;
    protected int fOnPage = ConcatPdf.ONPAGE_FIRST;

    public Pdf(String pPath, int pOnPage) {
      fPath = pPath;
      fOnPage = pOnPage;
    }
  }
}
