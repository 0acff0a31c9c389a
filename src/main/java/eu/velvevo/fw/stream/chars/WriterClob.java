package eu.velvevo.fw.stream.chars;

import eu.velvevo.fw.pools.PoolBuffers;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

/**
 * Permet de stocker le contenu d'un flux de caractères en mémoire.
 * 
 */
public class WriterClob extends Writer implements IClob {

  //  longueur d'un buffer standard
  protected static final int sLengthBuf = 4096;

  protected PoolBuffers fPoolBuf = null;

  /**
   * 4096-char pool buffers. Every buffer before fCountBuf is full, and only the one at fCountBuf
   * holds fCount chars.
   */
  protected char[][] fBuf = new char[12][];

  //  indice du buffer courant dans le tableau
  protected int fCountBuf = -1;

  //  offset courant dans le buffer courant
  protected int fCount = 0;

  protected String fContentType = null;

  /**
   * This reader reads the live buffers of its WriterClob. Later writes become visible, and
   * closeStream resets them.
   */
  public class XBufferReader extends Reader {
    //  pos du buf courant dans fBuff
    protected int fPosBuf = 0;

    //  position courante dans le sous buffer fPosBuff
    protected int fPos = 0;

    //  Marks
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    protected boolean fCloseBufferStream = false;

    public XBufferReader(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int read() throws IOException {
      if(fPosBuf < fCountBuf) {
        if(fPos < sLengthBuf) {
          return fBuf[fPosBuf][fPos++];
        }
        fPosBuf++;
        fPos = 0;
        if(fPosBuf < fCountBuf) {
          return fBuf[fPosBuf][fPos++];
        }
      }
      //  met au derniers octets du dernier buffer sinon raf
      if(fPos < fCount) {
        return fBuf[fPosBuf][fPos++];
      }
      //  end !
      return -1;
    }

    @Override
    public int read(char[] pChars, int pOff, int pLen) throws IOException {

      int vRest = 0;
      //  encore des buffer
      while(fPosBuf < fCountBuf) {
        //  on remplit le buffer ?
        if(fPos < sLengthBuf) {
          //  read max
          int vLen = Math.min(pLen, sLengthBuf - fPos);
          System.arraycopy(fBuf[fPosBuf], fPos, pChars, pOff, vLen);
          fPos += vLen;
          vRest += vLen;
          //  on a tout lu, end !
          if(vLen == pLen) {
            return vRest;
          }
          pOff += vLen;
          pLen -= vLen;
        }
        fPosBuf++;
        fPos = 0;
      }
      //  ici le dernier buffer
      if(fPos < fCount) {
        int vLen = Math.min(pLen, fCount - fPos);
        System.arraycopy(fBuf[fPosBuf], fPos, pChars, pOff, vLen);
        fPos += vLen;
        vRest += vLen;
        return vRest;
      }
      // -1 is returned only when no char was copied.
      return (vRest == 0) ? -1 : vRest;
    }

    @Override
    public boolean ready() throws IOException {
      // The content is always in memory, so a read never blocks.
      return true;
    }

    @Override
    public long skip(long n) throws IOException {
      return super.skip(n);
    }

    @Override
    public void mark(int readlimit) {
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
      if(fCloseBufferStream) {
        WriterClob.this.closeStream();
      }
    }

  }

  public WriterClob() {
    xGetNextBuf();
  }

  @Override
  public int length() {
    return fCountBuf * sLengthBuf + fCount;
  }

  @Override
  public char charAt(int pIndex) {
    // Example: index 5000 gives buffer 1 at offset 904.
    int vIdxBuf = pIndex / sLengthBuf;
    int vOffset = pIndex % sLengthBuf;
    if(vIdxBuf > fCountBuf) {
      throw new IndexOutOfBoundsException();
    }
    // Within the last buffer, only offsets below fCount hold data.
    if(vIdxBuf == fCountBuf && vOffset >= fCount) {
      throw new IndexOutOfBoundsException();
    }
    return fBuf[vIdxBuf][vOffset];
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    // This builds the whole string on every call.
    return this.toString().subSequence(pStart, pEnd);
  }

  @Override
  public Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new XBufferReader(pCloseWhenInputStreamIsClosed);
  }

  @Override
  public void close() throws IOException {
    // rien (on pourrait vider les buffers !)
  }

  @Override
  public void flush() throws IOException {
    // rien
  }

  @Override
  public void write(char[] pChars, int pOff, int pLen) throws IOException {
    // Test des paramètres
    if((pOff < 0) || (pOff > pChars.length) || (pLen < 0) || (pOff + pLen > pChars.length) || (pOff + pLen < 0)) {
      throw new IndexOutOfBoundsException();
    }
    while(pLen > 0) {
      // A new buffer is taken only when chars remain, so no empty trailing buffer is left.
      if(fCount >= sLengthBuf) {
        xGetNextBuf();
      }
      int vLen = Math.min(pLen, sLengthBuf - fCount);
      System.arraycopy(pChars, pOff, fBuf[fCountBuf], fCount, vLen);
      fCount += vLen;
      pLen -= vLen;
      pOff += vLen;
    }
  }

  @Override
  public void write(char[] pChars) throws IOException {
    write(pChars, 0, pChars.length);
  }

  @Override
  public void write(int pChar) throws IOException {
    if(fCount >= sLengthBuf) {
      xGetNextBuf();
    }
    fBuf[fCountBuf][fCount++] = (char) pChar;
  }

  /**
   * Passe au buffer suivant
   */
  protected final void xGetNextBuf() {
    fCountBuf++;
    fCount = 0;
    if(fBuf.length <= fCountBuf) {
      // Doublement de la taille du tableau...
      char[][] vNew = new char[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    // Récupération du buffer dans le pool
    fBuf[fCountBuf] = PoolBuffers.popChars4096();
  }

  @Override
  public String toString() {
    StringBuilder vBuf = new StringBuilder(length());
    for(int i = 0; i < fCountBuf; i++) {
      vBuf.append(fBuf[i], 0, sLengthBuf);
    }
    if(fCount > 0) {
      vBuf.append(fBuf[fCountBuf], 0, fCount);
    }
    return vBuf.toString();
  }

  @Override
  public void writeIn(Writer pStream) throws Exception {
    // Ecriture des buffers peuplés
    for(int i = 0; i < fCountBuf; i++) {
      pStream.write(fBuf[i], 0, sLengthBuf);
    }
    // Ecriture du dernier buffer
    if(fCount > 0) {
      pStream.write(fBuf[fCountBuf], 0, fCount);
    }
  }

  @Override
  public void writeToSaxHandler(ContentHandler pContentHandler) throws Exception {
    // Ecriture des buffers peuplés
    for(int i = 0; i < fCountBuf; i++) {
      // The content is sent to SAX in chunks of at most 4096 chars, so the handler may receive
      // several characters calls.
      pContentHandler.characters(fBuf[i], 0, sLengthBuf);
    }
    // Ecriture du dernier buffer
    if(fCount > 0) {
      pContentHandler.characters(fBuf[fCountBuf], 0, fCount);
    }
  }

  @Override
  public IClob transformAsClob() throws Exception {
    return this;
  }

  @Override
  public void closeStream() {
    // Remet tout les buffers dans le pool...
    char[][] vChars = fBuf;
    // A partir du buffer 1 !
    for(int i = 1; i <= fCountBuf; i++) {
      PoolBuffers.freeChars(vChars[i]);
      vChars[i] = null; // RAF et GC !
    }
    // retient rien
    fCountBuf = 0;
    fCount = 0;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  public void setContentType(String pContentType) {
    this.fContentType = pContentType;
  }

}
