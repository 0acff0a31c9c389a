package com.velvevo.m.co.jelly;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Watermark;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.jelly.XMLOutput;

/**
 * Stamps an image watermark on each page of a PDF and writes the result back to the same path.
 */
public class ZTagWatermark extends ZTag {

	protected String fPdf = null;
	protected String fImage = null;
	protected String fFrequence = null;

	public ZTagWatermark() {
		super();
	}

	@Override
	protected void xDoTag(XMLOutput output) throws Exception {
	  if(fPdf!=null&&fImage!=null){
	    // The frequency must parse as an integer, so null or text throws. Zero or negative values
	    // keep 1.
	    int frequence=1;
	    try{ 
	      Integer freq;
	      freq = new Integer(fFrequence); 
	      if(freq.intValue()>0)frequence=freq;
	    }
	    catch (Exception e){
	      throw HLogMgr.hNewException("Le paramètre 'frequence' du watermark est incorrect");
	    }
	    File fichierBase = null;
	    // Writing to the PDF's path truncates it, so the pages are read from this copy instead.
	    File f = File.createTempFile("tmp",".pdf");
	    OutputStream pdfOut = null;
	    try{
	      // Copie du pdf d'origine dans un fichier temporaire, qui sert de source à la réécriture
	      InputStream is = new FileInputStream(new File(fPdf));
	      OutputStream os = new FileOutputStream(f);
	      byte[] buf = new byte[8192];
	      int len = 0;
	      while((len = is.read(buf)) != -1){
	        os.write(buf, 0, len);
	      }
	      os.close();
	      is.close();

          PdfReader pdfReader = new PdfReader(f.toString());
          // Every output page takes the size of page 1.
          Rectangle rect = pdfReader.getPageSize(1);
          Document document = new com.lowagie.text.Document(rect);
          pdfOut = new FileOutputStream(new File(fPdf));
          PdfWriter writer = PdfWriter.getInstance(document, pdfOut);
	      document.open();
	      PdfContentByte cb = writer.getDirectContent();
	      Image img2 = Image.getInstance(fImage); 
	      // A watermark scaled to 0.01 pt goes on the pages not chosen, so they get an almost
	      // invisible mark.
	      img2.scaleAbsolute(0.01f,0.01f);
	      Watermark periodic = new Watermark(Image.getInstance(fImage),0,0);
	      Watermark img = new Watermark(Image.getInstance(img2),0,0);
	      for(int i=1; i<=pdfReader.getNumberOfPages(); i++){
	        // Page 1 never gets the full image. For example, with frequency 3 and 7 pages, pages 3
	        // and 6 get the full image and the others get the tiny one.
	        // iText draws a watermark on the pages that begin after it is added: it is chosen before
	        // the page is begun.
	        if(i!=1&&(i%frequence)==0){
  	          document.add(periodic);
	        }
	        else {
  	          document.add(img);
	        }
	        document.newPage();
	        PdfImportedPage page = writer.getImportedPage(pdfReader, i);
	        cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);

	      }
	      document.close();
	      System.out.println("Ajout du watermark effectué.");
	    }
	    catch (Exception e) {
	      // Any failure becomes this generic exception; once the PDF has been opened for writing, it is
	      // first restored from the temp copy, which is then deleted (it is kept if the restore fails).
	      if (pdfOut != null) {
	        try {
	          pdfOut.close();
	          copyFile(f, new File(fPdf));
	        }
	        catch (Exception e2) {
	          f = null;
	        }
	      }
	      throw HLogMgr.hNewException("Ajout du watermark impossible");
	    }
	    finally {
	      if (f!=null) f.delete();
	    }
    }
	else throw HLogMgr.hNewException("Ajout du watermark impossible: fichiers sources invalides");
  }

	private static void copyFile(File src, File dst) throws Exception {
	  InputStream is = new FileInputStream(src);
	  try {
	    OutputStream os = new FileOutputStream(dst);
	    try {
	      byte[] buf = new byte[8192];
	      int len;
	      while((len = is.read(buf)) != -1){
	        os.write(buf, 0, len);
	      }
	    }
	    finally {
	      os.close();
	    }
	  }
	  finally {
	    is.close();
	  }
	}

	public String getFrequence() {
    return fFrequence;
  }

	public String getImage() {
    return fImage;
  }

	public String getPdf() {
    return fPdf;
  }

	public void setFrequence(String frequence) {
    fFrequence = frequence;
  }

	public void setImage(String image) {
    fImage = image;
  }

	public void setPdf(String pdf) {
    fPdf = pdf;
  }
}
