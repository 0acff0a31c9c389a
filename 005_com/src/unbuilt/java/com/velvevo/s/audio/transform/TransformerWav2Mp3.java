/*
 * Converts a WAV file to MP3 by running an external encoder as a child process and waiting for it
 * to exit; source and result must be File objects.
 */
package com.velvevo.s.audio.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;

public class TransformerWav2Mp3 extends HTransformer {

  /**
   * A relative path resolves against the working directory.
   */
  public static String sUrlExe = "lame.exe";

  public static final String PARAM_OPTS = "opts";
  
  @Override 
  public void hTransform(Object pSrcO, Object pResO, HTransformParams pParams) throws Exception {
    File lSrc = (File) pSrcO;
    File lRes = (File) pResO;
    try {
      // An argument array keeps paths with spaces as single arguments.
      String[] lCmdArray = new String[4];
      lCmdArray[0] = new File(sUrlExe).getCanonicalPath(); 
      lCmdArray[1] = "-S";
      lCmdArray[2] = lSrc.getCanonicalPath();
      lCmdArray[3] = lRes.getCanonicalPath();
      // Null environment and directory make the encoder inherit this process's.
      Process lProcess = Runtime.getRuntime().exec(lCmdArray, null, null);
      int lExitCode = lProcess.waitFor();
      if (lExitCode != 0) {
        throw new Exception("Encoder exit code: " + lExitCode);
      }
    } catch (Exception e) {
      // Any failure, including a non-zero exit code, is rethrown with both paths added by
      // HLogMgr.hAddMessage.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 l'encodage MP3 du fichier : " + lSrc.getCanonicalPath() + " vers : " + lRes.getCanonicalPath());
    }
  }

  @Override 
  public boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams) {
    // Subclasses of File are accepted too.
    return File.class.isAssignableFrom(pSrcClass);
  }
  
  @Override 
  public boolean hIsResAllowed(Class pResClass, HTransformParams pParams) {
    return File.class.isAssignableFrom(pResClass);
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
      // Null parameters work because hTransform never reads them.
      new TransformerWav2Mp3().hTransform(new File("C:\\ding.wav"), new File("C:\\ding.mp3"), null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
}
