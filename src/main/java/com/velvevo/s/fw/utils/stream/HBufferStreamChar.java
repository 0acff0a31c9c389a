/*
 * Char counterpart of the byte chunk buffer: a Writer that stores characters in 4096-char chunks
 * from an HPoolBuffer and fetches a new chunk only when a char must go past the end of the current
 * one. The inner reader walks the same chunks with its own position, so it sees later writes and
 * is affected by hClose. Besides toString and hWriteIn, the content can be pushed to a SAX
 * ContentHandler as character events, one call per chunk.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

public class HBufferStreamChar extends Writer {

  protected static final int sLengthBuf = 4096;
  protected HPoolBuffer fPoolBuf = null;
  protected char[][] fBuf = new char[12][];
  /**
   * Index of the chunk being written, -1 until the constructor fetches chunk 0. All chunks below
   * it hold exactly 4096 chars.
   */
  protected int fCountBuf = -1;
  protected int fCount = 0;

  public HBufferStreamChar() {
    fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }

  public HBufferStreamChar(HPoolBuffer pBufferManager) {
    if (pBufferManager != null) fPoolBuf = pBufferManager;
    else fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }
  
  public int hGetLenght() {
    // E.g. three chunks with 50 chars in the last give 2 * 4096 + 50 = 8242.
    return fCountBuf * sLengthBuf + fCount;
  }

  public Reader hGetReader(boolean pCloseBufferStream) throws Exception {
    return new XBufferReader(pCloseBufferStream);
  }

  /**
   * Sends one characters call per full chunk and one for the tail, so the handler may receive a
   * word split across two calls.
   */
  public void hSendToSaxHandler(ContentHandler pHandler) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pHandler.characters(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pHandler.characters(fBuf[fCountBuf], 0, fCount);
  }
  
  @Override
  public void close() throws IOException {
  }

  @Override
  public void flush() throws IOException {
  }

  @Override
  public void write(char[] pBuf, int pBeginIndex, int pLength) throws IOException {
    // Same bounds rule as the byte version; the sum checks catch an int overflow.
    if (((pBeginIndex | pLength) < 0) || (pBeginIndex > pBuf.length) || (pLength > pBuf.length) || ((pBeginIndex + pLength) > pBuf.length) || ((pBeginIndex + pLength) < 0)) {
      throw new IndexOutOfBoundsException();
    }
    while (pLength > 0) {
      if (fCount >= sLengthBuf) xGetNextBuf();
      int lLen = Math.min(pLength, (sLengthBuf - fCount));
      System.arraycopy(pBuf, pBeginIndex, fBuf[fCountBuf], fCount, lLen);
      fCount += lLen;
      pBeginIndex += lLen;
      pLength -= lLen;
    }
  }

  @Override
  public void write(char[] pBuf) throws IOException {
    write(pBuf, 0, pBuf.length);
  }

  @Override
  public void write(int pChar) throws IOException {
    if (fCount >= sLengthBuf) xGetNextBuf();
    // The cast keeps only the low 16 bits of pChar, as Writer.write(int) specifies.
    fBuf[fCountBuf][fCount++] = (char) pChar;
  }

  protected final void xGetNextBuf() {
    fCountBuf++;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      char[][] newBuf = new char[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, newBuf, 0, fCountBuf);
      fBuf = newBuf;
    }
    fBuf[fCountBuf] = fPoolBuf.hGetChars4096();
  }

  @Override
  public String toString() {
    // Sized to the exact length so the buffer never grows while appending.
    StringBuffer lBuf = new StringBuffer(hGetLenght());
    for (int i = 0; i < fCountBuf; i++) {
      lBuf.append(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) lBuf.append(fBuf[fCountBuf], 0, fCount);
    return lBuf.toString();
  }

  public void hWriteIn(Writer pWriter) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pWriter.write(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pWriter.write(fBuf[fCountBuf], 0, fCount);
  }

  public void hClose() {
    char[][] lBuf = fBuf;
    // Frees chunks from index 1 up to the one before the current to the pool and resets to empty,
    // keeping chunk 0 for further writes.
    for (int i = 1; i < fCountBuf; i++) {
      fPoolBuf.hFreeChars(lBuf[i]);
      lBuf[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
  }

  /**
   * Reader with its own chunk index and offset over the enclosing writer's chunks; nothing is
   * copied.
   */
  public class XBufferReader extends Reader {

    protected int fPosBuf = 0;
    protected int fPos = 0;
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    protected boolean fCloseBufferStream = false;

    public XBufferReader(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int read() throws IOException {
      if (fPosBuf < fCountBuf) {
        if (fPos < sLengthBuf) {
          // A char widens to 0..65535, so no mask is needed and -1 can only mean end of data.
          return fBuf[fPosBuf][fPos++];
        } else {
          fPosBuf++;
          fPos = 0;
          if (fPosBuf < fCountBuf) {
            return fBuf[fPosBuf][fPos++];
          }
        }
      }
      if (fPos < fCount) {
        return fBuf[fPosBuf][fPos++];
      } else return -1;
    }

    @Override
    public int read(char[] pBuf, int pBeginIndex, int pLength) throws IOException {
      int lRet = 0;
      while (fPosBuf < fCountBuf) {
        if (fPos < sLengthBuf) {
          int lLen = Math.min(pLength, (sLengthBuf - fPos));
          System.arraycopy(fBuf[fPosBuf], fPos, pBuf, pBeginIndex, lLen);
          fPos += lLen;
          lRet += lLen;
          // Returns once the request is met; otherwise it moves on to the next chunk.
          if (lLen == pLength) return lRet;
          pBeginIndex += lLen;
          pLength -= lLen;
        }
        fPosBuf++;
        fPos = 0;
      }
      if (fPos < fCount) {
        int lLen = Math.min(pLength, (fCount - fPos));
        System.arraycopy(fBuf[fPosBuf], fPos, pBuf, pBeginIndex, lLen);
        fPos += lLen;
        lRet += lLen;
        return lRet;
      } else return (lRet == 0) ? -1 : lRet;
    }

    @Override
    public long skip(long pNb) throws IOException {
      return super.skip(pNb);
    }

    @Override
    public void mark(int pLimit) {
      // The read limit is ignored because every char stays in memory until hClose.
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }

    @Override
    public boolean markSupported() {
      return true;
    }

    @Override
    public void reset() throws IOException {
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }

    @Override
    public void close() throws IOException {
      // With true, closing empties the enclosing writer through hClose.
      if (fCloseBufferStream) hClose();
    }

  }

}
