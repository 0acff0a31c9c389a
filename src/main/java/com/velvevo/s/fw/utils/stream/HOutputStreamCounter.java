/*
 * Discards every byte written and only counts them in an int, so the size of some output can be
 * measured without storing it. hReset sets the count back to zero for reuse.
 */
package com.velvevo.s.fw.utils.stream;

import java.io.IOException;
import java.io.OutputStream;

public class HOutputStreamCounter extends OutputStream {

  protected int fCount = 0;

  @Override
  public void write(byte[] pBuf, int pBeginIndex, int pLength) throws IOException {
    fCount += pLength;
  }

  @Override
  public void write(byte[] pBuf) throws IOException {
    fCount += pBuf.length;
  }

  @Override
  public void write(int pByte) throws IOException {
    fCount++;
  }

  public int hGetLength() {
    return fCount;
  }

  public void hReset() {
    fCount = 0;
  }
}
