package eu.velvevo.fw.stream.bytes;

import eu.velvevo.fw.pools.PoolBuffers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.Checksum;

/**
 * Bytes are kept in a list of 64 KiB pool buffers. Every buffer before index fCountBuf is full,
 * and only the buffer at fCountBuf is partly filled (fCount bytes).
 */
public class OutputStreamBlob extends OutputStream implements IBlob {
  //  longueur d'un buffer standard
  protected static final int sLengthBuf = 65536;

  //  12 buffers de 64k au départ, doublé si besoin
  protected byte[][] fBuf = new byte[12][];

  //  indice du buffer courant dans le tableau
  protected int fCountBuf = -1;

  //  offset courant dans le buffer courant
  protected int fCount = 0;

  protected String fContentType = null;

  /**
   * Passe à true au premier accès au contenu, juste avant l'appel de {@link #fillLazyBlob()}.
   */
  protected boolean fFilled = false;

  /**
   * This reader works straight on the owner's live buffers, so bytes written after it was created
   * become readable, and closeStream under it changes what it sees.
   */
  public class XBufferInputStream extends InputStream {
    //  pos du buf courant dans fBuff
    protected int fPosBuf = 0;

    //  position courante dans le sous buffer fPosBuff
    protected int fPos = 0;

    //  Marks
    protected int fMarkBuf = 0;
    protected int fMark = 0;

    boolean fCloseBufferStream = false;

    public XBufferInputStream(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int available() throws IOException {
      int vRest;

      //  prévu 64k mais s'ajuste à la fin du stream
      vRest = (fPosBuf < fCountBuf) ? sLengthBuf - fPos : fCount - fPos;

      //  tous les autres buffs
      for(int i = fPosBuf + 1; i < fCountBuf; i++) {
        vRest += sLengthBuf;
      }
      //  et finir par on buff plus petit dernier
      if(fCountBuf > fPosBuf) {
        vRest += fCount;
      }
      return vRest;

    }

    @Override
    public int read() throws IOException {
      // Full buffers are read to their end, then the read steps to the next one. Only in the last
      // buffer does fCount limit the read.
      if(fPosBuf < fCountBuf) {
        if(fPos < sLengthBuf) {
          return OutputStreamBlob.this.fBuf[fPosBuf][fPos++] & 0xFF;
        }
        fPosBuf++;
        fPos = 0;
        if(fPosBuf < fCountBuf) {
          return OutputStreamBlob.this.fBuf[fPosBuf][fPos++] & 0xFF;
        }
      }
      //  met au derniers octets du dernier buffer sinon raf
      if(fPos < fCount) {
        return OutputStreamBlob.this.fBuf[fPosBuf][fPos++] & 0xFF;
      }
      //  end !
      return -1;
    }

    @Override
    public int read(byte[] pBytes, int pOff, int pLen) throws IOException {

      int vRest = 0;
      //  encore des buffer
      while(fPosBuf < fCountBuf) {
        //  on remplit le buffer ?
        if(fPos < sLengthBuf) {
          //  read max
          int vLen = Math.min(pLen, sLengthBuf - fPos);
          System.arraycopy(OutputStreamBlob.this.fBuf[fPosBuf], fPos, pBytes, pOff, vLen);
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
        System.arraycopy(OutputStreamBlob.this.fBuf[fPosBuf], fPos, pBytes, pOff, vLen);
        fPos += vLen;
        vRest += vLen;
        return vRest;
      }
      // -1 marks end of stream only when nothing at all was copied.
      return (vRest == 0) ? -1 : vRest;
    }

    @Override
    public long skip(long n) throws IOException {
      return super.skip(n); // TODO : optimiser pour skip !
    }

    //  TODO : demander le marquage dans le constructeur pour le reprendre ici dans un marqueur
    @Override
    public void mark(int readlimit) {
      // A mark is just a saved position. readlimit is ignored because the data stays in memory.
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
      // The reader frees the owner's buffers only when this was asked for at creation.
      if(fCloseBufferStream) {
        OutputStreamBlob.this.closeStream();
      }
    }

  }

  public OutputStreamBlob() {
    // The first buffer is taken at construction, so fBuf[fCountBuf] always exists for writes.
    xGetNextBuf();
  }

  @Override
  public int getLength() {
    xFillIfNeeded();
    // Example: two full buffers plus 10 bytes gives 2*65536+10 = 131082. An int limits the total
    // to under 2 GiB.
    return fCountBuf * sLengthBuf + fCount;
  }

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) {
    xFillIfNeeded();
    return new XBufferInputStream(pCloseWhenInputStreamIsClosed);
  }

  // -- Methode de la classe OutputStream -- //

  public void close() throws IOException {
    // rien (on pourrait vider les buffers !)
  }

  @Override
  public void flush() throws IOException {
    // rien
  }

  @Override
  public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
    // Test des paramètres
    if((pOff < 0) || (pOff > pBytes.length) || (pLen < 0) || (pOff + pLen > pBytes.length) || (pOff + pLen < 0)) {
      throw new IndexOutOfBoundsException();
    }
    while(pLen > 0) {
      // The next buffer is taken only when data remains, so an exact fill leaves a full last
      // buffer and no empty one.
      if(fCount >= sLengthBuf) {
        xGetNextBuf();
      }
      int vLen = Math.min(pLen, sLengthBuf - fCount);
      System.arraycopy(pBytes, pOff, fBuf[fCountBuf], fCount, vLen);
      fCount += vLen;
      pLen -= vLen;
      pOff += vLen;
    }
  }

  @Override
  public void write(byte[] pBytes) throws IOException {
    write(pBytes, 0, pBytes.length);
  }

  @Override
  public void write(int pByte) throws IOException {
    if(fCount >= sLengthBuf) {
      xGetNextBuf();
    }
    fBuf[fCountBuf][fCount++] = (byte) pByte;
  }

  /**
   * Ecrit dans ce blob tout le contenu de pInput, lu directement dans les buffers du pool.
   * 
   * @param pCloseInput ferme pInput en fin de lecture, même en cas d'échec.
   * @throws UncheckedIOException si la lecture échoue.
   */
  public void writeFrom(InputStream pInput, boolean pCloseInput) {
    try {
      try {
        while(true) {
          if(fCount >= sLengthBuf) {
            xGetNextBuf();
          }
          int vRead = pInput.read(fBuf[fCountBuf], fCount, sLengthBuf - fCount);
          if(vRead < 0) {
            break;
          }
          fCount += vRead;
        }
      }
      finally {
        if(pCloseInput) {
          pInput.close();
        }
      }
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Indique si le contenu a été demandé, et donc produit par {@link #fillLazyBlob()}.
   */
  public boolean isFilled() {
    return fFilled;
  }

  /**
   * Produit le contenu d'un blob paresseux en l'écrivant dans ce blob ; appelé une seule fois, au
   * premier accès au contenu. Ici le contenu est écrit directement par l'appelant : rien à produire.
   */
  protected void fillLazyBlob() {
  }

  protected final void xFillIfNeeded() {
    if(!fFilled) {
      fFilled = true;
      fillLazyBlob();
    }
  }

  /**
   * Passe au buffer suivant
   */
  protected final void xGetNextBuf() {
    fCountBuf++;
    fCount = 0;
    // The array of buffers doubles when full. Index 12 grows it to 24, keeping the 12 existing
    // references.
    if(fBuf.length <= fCountBuf) {
      // Doublement de la taille du tableau...
      byte[][] vNew = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    // Récupération du buffer dans le pool
    fBuf[fCountBuf] = PoolBuffers.popBytes64k();
  }

  @Override
  public String toString() {
    xFillIfNeeded();
    byte[] vBytes = new byte[getLength()];
    for(int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, i * sLengthBuf, sLengthBuf);
    }
    // The last buffer is copied partly, with only its fCount bytes.
    System.arraycopy(fBuf[fCountBuf], 0, vBytes, fCountBuf * sLengthBuf, fCount);
    // This uses the platform default charset.
    return new String(vBytes);
  }

  public String toString(String pEncoding) throws Exception {
    xFillIfNeeded();
    byte[] vBytes = new byte[getLength()];
    for(int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, i * sLengthBuf, sLengthBuf);
    }
    System.arraycopy(fBuf[fCountBuf], 0, vBytes, fCountBuf * sLengthBuf, fCount);
    return new String(vBytes, pEncoding);
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    xFillIfNeeded();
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
  public IBlob transformAsBlob() throws Exception {
    return this;
  }

  /**
   * Calcul la hashcode de cet object.
   * 
   * @param pCheckSum L'algorithme de calcul.
   * @throws Exception
   */
  @Override
  public void computeCheckSum(Checksum pCheckSum) throws Exception {
    xFillIfNeeded();
    for(int i = 0; i < fCountBuf; i++) {
      pCheckSum.update(fBuf[i], 0, sLengthBuf);
    }
    if(fCount > 0) {
      pCheckSum.update(fBuf[fCountBuf], 0, fCount);
    }
  }

  @Override
  public void closeStream() {
    // Remet tout les buffers dans le pool...
    byte[][] vBytes = fBuf;
    // A partir du buffer 1 !
    for(int i = 1; i <= fCountBuf; i++) {
      PoolBuffers.freeBytes(vBytes[i]);
      vBytes[i] = null; // RAF et GC !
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
