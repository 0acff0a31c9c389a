/*
 * Counts the bytes written to it and throws the data away, so callers can measure output size.
 * hReset sets the count back to zero.
 */
package com.velvevo.s.fw.utils.stream;

import java.io.IOException;
import java.io.OutputStream;

public class HOutputStreamCounter extends OutputStream {
  
  protected int fCount = 0;
  
  public void write(byte[] pBuff, int pOffet, int pLength) throws IOException {
    fCount += pLength;
  }

  public void write(byte[] pBuff) throws IOException {
    fCount += pBuff.length;
  }

  public void write(int pVal) throws IOException {
    fCount += 1;
  }
  
  public int hGetLength(){
    return fCount;
  }
  
  public void hReset() {
    fCount = 0;
  }
  
}
