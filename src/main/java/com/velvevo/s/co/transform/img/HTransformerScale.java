/*
 * Resizes an image file into another file through the scIImgHilight XPCOM component, using a scale
 * factor that minimum and maximum widths can override. ImageInfo first reads the source width. The
 * scale is then reset so the new width stays within the bounds, and it is passed to the component
 * as a whole percentage. Only File sources and results are accepted. The reported MIME type and
 * extension follow the "type" parameter, with JPEG as the default.
 */
package com.velvevo.s.co.transform.img;

import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.xpcom.XpcomContext;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.mozilla.xpcom.scIImgHilight;

/**
 * Redimensionne une image via le composant XPCOM scIImgHilight.
 */
public class HTransformerScale extends HTransformer {

   public static final String PARAM_ECH     = "scale";  // le facteur d'échelle
                                                         // à utiliser
   public static final String PARAM_MINL    = "minWidth"; // largeur minimum
   public static final String PARAM_MAXL    = "maxWidth"; // largeur maximum,
                                                           // la plus restrictive
                                                           // l'emporte
   public static final String PARAM_ENCOD   = "type";   // le type de l'image:
                                                         // JPEG, PNG ou GIF,
                                                         // JPEG par défaut si
                                                         // non précisé

   public HTransformerScale() {
      super();
   }


   public void hTransform(Object aSrc, Object aRes, HTransformParams aParams) throws Exception {
      File fileSrc;
      // A directory source stands for the file of the same name inside it: directory "a.png" means
      // "a.png/a.png".
      if (((File) aSrc).isDirectory())
         fileSrc = new File((File) aSrc, ((File) aSrc).getName());
      else
         fileSrc = (File) aSrc;
      File fileRes = (File) aRes;
      try {
         String scaleS = aParams.hGetValueParam(PARAM_ECH);
         String minX = aParams.hGetValueParam(PARAM_MINL);
         String maxX = aParams.hGetValueParam(PARAM_MAXL);
         String encod = aParams.hGetValueParam(PARAM_ENCOD);
         if (encod == null || encod.length() == 0)
            encod = "JPEG";

         // Scale defaults to 1, and width bounds default to 0, meaning no bound. Unparsable text
         // throws with the offending value in the message.
         float scale = 1;
         if (scaleS != null && scaleS.length() > 0) {
            try {
               scale = Float.parseFloat(scaleS);
            } catch (Exception ex) {
               throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la lecture de l'échelle '" + scaleS + "' (de type float).");
            }
         }

         float minXV = 0;
         if (minX != null && minX.length() > 0) {
            try {
               minXV = Float.parseFloat(minX);
            } catch (Exception ex) {
               throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la lecture de la largeur minimum '" + minX + "' (de type float) de la ressource.");
            }
         }

         float maxXV = 0;
         if (maxX != null && maxX.length() > 0) {
            try {
               maxXV = Float.parseFloat(maxX);
            } catch (Exception ex) {
               throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la lecture de la largeur Maximum '" + maxX + "' (de type float) de la ressource.");
            }
         }

         // Traitement
         ImageInfo ii = new ImageInfo();
         // The stream is closed in finally even if reading the header fails.
         InputStream is = new FileInputStream(fileSrc);
         int widthSrcI = 0;
         try {
            ii.setCollectComments(false);
            ii.setInput(is);
            ii.check();
            widthSrcI = ii.getWidth();
         } finally {
            is.close();
         }

         // Both bounds test this width, computed before any adjustment. For width 800 and scale
         // 0.5 it is 400. A minWidth of 500 resets the scale to 0.625; a maxWidth of 300 as well
         // then resets it to 0.375, so the maximum wins.
         int newWidth = (int) (widthSrcI * scale);
         if (minXV > 0 && newWidth < minXV) {
            scale = minXV / widthSrcI;
         }
         if (maxXV > 0 && newWidth > maxXV) {
            scale = maxXV / widthSrcI;
         }
         // A scale of zero or less skips the component call, so no result file is written.
         if (scale > 0) {
            Object obj = XpcomContext.getComponentManager().createInstanceByContractID("@scenari.org/image/hilight;1", null,
                  "{4a5eff4a-5852-445a-8a15-3fc0c5c99d65}");
            scIImgHilight scImg = (scIImgHilight) obj;
            // The stretch is a percentage: a scale of 0.625 gives Math.round(62.5) = 63.
            scImg.setStretch((int) Math.round(scale * 100));
            scImg.process("file:/" + fileSrc.toURL().toExternalForm().substring(5), "file:/" + fileRes.toURL().toExternalForm().substring(5), 0, 0, 0, 0);
         }
      } catch (Exception ex) {
         // Every failure, including the parse errors above, gets this extra message before being
         // rethrown.
         throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la transformation d'une ressource.");
      }
   }

   static Class fileClass;

   /**
    * Only File and its subclasses, since hTransform casts the source to File.
    */
   public boolean hIsSrcAllowed(Class aClassSrc, HTransformParams aParams) {
      return (fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).isAssignableFrom(aClassSrc);
   }

   /**
    * Only File and its subclasses, since hTransform casts the result to File.
    */
   public boolean hIsResAllowed(Class aClassRes, HTransformParams aParams) {
      return (fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).isAssignableFrom(aClassRes);
   }

   /**
    * The match is case-sensitive, so "png" is not matched and gives the generic "image".
    */
   public String hGetMimeType(HTransformParams aParams) throws Exception {
      String encod = aParams.hGetValueParam(PARAM_ENCOD);
      if (encod == null || encod.length() == 0)
         encod = "JPEG";
      if (encod.equals("JPEG"))
         return "image/jpeg";
      else if (encod.equals("PNG")) return "image/png";
      else if (encod.equals("GIF"))
         return "image/gif";
      else
         return "image";
   }

   /**
    * Same mapping as hGetMimeType; an unknown type gives an empty extension.
    */
   public String hGetFileExtension(HTransformParams aParams) throws Exception {
      String encod = aParams.hGetValueParam(PARAM_ENCOD);
      if (encod == null || encod.length() == 0)
         encod = "JPEG";
      if (encod.equals("JPEG"))
         return ".jpg";
      else if (encod.equals("PNG")) return ".png";
      else if (encod.equals("GIF"))
         return ".gif";
      else
         return "";
   }

   /**
    * Turns a missing class into NoClassDefFoundError and keeps the cause.
    */
   static Class classForName(String aClassName) {
      try {
         return Class.forName(aClassName);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
