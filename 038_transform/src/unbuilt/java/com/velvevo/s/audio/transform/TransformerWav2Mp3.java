/*
 * Produces an MP3 file from a source file by running the external executable in sUrlExe on both
 * paths and waiting for it; the type checks limit both ends to File.
 */
package com.velvevo.s.audio.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;

public class TransformerWav2Mp3 extends HTransformer {

   /**
    * Public and mutable, so callers may repoint it; a relative value resolves against the working
    * directory.
    */
   public static String sUrlExe = "lame.exe";

   public static final String PARAM_OPTS = "opts";

   @Override
   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      // The casts run before the try, so a non-File argument throws ClassCastException without the
      // path message.
      File vSrc = (File) pSrc;
      File vRes = (File) pRes;
      try {
         // Runs the external encoder in silent mode and waits for it to finish
         String vCmd[] = new String[4];
         File vCmdRootFile = new File(sUrlExe);
         // Passing an array to exec keeps each path a single argument, even when it contains
         // spaces.
         vCmd[0] = vCmdRootFile.getCanonicalPath();
         vCmd[1] = "-S";
         vCmd[2] = vSrc.getCanonicalPath();
         vCmd[3] = vRes.getCanonicalPath();
         Process vProcess = Runtime.getRuntime().exec(vCmd,null,null);
         // Neither output stream is read, so a chatty process could block on a full pipe.
         int vExitCode = vProcess.waitFor();
         if (vExitCode != 0) throw HLogMgr.hNewException("Encoder exit code: " + vExitCode);
      } catch (Exception e) {
         // Any failure, including the non-zero exit code, is rethrown with both paths attached.
         throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'encodage MP3 du fichier : " + vSrc.getCanonicalPath() + " vers : " + vRes.getCanonicalPath());
      }
   }

   @Override
   public boolean hIsSrcAllowed(Class pClazz, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClazz);
   }

   @Override
   public boolean hIsResAllowed(Class pClazz, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClazz);
   }

   @Override
   public String hGetMimeType(HTransformParams pParams) throws Exception {
      return "audio/x-mp3";
   }

   @Override
   public String hGetFileExtension(HTransformParams pParams) throws Exception {
      return ".mp3";
   }

   public static void main(String[] args) {
      try {
         // Params may be null because hTransform never reads them.
         new TransformerWav2Mp3().hTransform(new File("C:\\ding.wav"), new File("C:\\ding.mp3"), null);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
