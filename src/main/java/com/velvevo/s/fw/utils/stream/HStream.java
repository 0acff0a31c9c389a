package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class HStream {
  /**
   * Executer la lecture du Reader et le retrouner sous forme de String en utilisant le StringBuffer du pool, puis referme le Reader.
   */
  public static final String hGetString(final Reader pReader) throws Exception {
    // Both buffers come from the pool and are given back in finally, so the result has to be
    // copied out with substring before they are freed.
    StringBuffer vStringBuffer = HPoolBuffer.get().hGetStringBuffer();
    char[] vTab = HPoolBuffer.get().hGetChars4096();
    try {
      int vLength = 0;
      // Loops until read returns -1. A read of 0 just loops again.
      while (vLength >= 0) {
        vLength = pReader.read(vTab);
        if (vLength > 0) vStringBuffer.append(vTab, 0, vLength);
      }
      return vStringBuffer.substring(0);
    }
    finally {
      pReader.close();
      HPoolBuffer.get().hFreeChars(vTab);
      HPoolBuffer.get().hFreeStringBuffer(vStringBuffer);
    }
  }

  /**
   * Executer la lecture du Reader et le retrouner sous forme de String, puis referme le Reader.
   */
  public static final String hGetString(final Reader pReader, int pInitialCapacity) throws Exception {
    // Uses a private StringBuffer sized by the caller instead of the pooled one, so it is not
    // given back to the pool.
    StringBuffer vStringBuffer = new StringBuffer(pInitialCapacity);
    char[] vTab = HPoolBuffer.get().hGetChars4096();
    try {
      int vLength = 0;
      while (vLength >= 0) {
        vLength = pReader.read(vTab);
        if (vLength > 0) vStringBuffer.append(vTab, 0, vLength);
      }
      return vStringBuffer.toString();
    }
    finally {
      pReader.close();
      HPoolBuffer.get().hFreeChars(vTab);
    }
  }

  /**
   * Executer la lecture du InputStream et l'ecrit  dans l'OutputStream, puis referme le InputStream.
   */
  public static final void hWrite(final InputStream pInput, final OutputStream pOutput) throws Exception {
    byte[] vTab = HPoolBuffer.get().hGetBytes4096();
    try {
      int vLength = 0;
      while (vLength >= 0) {
        vLength = pInput.read(vTab);
        if (vLength > 0) pOutput.write(vTab, 0, vLength);
      }
    }
    finally {
      // The input is always closed, even on error; the output is left open for the caller.
      pInput.close();
      HPoolBuffer.get().hFreeBytes(vTab);
    }
  }

  /**
   * Executer la lecture du Reader et l'ecrit  dans le writer, puis referme le Reader.
   */
  public static final void hWrite(final Reader pReader, final Writer pWriter) throws Exception {
    char[] vTab = HPoolBuffer.get().hGetChars4096();
    try {
      int vLength = 0;
      while (vLength >= 0) {
        vLength = pReader.read(vTab);
        if (vLength > 0) pWriter.write(vTab, 0, vLength);
      }
    }
    finally {
      pReader.close();
      HPoolBuffer.get().hFreeChars(vTab);
    }
  }

}
