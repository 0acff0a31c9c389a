package com.velvevo.s.audio.transform;

import com.velvevo.s.audio.Util;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transformer java pour SOX. Sox est appelé par le chemin sUrlExe s'il est
 * renseigné, sinon par la commande sSoxCommand (Path de la machine).
 */
public class TransformerSox extends HTransformer {

   /**
    * Chemin de l'exécutable sox, s'il est renseigné.
    */
   public static String sUrlExe = null;
   /**
    * Commande sox utilisée si sUrlExe n'est pas renseigné.
    */
   public static String sSoxCommand = "sox";
   /**
    * Chemin de l'exécutable soxmix, s'il est renseigné.
    */
   public static String sSoxMixUrlExe = null;
   /**
    * Commande soxmix utilisée si sSoxMixUrlExe n'est pas renseigné.
    */
   public static String sSoxMixCommand = "soxmix";

   // Paramètres
   public static final String PARAM_ENCOD = "encod";
   public static final String ENCOD_WAV = "wav";
   public static final String ENCOD_MP3 = "mp3";
   public static final String PARAM_START = "start";
   public static final String PARAM_END = "end";
   public static final String PARAM_FADEIN = "fadeIn";
   public static final String PARAM_FADEOUT = "fadeOut";
   public static final String PARAM_VOLUME = "volume";

   /**
    * Permet d'appeler sox sans passer par le transformer HTransform.
    */
   public static void soxTransform(File pSrc, File pDst, float pStart, float pEnd, float pFadeIn, float pFadeOut, float pVolume, String pEncod) throws Exception, IOException {
      String vEncod = getEncod(pEncod);
      File vTmp = null;
      try {
         // Construction de la commande sox
         ArrayList vCmds = new ArrayList(32);
         // Exécutable
         vCmds.add((sUrlExe != null) ? new File(sUrlExe).getCanonicalPath() : sSoxCommand);
         // Volume
         if ((pVolume >= 0) && (pVolume < 1)) {
            vCmds.add("-v");
            vCmds.add(Float.toString(pVolume));
         }
         // la source
         if (pSrc.isDirectory()) pSrc = new File(pSrc, pSrc.getName());
         vCmds.add(pSrc.getCanonicalPath());
         // La destination
         vTmp = setParamDst(vCmds, vEncod, pDst);
         // Trim
         if ((pStart > 0) || (pEnd >= 0)) {
            vCmds.add("trim");
            vCmds.add(serializeSoxTc(pStart));
            // The second trim value is a length, not a position. For start 10 and end 25 it is 15.
            // When the end is before the start, only the start is passed, so the trim runs to the
            // end of the file.
            if (pEnd >= pStart) vCmds.add(serializeSoxTc(pEnd - pStart));
         }
         // Fondu (forme quadratique)
         if (((pFadeIn > 0) || ((pFadeOut > 0) && (pEnd >= 0)))) {
            vCmds.add("fade");
            vCmds.add("q");
            vCmds.add(serializeSoxTc(pFadeIn));
            if ((pFadeOut > 0) && (pEnd >= 0)) {
               // The fade-out position is measured on the trimmed result, so it is end minus
               // start, not end.
               vCmds.add(serializeSoxTc(pEnd - pStart));
               vCmds.add(serializeSoxTc(pFadeOut));
            }
         }

         // Execution de la commande SOX
         String[] vCommands = (String[]) vCmds.toArray(new String[vCmds.size()]);
         // Arguments go in as an array, so paths that contain spaces are not split.
         Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
         // The wait ensures the WAV has been fully written before encodeResult reads it in the MP3
         // case.
         int vExitCode = vProcess.waitFor();
         if (vExitCode != 0) throw HLogMgr.hNewException("Sox exit code: " + vExitCode);

         // Si l'encodage final est en MP3, encoder en MP3
         encodeResult(vEncod, vTmp, pDst);
      } catch (Exception e) {
         throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 l'encodage MP3 du fichier : " + pSrc.getCanonicalPath() + " vers : " + pDst.getCanonicalPath());
      } finally {
         try {
            // vTmp is set only in the MP3 case, so a WAV destination is never deleted here.
            if (vTmp != null) vTmp.delete();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Convertit une longueur en secondes vers un format compréhensible par SOX
    * (h:m:s).
    */
   public static String serializeSoxTc(float pTc) {
      // Values are split into h:m:s only when they are strictly above 3600 or 60. For example,
      // 3725.5 gives "1:2:5.5" and 42.0 gives "42.0".
      if (pTc == 0) return "0";
      String vH = null;
      if (pTc > 3600) {
         vH = Integer.toString((int) (pTc / 3600));
         pTc = pTc % 3600;
      }
      String vM = null;
      if (pTc > 60) {
         vM = Integer.toString((int) (pTc / 60));
         pTc = pTc % 60;
      }
      if ((vH == null) && (vM == null)) return Float.toString(pTc);
      StringBuilder vBuf = new StringBuilder(12);
      if (vH != null) {
         vBuf.append(vH);
         vBuf.append(':');
      }
      if (vM != null) {
         vBuf.append(vM);
         vBuf.append(':');
      }
      vBuf.append(Float.toString(pTc));
      return vBuf.toString();
   }

   /**
    * Détermine l'encodage final en fonction du paramètre IN
    */
   public static String getEncod(String pEncod) throws Exception {
      String vEncod;
      // Any value other than "mp3", including null, selects WAV.
      if ((pEncod != null) && (pEncod.equals(ENCOD_MP3))) vEncod = ENCOD_MP3;
      else {
         vEncod = ENCOD_WAV;
      }
      return vEncod;
   }

   /**
    * Détermine la destination en fonction de l'encodage.
    */
   public static File setParamDst(List pCmds, String pEncod, File pDst) throws Exception {
      File vTmp = null;
      // The identity test relies on pEncod being one of the constants returned by getEncod. Any
      // other string equal to "wav" would take the MP3 branch.
      if (pEncod == ENCOD_WAV) {
         // La destination sera le WAV finale
         pCmds.add("-b"); // bits (SoX 14 : 16 bits, l'ancien -w)
         pCmds.add("16");
         pCmds.add("-c"); // channels
         pCmds.add("2");
         pCmds.add("-r"); // samprate
         pCmds.add("44100");
         pCmds.add("-t.wav");
         pCmds.add(pDst.getCanonicalPath());
      } else { // MP3
         // La destination sera un WAV temporaire
         pCmds.add("-t.wav");
         // The temporary file is created in the destination directory, so that directory must
         // exist and be writable. The caller deletes it.
         vTmp = File.createTempFile("tmp", ".wav", pDst.getParentFile());
         pCmds.add(vTmp.getCanonicalPath());
      }
      return vTmp;
   }

   /**
    * Si l'encodage demandé n'est pas le WAV, transforme le fichier wav
    * temporaire en mp3
    */
   public static void encodeResult(String pEncod, File pTmpFile, File pDst) throws Exception {
      // This is an identity comparison, so pEncod must come from getEncod.
      if (pEncod != ENCOD_WAV) {
         TransformerWav2Mp3 vMp3Tr = new TransformerWav2Mp3();
         // The parameters are null here because TransformerWav2Mp3.hTransform does not read them.
         vMp3Tr.hTransform(pTmpFile, pDst, null);
      }
   }

   @Override
   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      File vSrc = (File) pSrc;
      File vDst = (File) pRes;

      // Transformation par SOX
      soxTransform(vSrc, vDst, Util.parseTc(pParams.hGetValueParam(PARAM_START), 0), Util.parseTc(pParams.hGetValueParam(PARAM_END), -1), Util.parseTc(pParams.hGetValueParam(PARAM_FADEIN), 0), Util
            .parseTc(pParams.hGetValueParam(PARAM_FADEOUT), 0), Util.parseFloat(pParams.hGetValueParam(PARAM_VOLUME), 1), pParams.hGetValueParam(PARAM_ENCOD));
   }

   @Override
   public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassSrc);
   }

   @Override
   public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassRes);
   }

   @Override
   public String hGetMimeType(HTransformParams pParams) throws Exception {
      // The result matches getEncod: anything other than "mp3" reports WAV.
      return (getEncod(pParams.hGetValueParam(PARAM_ENCOD)) == ENCOD_WAV) ? "audio/x-wav" : "audio/x-mp3";
   }

   @Override
   public String hGetFileExtension(HTransformParams pParams) throws Exception {
      return (getEncod(pParams.hGetValueParam(PARAM_ENCOD)) == ENCOD_WAV) ? ".wav" : ".mp3";
   }

   /**
    * Main de test
    */
   public static void main(String[] pArgs) {
      try {
         TransformerSox vTr = new TransformerSox();
         vTr.hTransform(new File("C:\\ding.wav"), new File("C:\\ding.mp3"), null);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

}
