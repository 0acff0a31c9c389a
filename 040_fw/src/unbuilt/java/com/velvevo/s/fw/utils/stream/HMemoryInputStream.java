/*
 * Wraps a source stream and keeps a copy of every byte it reads from it in chunks taken from an
 * HPoolBuffer, so the data can be read again. fBuf[0..fCountBuf] holds the chunks; fCountBuf is
 * the chunk being filled and fCount is how many bytes it holds; fPosBuf and fPos are the read
 * cursor. Reads replay recorded bytes first and only then pull from the source, recording what
 * they get. Because nothing is dropped, mark/reset and hResetZero can move the cursor back to any
 * earlier point.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HMemoryInputStream extends FilterInputStream {

  protected HPoolBuffer fPoolBuf = null;
  protected byte[][] fBuf = new byte[10][];
  protected int fCountBuf = -1;
  protected int fCount = 0;
  protected int fPosBuf = fCountBuf;
  protected int fPos = fCount;
  protected int fMarkBuf = 0;
  protected int fMark = 0;
  
  public HMemoryInputStream(final InputStream pInputSrc) {
    super(pInputSrc);
    fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }
  
  public HMemoryInputStream(final InputStream pInputSrc, HPoolBuffer pPoolBuffer) {
    super(pInputSrc);
    fPoolBuf = pPoolBuffer != null ? pPoolBuffer : HPoolBuffer.get();
    xGetNextBuf();
  }

  public int available() throws IOException {
    int vAvailable;
    /*
     * On calcule la taille des buffer deja effecte et non encore utilise
     */
    vAvailable = 0;
    for (int i=fPosBuf;i<fCountBuf;i++) {
      vAvailable += fBuf[i].length;
    }
    /*
     * Taille du buffer courant
     */
    vAvailable += (fCount - fPos);
    /*
     * Taille dispo en source
     */
    vAvailable += in != null ? in.available() : 0;
    return vAvailable;
  }
  
  public void close() throws IOException {
    if (in != null) read();
  }

  /**
   * The read limit is ignored, because every byte already read stays in the chunks.
   */
  public synchronized void mark(int pReadLimit) {
    fMarkBuf = fPosBuf;
    fMark = fPos;
  }

  public boolean markSupported() {
    return true;
  }

  public int read() throws IOException {
    byte vData;
    if (fPosBuf < fCountBuf) {
      vData = fBuf[fPosBuf][fPos];
      fPos++;
      // Once a full chunk is used up, the cursor moves to the start of the next one, which is
      // either full or the chunk being filled.
      if (fPos >= fBuf[fPosBuf].length) {
        fPosBuf++;
        fPos = 0;
      }
    }
    else if (fPos < fCount) {
      vData = fBuf[fPosBuf][fPos];
      fPos++;
    }
    else {
      // The cursor is now at the end of the recorded data, so fPosBuf equals fCountBuf and the new
      // byte is added to the chunk being filled.
      if (in == null) return -1;
      int vRead = in.read();
      if (vRead == -1){
        in.close();
        in = null;
        return -1;
      }
      vData = (byte) vRead;
      fBuf[fPosBuf][fCount++] = vData;
      if (fCount >= fBuf[fPosBuf].length) {
        xGetNextBuf();
      }
      fPos = fCount;
    }
    return vData & 0xFF;
  }

  public int read(final byte[] pData, final int pOffet, final int pLength) throws IOException {
    // ORing the values gives a negative number if any one of them is negative, including an offset
    // plus length that overflows or runs past the array. For example, offset 2 and length -1 fail.
    if ((pOffet | pLength | (pOffet + pLength) | (pData.length - (pOffet + pLength))) < 0) {
      throw new IndexOutOfBoundsException();
    }
    // Without this early return, a zero-length request would still go on to read the source.
    if (pLength == 0) return 0;
    int vRead=0;
       
    int vDispo, vPosDest, vResidu, vLoc;
    vPosDest = pOffet;
    vResidu = pLength;
    
    /*
     * On parcours les buffer deja effecte et non encore utilise
     */
    while (fPosBuf < fCountBuf) {
      vDispo = fBuf[fPosBuf].length - fPos;
      if (vDispo > vResidu) {
        System.arraycopy(fBuf[fPosBuf], fPos, pData, vPosDest, vResidu);
        vLoc = vRead + vResidu;
        fPos += vResidu;
        return vLoc;
      }
      System.arraycopy(fBuf[fPosBuf], fPos, pData, vPosDest, vDispo);
      vRead += vDispo;
      fPosBuf ++;
      fPos = 0;
      if (vResidu == vDispo) return vRead;
      vPosDest += vDispo;
      vResidu -= vDispo;
    }
    /*
     * Le buffer courant contient ptet de la donnée non encore lue
     */
    if (fPosBuf == fCountBuf && fCount > fPos) {
      vDispo = fCount - fPos;
      if (vDispo > vResidu) {
        System.arraycopy(fBuf[fPosBuf], fPos, pData, vPosDest, vResidu);
        vLoc = vRead + vResidu;
        fPos += vResidu;
        return vLoc;
      }
      System.arraycopy(fBuf[fPosBuf], fPos, pData, vPosDest, vDispo);
      fPos += vDispo;
      vRead += vDispo;
      if (vResidu == vDispo) return vRead;
      vPosDest += vDispo;
      vResidu -= vDispo;
    }
    /*
     * IL faut lire dans le flux source
     */
    if (in == null) return vRead > 0 ? vRead : -1;
    // Source bytes go straight into the caller's array and are then copied into the chunks below.
    vLoc = in.read(pData, vPosDest, vResidu);
    if (vLoc == -1) {
      in.close();
      in = null;
      return vRead > 0 ? vRead : -1;
    }
    // After a short read, only vLoc bytes are recorded.
    if (vLoc < vResidu) {
      if (vLoc == 0) return vRead;
      vResidu = vLoc;
    }
    vRead += vLoc;
    vDispo = fBuf[fCountBuf].length - fCount;
    // For example, if 4000 of 4096 bytes are filled and 200 bytes arrive, 96 bytes finish the
    // chunk and a new chunk is taken. The remaining 104 bytes are then copied after the loop,
    // leaving fCount at 104.
    while (vResidu >= vDispo) {
      System.arraycopy(pData, vPosDest, fBuf[fCountBuf], fCount, vDispo);
      xGetNextBuf();
      if (vResidu == vDispo) {
        // The data ended exactly at a chunk boundary, so the cursor moves to the start of the new
        // empty chunk.
        fPos = fCount;
        fPosBuf = fCountBuf;
        return vRead;
      }
      vPosDest += vDispo;
      vResidu -= vDispo;
      vDispo = fBuf[fCountBuf].length - fCount;
    }
    System.arraycopy(pData, vPosDest, fBuf[fCountBuf], fCount, vResidu);
    fCount += vResidu;
    fPos = fCount;
    return vRead;
  }

  public void reset() throws IOException {
    fPosBuf = fMarkBuf;
    fPos = fMark;
  }
  
  public final long skip(long pLength) throws IOException {
    throw new IOException("skip not implemented in "+getClass().getName());
  }

  /**
   * On libère tous les buffers alloués
   */
  public void hPurge(){
    for (int i=0;i < fCountBuf;i++){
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
      }
      catch (Exception e) {}
      in = null;
    }
  }
  
  /**
   * Moves the cursor back to the start of the recorded data and leaves the mark unchanged.
   */
  public void hResetZero() throws IOException {
    fPos = 0;
    fPosBuf = 0;
  }
  
  public InputStream hStopReadSource() throws IOException {
    // Reads one byte to check whether the source has ended. A read error counts as the end. If
    // data remains, that byte is recorded and the source is handed back to the caller, and this
    // stream stops reading from it.
    InputStream vIn = in;
    if (in != null) {
      int vRead = -1;
      try {
        vRead = in.read();      
      }
      catch (Exception e) {}
      if (vRead == -1){
        in.close();
        in = null;
        vIn = null;
      }
      else {
        fBuf[fCountBuf][fCount++] = (byte) vRead;
        if (fCount >= fBuf[fCountBuf].length) {
          // xGetNextBuf moves the cursor to the new chunk, so the caller's cursor is saved here
          // and put back after the call.
          int vPosBuf = fPosBuf;
          xGetNextBuf();
          fPosBuf = vPosBuf;
        }
        in = null;
      }
    }
    return vIn;
  }

  /**
   * Starts a new chunk to fill and puts the cursor on it. Callers set fPos themselves. When the
   * array of chunks is full, its size doubles; for example, 10 slots become 20.
   */
  protected final void xGetNextBuf(){
    fCountBuf ++;
    fPosBuf = fCountBuf;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      byte[][] vBuf = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vBuf, 0, fCountBuf);
      fBuf = vBuf;
    }
    fBuf[fCountBuf] = fPoolBuf.hGetBytes4096();
  }

}
