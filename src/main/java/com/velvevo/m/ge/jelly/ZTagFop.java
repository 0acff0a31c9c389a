/*
 * Jelly tag that renders XSL-FO into a PDF file with Apache FOP's Driver. The FO input is taken
 * from one of three places, checked in order: the inline src string, the srcFile path, or
 * otherwise the tag body streamed as SAX events into the driver. Each call builds a fresh driver
 * set to the PDF renderer, with an XLogger that routes FOP messages to HLogMgr. The output file is
 * closed and FOP's image cache reset on every exit path.
 */
package com.velvevo.m.ge.jelly;

import com.velvevo.m.co.jelly.ZTag;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.avalon.framework.logger.Logger;
import org.apache.commons.jelly.XMLOutput;
import org.apache.fop.apps.Driver;
import org.apache.fop.image.FopImageFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public class ZTagFop extends ZTag {
   
   static protected ArrayList fPoolDrivers = new ArrayList();

   protected String fPdfFile = null;

   protected String fSrc = null;

   protected String fSrcFile = null;

   /**
    * A new driver is built for every invocation, so no rendering state carries over between tags.
    */
   protected static Driver wGetDriver() {
      Driver uDriver = null;
      uDriver = new Driver();
      uDriver.setLogger(new XLogger());
      uDriver.setRenderer(Driver.RENDER_PDF);
      return uDriver;
   }

   protected static void wFreeDriver(Driver pDriver) {
      // Resets FOP's shared image cache after each render, so images loaded for one PDF are not
      // kept for the next.
      FopImageFactory.resetCache();
   }

   protected void xDoTag(XMLOutput pOutput) throws Exception {
      Driver uDriver = wGetDriver();
      OutputStream uOs = null;
      try {
         // Checked before anything is opened, so a missing pdfFile leaves no file behind.
         if (fPdfFile == null)
            throw HLogMgr.hNewException("L'url du pdf à créer n'est pas spécifiée.");
         // FileOutputStream creates or truncates the target at this point, before rendering
         // starts.
         uOs = new BufferedOutputStream(new FileOutputStream(fPdfFile));
         // When src and srcFile are both set, the inline src wins.
         if (fSrc != null) {
            // The inline FO gets the current publication file's system id, so relative references
            // inside it resolve against that file's location.
            IHSource uCurrentSrc = ((HContextGenerator) wGetDialogFromCtx().hGetContext()).hGetGenerateur()
               .wGetCurrentPubFile();
            uDriver.setOutputStream(uOs);
            InputSource uSrc = new InputSource(new StringReader(fSrc));
            uSrc.setSystemId(uCurrentSrc.hGetSystemId());
            uDriver.setInputSource(uSrc);
            uDriver.run();
         } else if (fSrcFile != null) {
            uDriver.setOutputStream(uOs);
            InputSource uSrc = new InputSource(new FileInputStream(fSrcFile));
            // The file's URL becomes the system id, so relative references in the FO resolve
            // against the FO file's folder.
            uSrc.setSystemId(new File(fSrcFile).toURL().toExternalForm());
            uDriver.setInputSource(uSrc);
            uDriver.run();
         } else {
            uDriver.setOutputStream(uOs);
            // The body emits only elements, so start and end document events are sent around it to
            // give the driver a complete document.
            ContentHandler uHandler = uDriver.getContentHandler();
            uHandler.startDocument();
            this.invokeBody(new XMLOutput(uHandler));
            uHandler.endDocument();
         }
      } finally {
         // Closed in the finally block even when rendering throws, before the image cache is
         // reset.
         if (uOs != null)
            uOs.close();
         wFreeDriver(uDriver);
      }
   }

   public String getPdfFile() {
      return fPdfFile;
   }

   public void setPdfFile(String pPdfFile) {
      fPdfFile = pPdfFile;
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

   /**
    * Adapts FOP's Avalon Logger to HLogMgr: debug and info go out as "Info", warn as "Warning",
    * error as "Error", fatalError as "FatalError". Only error and warn report themselves enabled,
    * so callers that test the flags before logging skip debug, info and fatal messages.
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

      /**
       * No child loggers are provided; callers receive null.
       */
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
         return false;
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
