/*
 * Converts a WAV file to MP3 by running the lame command-line encoder as a child process and
 * waiting for it to finish. The executable comes from sUrlExe when set, otherwise from the
 * sLameCommand name, which the operating system looks up. A non-zero exit code becomes an
 * exception, which is rethrown with both file paths added. Source and result must be File objects,
 * and the MIME type and extension are always MP3.
 */
package com.velvevo.s.audio.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;

public class TransformerWav2Mp3 extends HTransformer {

   /**
    * Chemin de l'exécutable lame, s'il est renseigné.
    */
   public static String sUrlExe = null;
   /**
    * Commande lame utilisée si sUrlExe n'est pas renseigné.
    */
   public static String sLameCommand = "lame";

   // Paramètres
   public static final String PARAM_OPTS = "opts";

   @Override
   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      File vSrc = (File) pSrc;
      File vDst = (File) pRes;
      try {
         // Commande
         String vCommands[] = new String[4];
         // Exécutable
         vCommands[0] = (sUrlExe != null) ? new File(sUrlExe).getCanonicalPath() : sLameCommand;
         // Mode silencieux
         vCommands[1] = "-S";
         // source
         vCommands[2] = vSrc.getCanonicalPath();
         // destination
         vCommands[3] = vDst.getCanonicalPath();

         // Execution de la commande lame
         Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
         // Blocks the calling thread until lame exits, so the destination file is complete only
         // once this returns 0.
         int vExitCode = vProcess.waitFor();
         if (vExitCode != 0) throw HLogMgr.hNewException("Encoder exit code: " + vExitCode);
      } catch (Exception e) {
         // This also wraps the exception thrown for a non-zero exit code, so every failure reports
         // both canonical paths.
         throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 l'encodage MP3 du fichier : " + vSrc.getCanonicalPath() + " vers : " + vDst.getCanonicalPath());
      }
   }

   @Override
   public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      // Accepts File and its subclasses, matching the casts in hTransform.
      return File.class.isAssignableFrom(pClassSrc);
   }

   @Override
   public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassRes);
   }

   @Override
   public String hGetMimeType(HTransformParams pParams) throws Exception {
      return "audio/x-mp3";
   }

   @Override
   public String hGetFileExtension(HTransformParams pParams) throws Exception {
      return ".mp3";
   }

   /**
    * Main de test
    */
   public static void main(String[] pArgs) {
      try {
         TransformerWav2Mp3 vTr = new TransformerWav2Mp3();
         // Passing null params works because hTransform never reads pParams.
         vTr.hTransform(new File("C:\\ding.wav"), new File("C:\\ding.mp3"), null);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

}
