/*
 * Collects written bytes in a growing list of 4096-byte chunks from an HPoolBuffer, so growth
 * never copies the bytes already written, only the array of chunk references. Writes fill the
 * current chunk and fetch a new one only when a byte must go past its end. The inner input stream
 * reads the same chunks directly, so it sees whatever has been written at the time of each read,
 * and it can empty the buffer through hClose when closed. toString, hWriteIn and hUpdateCrc walk
 * the full chunks first and then the used part of the last one.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class HBufferStream extends OutputStream implements IHStream {

  protected static final int sLengthBuf = 4096;
  protected HPoolBuffer fPoolBuf = null;
  /**
   * Chunk references; slots after fCountBuf may be null. xGetNextBuf doubles it when full, e.g. 12
   * slots become 24 when chunk 12 is needed.
   */
  protected byte[][] fBuf = new byte[12][];
  /**
   * Index of the chunk being written: -1 until the constructor's xGetNextBuf makes it 0. Every
   * chunk below it is completely full.
   */
  protected int fCountBuf = -1;
  /**
   * Bytes used in chunk fCountBuf, from 0 to 4096. A full chunk stays current with 4096 until the
   * next write needs room.
   */
  protected int fCount = 0;

  public HBufferStream() {
    fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }

  public HBufferStream(HPoolBuffer pBufferManager) {
    if (pBufferManager != null) fPoolBuf = pBufferManager;
    else fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }
  
  public int hGetLenght() {
    // Full chunks times 4096 plus the tail, e.g. fCountBuf 2 and fCount 100 give 8292.
    return fCountBuf * sLengthBuf + fCount;
  }

  public InputStream hGetInputStream(boolean pCloseBufferStream) throws Exception {
    return new XBufferInputStream(pCloseBufferStream);
  }

  /**
   * Does nothing; chunks go back to the pool only through hClose, or through a reader closed with
   * true.
   */
  @Override
  public void close() throws IOException {
  }

  @Override
  public void flush() throws IOException {
  }

  @Override
  public void write(byte[] pBuf, int pBeginIndex, int pLength) throws IOException {
    // Rejects a negative index or length and any range past the array end, including an int
    // overflow of the sum.
    if (((pBeginIndex | pLength) < 0) || (pBeginIndex > pBuf.length) || (pLength > pBuf.length) || ((pBeginIndex + pLength) > pBuf.length) || ((pBeginIndex + pLength) < 0)) {
      throw new IndexOutOfBoundsException();
    }
    while (pLength > 0) {
      // Lazy chunk fetch: with fCount at 4000, a 200-byte write copies 96 bytes, takes a new
      // chunk, then copies the other 104.
      if (fCount >= sLengthBuf) xGetNextBuf();
      int lLen = Math.min(pLength, (sLengthBuf - fCount));
      System.arraycopy(pBuf, pBeginIndex, fBuf[fCountBuf], fCount, lLen);
      fCount += lLen;
      pBeginIndex += lLen;
      pLength -= lLen;
    }
  }

  @Override
  public void write(byte[] pBuf) throws IOException {
    write(pBuf, 0, pBuf.length);
  }

  @Override
  public void write(int pByte) throws IOException {
    if (fCount >= sLengthBuf) xGetNextBuf();
    fBuf[fCountBuf][fCount++] = (byte) pByte;
  }

  protected final void xGetNextBuf() {
    fCountBuf++;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      byte[][] newBuf = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, newBuf, 0, fCountBuf);
      fBuf = newBuf;
    }
    // Only bytes below fCount in the last chunk are ever read, so whatever the pooled array held
    // before does not matter.
    fBuf[fCountBuf] = fPoolBuf.hGetBytes4096();
  }

  @Override
  public String toString() {
    // Decodes with the platform default charset. The tail copy also works when the length is 0.
    byte[] locBuf = new byte[hGetLenght()];
    int lPos = 0;
    for (int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, locBuf, lPos, sLengthBuf);
      lPos += sLengthBuf;
    }
    System.arraycopy(fBuf[fCountBuf], 0, locBuf, lPos, fCount);
    return new String(locBuf);
  }

  public String toString(String pCharset) throws Exception {
    byte[] locBuf = new byte[hGetLenght()];
    int lPos = 0;
    for (int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, locBuf, lPos, sLengthBuf);
      lPos += sLengthBuf;
    }
    System.arraycopy(fBuf[fCountBuf], 0, locBuf, lPos, fCount);
    return new String(locBuf, pCharset);
  }

  public void hWriteIn(OutputStream pOs) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pOs.write(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pOs.write(fBuf[fCountBuf], 0, fCount);
  }

  public void hUpdateCrc(CRC32 pCrc) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      // Feeds the checksum in the same order and ranges as hWriteIn, so it matches the bytes that
      // method writes.
      pCrc.update(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pCrc.update(fBuf[fCountBuf], 0, fCount);
  }

  /**
   * Returns chunks from index 1 up to, but not including, the current one to the pool and empties
   * the stream, keeping chunk 0 so writing can start again.
   */
  public void hClose() {
    byte[][] lBuf = fBuf;
    for (int i = 1; i < fCountBuf; i++) {
      fPoolBuf.hFreeBytes(lBuf[i]);
      lBuf[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
  }

  /**
   * Reader over the enclosing stream's chunks with its own chunk index and offset. It copies
   * nothing, so bytes written after it is created are also read, and hClose on the outer stream
   * changes what it sees.
   */
  public class XBufferInputStream extends InputStream {

    protected int fPosBuf = 0;
    protected int fPos = 0;
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    boolean fCloseBufferStream = false;

    public XBufferInputStream(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int available() throws IOException {
      // Remainder of the current chunk plus every chunk after it.
      int lRet = (fPosBuf < fCountBuf) ? (sLengthBuf - fPos + fCount) : (fCount - fPos);
      // E.g. with fCountBuf 2, fCount 10 and the position at offset 4000 of chunk 0: 96 + 10, plus
      // 4096 for chunk 1, gives 4202.
      for (int i = fPosBuf + 1; i < fCountBuf; i++) {
        lRet += sLengthBuf;
      }
      return lRet;
    }

    @Override
    public int read() throws IOException {
      if (fPosBuf < fCountBuf) {
        if (fPos < sLengthBuf) {
          // The mask maps bytes 128 to 255 to positive values, so only end of data returns -1.
          return fBuf[fPosBuf][fPos++] & 0xFF;
        } else {
          // The position sits at the end of a full chunk: move to the next chunk before reading.
          fPosBuf++;
          fPos = 0;
          if (fPosBuf < fCountBuf) {
            return fBuf[fPosBuf][fPos++] & 0xFF;
          }
        }
      }
      if (fPos < fCount) {
        return fBuf[fPosBuf][fPos++] & 0xFF;
      } else return -1;
    }

    @Override
    public int read(byte[] pBuf, int pBeginIndex, int pLength) throws IOException {
      int lRet = 0;
      while (fPosBuf < fCountBuf) {
        if (fPos < sLengthBuf) {
          int lLen = Math.min(pLength, (sLengthBuf - fPos));
          System.arraycopy(fBuf[fPosBuf], fPos, pBuf, pBeginIndex, lLen);
          fPos += lLen;
          lRet += lLen;
          // Stops as soon as the request is met, leaving fPos just after the copied bytes.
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
      // The limit is ignored because every byte stays in memory, so reset can return here any
      // number of times.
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
      // With true, closing returns the outer stream's chunks to the pool, which empties it for
      // every reader.
      if (fCloseBufferStream) hClose();
    }

  }

}
