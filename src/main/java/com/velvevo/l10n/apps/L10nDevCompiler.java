/*
 * Compiles one source file from the command line, taking a source path and an optional target
 * path. main sets up a format provider, a localizer with the ErrorHandler below, and a dictionary
 * of fixed URL entries, then calls compile. compile looks up a format for the path. If one
 * matches, the localizer parses the file into the output stream; otherwise the bytes are copied
 * unchanged by write.
 */
package com.velvevo.l10n.apps;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.Localizer;
import com.velvevo.l10n.dictionaries.SimpleDictionary;
import com.velvevo.l10n.handlers._ChainHandlerBase;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class L10nDevCompiler {

  protected FormatProvider fFormatProvider = null;
  protected SimpleDictionary fDictionary = null;
  protected ILocalizer fLocalizer = null;

  public static void main(String[] pArgs){
    try {
      String vPathFile = pArgs[0];
      // Without a second argument the result goes to System.out, which is never closed here.
      String vTargetFile = (pArgs.length >= 2) ? pArgs[1] : null;
      L10nDevCompiler vCompiler = new L10nDevCompiler();
      vCompiler.fFormatProvider = DefaultFormatProvider.initDefaultInlineFormatsProvider(null);
      vCompiler.fLocalizer = new Localizer();
      vCompiler.fLocalizer.setThrowExceptionOnError(0);
      vCompiler.fLocalizer.setCommandErrorHandler(new ErrorHandler());
      vCompiler.fDictionary = new SimpleDictionary();
      vCompiler.fDictionary.setFilterOnUri(Pattern.compile("conf"));
      vCompiler.fDictionary.put("skin.url", "http://127.0.0.1:8134/~static/skin");
      vCompiler.fDictionary.put("lib.url", "http://127.0.0.1:8134/~static/lib");
      vCompiler.fDictionary.put("front.url", "http://127.0.0.1:8134/~static/front");
      vCompiler.fDictionary.put("back.url", "http://127.0.0.1:8134/~static/back");
      vCompiler.fLocalizer.setDictionary(vCompiler.fDictionary);
      if (vTargetFile == null) {
        vCompiler.compile(vPathFile, System.out);
      } else {
        // Missing parent directories are created so that FileOutputStream can open the target;
        // getParentFile is null for a bare file name.
        File vF = new File(vTargetFile);
        File vParent = vF.getParentFile();
        if (vParent != null) {
          vParent.mkdirs();
        }
        try (OutputStream vOut = new BufferedOutputStream(new FileOutputStream(vF))) {
          vCompiler.compile(vPathFile, vOut);
        }
      }
    } catch (Exception e) {
      // Any failure, including a missing first argument, is only printed, so the process does not
      // signal failure.
      e.printStackTrace();
    }
  }

  public void compile(String pFilePath, OutputStream pOut) throws Exception {
    IL10nFormat vFormat = fFormatProvider.getFormatForUriSource(pFilePath);
    try(InputStream vIn = new FileInputStream(pFilePath)){
      if (vFormat != null) {
        // initSource returns the localizer to use, and it replaces the field, so later compile
        // calls reuse that returned instance.
        fLocalizer = fLocalizer.initSource(pFilePath, vFormat, null, pOut);
        try {
          fLocalizer.parseStream(vIn);
        } finally {
          // sourceEnded runs even when parsing throws, so the localizer always sees the end of the
          // source.
          fLocalizer.sourceEnded();
        }
      } else { // pas de format connu : copie brute du fichier
        write(vIn, pOut);
      }
    }
  }  
  
  /**
   * Fills the 16000-byte buffer across several reads before writing. For example, reads of 10000
   * and then 6000 bytes reach 16000, so the buffer is written and refilled from offset 0. Only the
   * input stream is closed.
   */
  public final static void write(InputStream pInputStream, OutputStream pOutputStream) throws Exception {
    byte[] vBuf = new byte[16000];
    try {
      int vRead = 0;
      int vNewRead = pInputStream.read(vBuf);
      while (vNewRead >= 0) {
        vRead = vRead + vNewRead;
        if (vRead >= vBuf.length) {
          pOutputStream.write(vBuf, 0, vRead);
          vRead = 0;
        }
        vNewRead = pInputStream.read(vBuf, vRead, vBuf.length - vRead);
      }
      if (vRead > 0) {
        pOutputStream.write(vBuf, 0, vRead);
      }
    } finally {
      pInputStream.close();
    }
  }
  
  /**
   * Stands in for a failed command by writing the command's natural text, or the raw command text
   * when no command was parsed. Nothing is written when there is no output.
   */
  public static class ErrorHandler extends _ChainHandlerBase {

    @Override
    protected void xHandleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException {
      if (pStage == ILocalizer.Stage.dictionaryNoEntry) {
      }
      if (pResultOutput == null) {
        return;
      }
      if (pCommand != null) {
        CharSequence vText = pCommand.getNaturalText();
        if (vText != null) {
          pResultOutput.append(pCommand.getNaturalText());
        }
      } else {
        pResultOutput.append(pRawCommand);
      }
    }
  }
}
