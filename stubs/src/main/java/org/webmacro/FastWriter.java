/*
 * Stand-in for WebMacro's org.webmacro.FastWriter (no registry serves WebMacro): a writer onto an output
 * stream in the given encoding.
 */
package org.webmacro;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class FastWriter extends Writer {

  protected final Writer fWriter;

  public FastWriter(Broker pBroker, OutputStream pOut, String pEncoding) throws UnsupportedEncodingException {
    fWriter = new OutputStreamWriter(pOut, pEncoding);
  }

  public void write(char[] pBuf, int pOff, int pLen) throws IOException {
    fWriter.write(pBuf, pOff, pLen);
  }

  public void flush() throws IOException {
    fWriter.flush();
  }

  public void close() throws IOException {
    fWriter.close();
  }
}
