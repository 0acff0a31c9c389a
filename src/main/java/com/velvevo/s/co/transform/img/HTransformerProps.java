/*
 * Reads an image from a File or InputStream and writes its properties as UTF-8 XML to an
 * OutputStream, File or Writer. It writes a quality value taken from the image's physical width
 * DPI, the MIME type, the width and the height. Sizes are in pixels unless the unit parameter is
 * "cm". In that case they are converted with the dpi parameter, 72 by default, or with the image's
 * own DPI in the JPEG branch. ImageInfo does the parsing and HXmlWriterIO the writing. The source
 * stream and the writer are both closed before returning, even when the stream came from the
 * caller.
 */
package com.velvevo.s.co.transform.img;

import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class HTransformerProps extends HTransformer {

   /**
    * Unit for width and height; only "cm" changes the output, and any other value leaves pixels.
    */
   public static final String PARAM_UNIT = "unit";
   /**
    * DPI used for the cm conversion. A value that is not an integer is ignored and 72 stays.
    */
   public static final String PARAM_DPI  = "dpi";

   /*
    * @see com.velvevo.s.co.transform.IHTransformer#hTransform(java.lang.Object,
    * java.lang.Object,
    * com.velvevo.s.co.transform.HTransformParams)
    */
   public void hTransform(Object aSrc, Object aRes, HTransformParams aParams) throws Exception {
      // A source that is not an InputStream is cast to File, so any other type throws
      // ClassCastException.
      InputStream is;
      if (aSrc instanceof InputStream)
         is = (InputStream) aSrc;
      else
         is = new BufferedInputStream(new FileInputStream((File) aSrc));
      Writer w = null;
      // Streams and files are wrapped in UTF-8 writers, matching the encoding declared in the XML
      // header.
      if (aRes instanceof OutputStream) {
         w = new OutputStreamWriter((OutputStream) aRes, "UTF-8");
      } else if (aRes instanceof File) {
         w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) aRes)), "UTF-8");
      } else if (aRes instanceof Writer) {
         w = (Writer) aRes;
      }
      HXmlWriterIO xml = new HXmlWriterIO(w);
      try {
         String unit = "px";
         if (aParams.hGetValueParam(PARAM_UNIT) != null) {
            unit = aParams.hGetValueParam(PARAM_UNIT);
         }
         int dpiCm = 2 * 36; // 72 si en px
         String dpiCmStr = aParams.hGetValueParam(PARAM_DPI);
         if (dpiCmStr != null) {
            try {
               // A parse failure is swallowed and the previous DPI is kept.
               dpiCm = Integer.parseInt(dpiCmStr);
            } catch (Exception ex) {
            }
         }
         // Traitement
         ImageInfo ii = new ImageInfo();
         ii.setInput(is);
         ii.setDetermineImageNumber(true);
         ii.setCollectComments(true);
         // check() must succeed before the getters are read. For an unrecognised format a message
         // goes to stderr and the method returns without writing XML, though the finally block
         // still closes both ends.
         if (!ii.check()) {
            System.err.println("Ce format d'image n'est pas supporté");
            return;
         }
         String mimetype = ii.getMimeType();
         // Written unchanged as the "qualite" value, whatever the unit.
         Integer dpi = new Integer(ii.getPhysicalWidthDpi());
         // The image's own DPI replaces the parameter or default only in this branch, and only
         // when it is positive.
         if ((mimetype == "image/jpeg" || mimetype == "image/pjpeg") && dpi.floatValue() > 0) {
            dpiCm = dpi;
         }
         xml.hWriteHeaderXml("utf-8");
         xml.hWriteOpenTag("props");
         xml.hWriteStartTag("p");
         xml.hWriteAttribut("cd", "qualite");
         xml.hWriteEndOpenTag();
         xml.hWriteText(dpi.toString());
         xml.hWriteCloseTag("p");
         xml.hWriteStartTag("p");
         xml.hWriteAttribut("cd", "mimeType");
         xml.hWriteEndOpenTag();
         xml.hWriteText(mimetype);
         xml.hWriteCloseTag("p");

         xml.hWriteStartTag("p");
         xml.hWriteAttribut("cd", "width");
         xml.hWriteEndOpenTag();
         float wd = ii.getWidth();
         if (unit != null && unit.equals("cm")) {
            // pixels × 2.54 / dpi: for example, 720 px at 72 dpi gives 25.4 cm. A DPI of zero or
            // less skips the conversion and leaves pixels.
            if (dpiCm > 0) wd = (float) (wd * 2.54 / dpiCm);
         }
         Float width = new Float(wd);
         // A width of zero or less is written as -1.
         if (width <= 0) xml.hWriteText("-1");
         else
            xml.hWriteText(width.toString());
         xml.hWriteCloseTag("p");

         xml.hWriteStartTag("p");
         xml.hWriteAttribut("cd", "height");
         xml.hWriteEndOpenTag();
         wd = ii.getHeight();
         if (unit != null && unit.equals("cm")) {
            if (dpiCm > 0) wd = (float) (wd * 2.54 / dpiCm);
         }
         Float height = new Float(wd);
         if (height <= 0) xml.hWriteText("-1");
         else
            xml.hWriteText(height.toString());
         xml.hWriteCloseTag("p");

         xml.hWriteCloseTag("props");
      } catch (Exception ex) {
         // Adds context to the failure and rethrows it; the finally block still runs.
         throw (Exception) HLogMgr.hAddMessage(ex, "Echec à l'extraction des propriétés d'une image.");
      } finally {
         // Each close has its own try block, so a failure closing the input still lets the XML
         // writer close. Errors here are only logged.
         try {
            is.close();
         } catch (Exception ex) {
            HLogMgr.hPublishException(ex);
         }
         try {
            xml.hClose();
         } catch (Exception ex) {
            HLogMgr.hPublishException(ex);
         }
      }
   }

   /**
    * Class objects are looked up on first use and then reused by hIsSrcAllowed and hIsResAllowed.
    */
   static Class fileClass;
   static Class inputStreamClass;
   static Class outputStreamClass;
   static Class writerClass;

   /*
    * @see
    * com.velvevo.s.co.transform.IHTransformer#hIsSrcAllowed(java.lang.Class<?>,
    * com.velvevo.s.co.transform.HTransformParams)
    */
   public boolean hIsSrcAllowed(Class aClassSrc, HTransformParams aParams) {
      // Accepts File, InputStream and their subclasses, matching the branches in hTransform.
      return (fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).isAssignableFrom(aClassSrc)
            || (inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass).isAssignableFrom(aClassSrc);
   }

   /*
    * @see
    * com.velvevo.s.co.transform.IHTransformer#hIsResAllowed(java.lang.Class<?>,
    * com.velvevo.s.co.transform.HTransformParams)
    */
   public boolean hIsResAllowed(Class aClassRes, HTransformParams aParams) {
      // Accepts File, OutputStream, Writer and their subclasses, matching the writer branches in
      // hTransform.
      return (fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).isAssignableFrom(aClassRes)
            || (outputStreamClass == null ? (outputStreamClass = classForName("java.io.OutputStream")) : outputStreamClass).isAssignableFrom(aClassRes)
            || (writerClass == null ? (writerClass = classForName("java.io.Writer")) : writerClass).isAssignableFrom(aClassRes);
   }

   /*
    * @see com.velvevo.s.co.transform.IHTransformer#hGetMimeType(com.velvevo.s.co.transform.HTransformParams)
    */
   public String hGetMimeType(HTransformParams aParams) throws Exception {
      return "text/xml";
   }

   /*
    * @see com.velvevo.s.co.transform.IHTransformer#hGetFileExtension(com.velvevo.s.co.transform.HTransformParams)
    */
   public String hGetFileExtension(HTransformParams aParams) throws Exception {
      return ".xml";
   }

   /**
    * Turns a missing class into NoClassDefFoundError and keeps the cause. Only core java.io names
    * are passed here.
    */
   static Class classForName(String aClassName) {
      try {
         return Class.forName(aClassName);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
