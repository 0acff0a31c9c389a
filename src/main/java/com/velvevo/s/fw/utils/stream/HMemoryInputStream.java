/*
 * Wraps a source stream and keeps every byte read from it in chunks from an HPoolBuffer, so
 * mark/reset and hResetZero can replay bytes already read. fCountBuf and fCount mark the end of
 * the cache, and fPosBuf and fPos mark the read position. Reads first drain cached bytes after the
 * position, then pull from the source and append what they get to the cache. When the source
 * reports end it is closed and set to null, and later reads serve the cache only. hStopReadSource
 * hands the source back to the caller, and hPurge releases chunks and the source.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HMemoryInputStream extends FilterInputStream {

  protected HPoolBuffer fPoolBuf = null;
  protected byte[][] fBuf = new byte[10][];
  /**
   * Write end of the cache: index of the last chunk and the bytes filled in it. Chunks below it
   * are full.
   */
  protected int fCountBuf = -1;
  protected int fCount = 0;
  /**
   * Read position. The -1 and 0 here last only until the constructor's xGetNextBuf sets both chunk
   * indexes to 0.
   */
  protected int fPosBuf = fCountBuf;
  protected int fPos = fCount;
  protected int fMarkBuf = 0;
  protected int fMark = 0;

  public HMemoryInputStream(InputStream pInputStream) {
    super(pInputStream);
    fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }

  public HMemoryInputStream(InputStream pInputStream, HPoolBuffer pBufferManager) {
    super(pInputStream);
    if (pBufferManager != null) fPoolBuf = pBufferManager;
    else fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }

  @Override
  public int available() throws IOException {
    int lAvailableBuffer = 0;
    for (int i = fPosBuf; i < fCountBuf; i++) {
      lAvailableBuffer += fBuf[i].length;
    }
    // Sums the lengths of the chunks from the read chunk up to the last one, then the filled tail
    // minus fPos, then what the source reports.
    int lRet = lAvailableBuffer + fCount - fPos + ((in != null) ? in.available() : 0);
    return lRet;
  }

  @Override
  public void close() throws IOException {
    if (in != null) {
      // Calls read once while a source is attached. As read shows, that reaches the source only
      // when the position is at the cache end, and it closes the source if the source reports end.
      read();
    }
  }

  @Override
  public synchronized void mark(int pReadLimit) {
    fMarkBuf = fPosBuf;
    fMark = fPos;
  }

  @Override
  public boolean markSupported() {
    // Mark/reset works on the internal buffers, whatever the wrapped stream supports.
    return true;
  }

  @Override
  public int read() throws IOException {
    byte lByte;
    if (fPosBuf < fCountBuf) {
      lByte = fBuf[fPosBuf][fPos++];
      // The position has just left the end of an earlier chunk, so step to the next chunk.
      if (fPos >= fBuf[fPosBuf].length) {
        fPosBuf++;
        fPos = 0;
      }
    } else if (fPos < fCount) {
      lByte = fBuf[fPosBuf][fPos++];
    } else if (in == null) {
      return -1;
    } else {
      int lRet = in.read();
      if (lRet == -1) {
        // End of source: close it and drop it so later reads serve only the cache.
        in.close();
        in = null;
        return lRet;
      }
      lByte = (byte) lRet;
      // Appends the byte to the cache and sets fPos to fCount, so the position stays at the cache
      // end; xGetNextBuf also moves fPosBuf to the new chunk.
      fBuf[fPosBuf][fCount] = lByte;
      fCount++;
      if (fCount >= fBuf[fPosBuf].length) {
        xGetNextBuf();
      }
      fPos = fCount;
    }
    return (int) (lByte & 0xFF);
  }

  @Override
  public int read(byte[] pB, int pOff, int pLen) throws IOException {
    // A negative offset, length or overflowed sum, or a range past the array end, makes the OR
    // negative.
    if (((pOff | pLen | (pOff + pLen) | (pB.length - (pOff + pLen))) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (pLen == 0) {
      return 0;
    }

    int lReturn = 0; // Le nb d'octet déjà lu
    int lPosOctetToRead = pOff;
    int lCountOctetToRead = pLen;

    byte[] lBuf = null;
    int lAvailableOnThisBuf = 0;

    // Lecture des octets déjà en mémoire
    while (fPosBuf < fCountBuf) {
      lBuf = fBuf[fPosBuf];
      lAvailableOnThisBuf = lBuf.length - fPos;
      if (lAvailableOnThisBuf > lCountOctetToRead) {
        System.arraycopy(lBuf, fPos, pB, lPosOctetToRead, lCountOctetToRead);
        fPos += lCountOctetToRead;
        return lReturn + lCountOctetToRead;
      } else {
        System.arraycopy(lBuf, fPos, pB, lPosOctetToRead, lAvailableOnThisBuf);
        lReturn += lAvailableOnThisBuf;
        fPosBuf++;
        fPos = 0;
        if (lCountOctetToRead == lAvailableOnThisBuf) return lReturn;
        lPosOctetToRead += lAvailableOnThisBuf;
        lCountOctetToRead -= lAvailableOnThisBuf;
      }
    }
    // Tail of the last chunk, read up to fCount.
    if (fPosBuf == fCountBuf && fCount > fPos) {
      lBuf = fBuf[fPosBuf];
      lAvailableOnThisBuf = fCount - fPos;
      if (lAvailableOnThisBuf > lCountOctetToRead) {
        System.arraycopy(lBuf, fPos, pB, lPosOctetToRead, lCountOctetToRead);
        fPos += lCountOctetToRead;
        return lReturn + lCountOctetToRead;
      } else {
        System.arraycopy(lBuf, fPos, pB, lPosOctetToRead, lAvailableOnThisBuf);
        fPos += lAvailableOnThisBuf;
        lReturn += lAvailableOnThisBuf;
        if (lCountOctetToRead == lAvailableOnThisBuf) return lReturn;
        lPosOctetToRead += lAvailableOnThisBuf;
        lCountOctetToRead -= lAvailableOnThisBuf;
      }
    }

    // Lecture des octets de la source
    if (in != null) {
      // Source bytes go straight into the caller's array and are then copied into the cache.
      int lLus = in.read(pB, lPosOctetToRead, lCountOctetToRead);
      if (lLus == -1) {
        in.close();
        in = null;
        return ((lReturn > 0) ? lReturn : -1);
      }

      // Stockage en mémoire des octets lus
      if (lLus < lCountOctetToRead) {
        lCountOctetToRead = lLus;
        if (lLus == 0) return lReturn;
      }
      lBuf = fBuf[fCountBuf];
      lReturn += lCountOctetToRead;
      lAvailableOnThisBuf = lBuf.length - fCount;

      // Fills the current chunk and fetches another while data remains. E.g. fCount 4000 and 200
      // new bytes in a 4096-byte chunk: 96 fill it, a new chunk takes 104, and fCount and fPos end
      // at 104.
      while (lCountOctetToRead >= lAvailableOnThisBuf) {
        System.arraycopy(pB, lPosOctetToRead, lBuf, fCount, lAvailableOnThisBuf);
        xGetNextBuf();
        lBuf = fBuf[fCountBuf];
        if (lCountOctetToRead == lAvailableOnThisBuf) {
          // Exact fill: the new chunk is empty and the read position moves onto it.
          fPos = fCount;
          fPosBuf = fCountBuf;
          return lReturn;
        } else {
          lPosOctetToRead += lAvailableOnThisBuf;
          lCountOctetToRead -= lAvailableOnThisBuf;
          lAvailableOnThisBuf = lBuf.length;
        }
      }

      System.arraycopy(pB, lPosOctetToRead, lBuf, fCount, lCountOctetToRead);
      fCount += lCountOctetToRead;
      fPos = fCount;
      return lReturn;
    }
    // With no source left, returns -1 only when nothing was copied.
    return ((((lReturn > 0) ? lReturn : -1)));
  }

  @Override
  public void reset() throws IOException {
    fPosBuf = fMarkBuf;
    fPos = fMark;
  }

  @Override
  public final long skip(long pN) throws IOException {
    // Always fails, and is final so subclasses keep this behaviour.
    throw new IOException("skip not implemented in " + getClass().getName());
  }

  /**
   * Returns the chunks below the last one to the pool, zeroes both the cache end and the read
   * position, and closes and drops the source, ignoring close errors.
   */
  public void hPurge() {
    for (int i = 0; i < fCountBuf; i++) {
      fPoolBuf.hFreeBytes(fBuf[i]);
      fBuf[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
    fPosBuf = 0;
    fPos = 0;
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
      }
      in = null;
    }
  }

  public void hResetZero() throws IOException {
    // Rewinds to the first cached byte, so everything read so far is replayed before the source
    // continues.
    fPos = 0;
    fPosBuf = 0;
  }

  /**
   * Detaches the source and returns it to the caller after reading one byte. On end or a read
   * error the source is closed and null is returned. Otherwise the byte is cached so it stays
   * readable here, and the caller continues from the byte after it.
   */
  public InputStream hStopReadSource() throws IOException {
    InputStream lAsyncIs = in;
    if (in != null) {
      int lRet = -1;
      try {
        lRet = in.read();
      } catch (Exception ex) {
      }
      if (lRet == -1) {
        in.close();
        in = null;
        lAsyncIs = null;
      } else {
        fBuf[fCountBuf][fCount++] = (byte) lRet;
        if (fCount >= fBuf[fCountBuf].length) {
          // xGetNextBuf moves the read chunk to the new one, so the read chunk index is restored
          // afterwards.
          int lPosBuf = fPosBuf;
          xGetNextBuf();
          fPosBuf = lPosBuf;
        }
        in = null;
      }
    }
    return lAsyncIs;
  }

  protected final void xGetNextBuf() {
    fCountBuf++;
    // Moves the read position to the new chunk too; the read paths call this only while their
    // position is at the cache end.
    fPosBuf = fCountBuf;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      byte[][] newBuf = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, newBuf, 0, fCountBuf);
      fBuf = newBuf;
    }
    fBuf[fCountBuf] = fPoolBuf.hGetBytes4096();
  }

}
