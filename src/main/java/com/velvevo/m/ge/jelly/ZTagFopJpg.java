/*
 * Turns XSL-FO into JPEG files through FOP. wGetDriver builds a Driver with an XLogger, and xDoTag
 * swaps its renderer for an AWTRenderer before choosing the input: an FO string (src) resolved
 * against the current publication file, or a path (srcFile). After run, each page is drawn to a
 * BufferedImage and written by ImageIO at quality 1.0 with 300 dpi density in its JFIF header.
 * wFreeDriver resets FOP's image cache in a finally block, so it runs on every exit.
 */
package com.velvevo.m.ge.jelly;

import com.velvevo.m.co.jelly.ZTag;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.avalon.framework.logger.Logger;
import org.apache.commons.jelly.XMLOutput;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.image.FopImageFactory;
import org.apache.fop.render.awt.AWTRenderer;
import org.xml.sax.InputSource;

/**
 * Renders XSL-FO to one JPEG per page in fPathOut, named prefix_page.jpg with pages counted from
 * 0, and writes the page count to the output.
 */
public class ZTagFopJpg extends ZTag {

   protected static ArrayList fPoolDrivers = new ArrayList();

   /**
    * File name prefix; the page number and ".jpg" are appended to it.
    */
   protected String fPrefixeImg = null;

   /**
    * Output folder, required; the path is joined with File.separator, so a trailing separator
    * gives a doubled one.
    */
   protected String fPathOut = null;

   /**
    * Inline FO text; takes precedence over fSrcFile when both are set.
    */
   protected String fSrc = null;

   protected String fSrcFile = null;

   /**
    * A new Driver is built on each call, with XLogger as its logger.
    */
   protected static Driver wGetDriver() {
      Driver uDriver = null;
      uDriver = new Driver();
      uDriver.setLogger(new XLogger());
      // Replaced below by an AWTRenderer, whose pages can be fetched as images.
      uDriver.setRenderer(Driver.RENDER_PDF);

      return uDriver;
   }

   /**
    * The driver is unused; only FOP's static image cache is cleared.
    */
   protected static void wFreeDriver(Driver pDriver) {
      FopImageFactory.resetCache();
   }

   protected void xDoTag(XMLOutput pOutput) throws Exception {
      Driver uDriver = wGetDriver();
      try {
         // Checked after the driver is built, but before anything is rendered or written.
         if (fPathOut == null)
            throw HLogMgr.hNewException("L'url Du répertoire de sortie des images n'est pas spécifiée");

         // The renderer is kept in a local variable so its pages can be read back after run.
         AWTRenderer renderer = new AWTRenderer(null);
         uDriver.setRenderer(renderer);

         // With neither src nor srcFile, no input source is set before run.
         if (fSrc != null) {
            IHSource uCurrentSrc = ((HContextGenerator) wGetDialogFromCtx().hGetContext()).hGetGenerateur()
               .wGetCurrentPubFile();
            InputSource uSrc = new InputSource(new StringReader(fSrc));
            uSrc.setSystemId(uCurrentSrc.hGetSystemId());
            uDriver.setInputSource(uSrc);
         } else if (fSrcFile != null) {
            // This InputSource constructor takes the string as a system id, so the parser resolves
            // it as a URI, which is also the base for relative references.
            uDriver.setInputSource(new InputSource(fSrcFile));
         }
          
         uDriver.run();

         // With zero pages no file is written, and "0" is still sent to the output.
         for (int page = 0; page < renderer.getNumberOfPages(); page++) {
            renderer.render(page);

            // getLastRenderedPage returns the image of the page just passed to render(page).
            BufferedImage image = renderer.getLastRenderedPage();

            try {
               // A null prefix yields names such as "null_0.jpg"; an existing file is overwritten.
               File outputFile = new File(fPathOut + File.separator + fPrefixeImg + "_" + page + ".jpg");
               // createNewFile only returns false when the file exists; the FileOutputStream below
               // then truncates it.
               outputFile.createNewFile();

               FileOutputStream uFos = new FileOutputStream(outputFile);
               try {
                  // The first registered JPEG writer is used.
                  ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();
                  JPEGImageWriteParam param = new JPEGImageWriteParam(null);

                  // Image à haute qualité
                  param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                  param.setCompressionQuality((float) 1.0);
                  // Le niveau de qualité sera maximum (1.0F)
                  // si la précédente instruction n'avait pas été appelée, le niveau par défaut serait de 0.75F

                  IIOMetadata meta = encoder.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
                  // The native JPEG metadata tree holds the app0JFIF node whose density fields are
                  // set below.
                  org.w3c.dom.Element tree = (org.w3c.dom.Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
                  org.w3c.dom.Element jfif = (org.w3c.dom.Element) tree.getElementsByTagName("app0JFIF").item(0);
                  // A resUnits value of 1 marks Xdensity and Ydensity as dots per inch.
                  jfif.setAttribute("resUnits", "1");
                  // L'unité de densité utilisée soit des points par pouces

                  int dotsPerInch = 300;
                  // 300 dpi is stored as JPEG density metadata only; pixel size comes from the
                  // rendered page.
                  jfif.setAttribute("Xdensity", Integer.toString(dotsPerInch));
                  jfif.setAttribute("Ydensity", Integer.toString(dotsPerInch));
                  // Edits to the DOM tree only reach the metadata once they are written back here.
                  meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
                  ImageOutputStream uIos = ImageIO.createImageOutputStream(uFos);
                  try {
                     encoder.setOutput(uIos);
                     // No thumbnails and no stream metadata are passed; param carries the explicit
                     // quality.
                     encoder.write(null, new IIOImage(image, null, meta), param);
                     uIos.flush();
                  } finally {
                     if (uIos != null)
                        uIos.close();
                     // Close order is image stream, then writer, then the file stream in the outer
                     // finally, so each is released even when encoding fails.
                     encoder.dispose();
                  }
               } finally {
                  uFos.close();
               }
            } catch (IOException e) {
               throw e;
            }

         }
         // The number of pages is emitted as text so the template can find the generated images.
         pOutput.write(new Integer(renderer.getNumberOfPages()).toString());

      } catch (IOException e) {
         // Only IOException and FOPException get a printed stack trace; both are rethrown
         // unchanged, and other exceptions pass through without printing.
         e.printStackTrace();
         throw e;
      } catch (FOPException e) {
         e.printStackTrace();
         throw e;
      } finally {
         // Runs on success and on failure, after all files are closed.
         wFreeDriver(uDriver);
      }
   }

   public String getPathOut() {
      return fPathOut;
   }

   public void setPathOut(String pPath) {
      fPathOut = pPath;
   }

   public String getSrc() {
      return fSrc;
   }

   public void setSrcFile(String pSrcFile) {
      fSrcFile = pSrcFile;
   }

   public String getSrcFile() {
      return fSrcFile;
   }

   public void setSrc(String pSrc) {
      fSrc = pSrc;
   }

   public String getPrefixeImg() {
      return fPrefixeImg;
   }

   public void setPrefixeImg(String pPre) {
      fPrefixeImg = pPre;
   }

   /**
    * Passes FOP's Avalon log calls to HLogMgr with a level name; debug messages are published as
    * "Info". Debug and info report disabled, and getChildLogger returns null.
    */
   public static class XLogger implements Logger {

      public XLogger() {
      }

      public void debug(String pMsg) {
         HLogMgr.hPublishTrace(pMsg, "Info");
      }

      public void debug(String pMsg, Throwable pE) {
         HLogMgr.hPublishException(pE, pMsg, "Info");
      }

      public void error(String pMsg) {
         HLogMgr.hPublishTrace(pMsg, "Error");
      }

      public void error(String pMsg, Throwable pE) {
         HLogMgr.hPublishException(pE, pMsg, "Error");
      }

      public void fatalError(String pMsg) {
         HLogMgr.hPublishTrace(pMsg, "FatalError");
      }

      public void fatalError(String pMsg, Throwable pE) {
         HLogMgr.hPublishException(pE, pMsg, "FatalError");
      }

      public org.apache.avalon.framework.logger.Logger getChildLogger(String id) {
         return null;
      }

      public void info(String pMsg) {
         HLogMgr.hPublishTrace(pMsg, "Info");
      }

      public void info(String pMsg, Throwable pE) {
         HLogMgr.hPublishException(pE, pMsg, "Info");
      }

      public boolean isDebugEnabled() {
         return false;
      }

      public boolean isErrorEnabled() {
         return true;
      }

      public boolean isFatalErrorEnabled() {
         return true;
      }

      public boolean isInfoEnabled() {
         return false;
      }

      public boolean isWarnEnabled() {
         return true;
      }

      public void warn(String pMsg) {
         HLogMgr.hPublishTrace(pMsg, "Warning");
      }

      public void warn(String pMsg, Throwable pE) {
         HLogMgr.hPublishException(pE, pMsg, "Warning");
      }
   }
}
