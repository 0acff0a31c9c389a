package eu.velvevo.fw.stream.bytes;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Input stream qui réimplémente tous les moyens existants de {@link InputStream}
 * en conservant toutes les données lues dans des buffers de 64ko issus du pool.
 * 
 * @see PoolBuffers
 */
public class FullBufferedInputStream extends FilterInputStream {

  /**
   * Nothing read is ever discarded: data is chained in pooled 64k buffers so reset and rewind can
   * return to any earlier position. fCountBuf and fCount are the buffer being filled and its fill
   * count; fPosBuf and fPos are the read position. Buffers before fCountBuf are always full.
   */
  protected byte[][] fBuf;

  protected int fCountBuf;

  protected int fCount;

  protected int fPosBuf;

  protected int fPos;

  protected int fMarkBuf;

  protected int fMark;

  protected boolean fLastRead;

  public FullBufferedInputStream(InputStream pIn) {
    super(pIn);
    fBuf = new byte[10][];
    // Starting at -1 lets xGetNextBuf move to index 0 for the first buffer.
    fCountBuf = -1;
    fCount = 0;
    fPosBuf = fCountBuf;
    fPos = fCount;
    fMarkBuf = 0;
    fMark = 0;
    fLastRead = false;
    // premier buffer
    xGetNextBuf();
  }

  @Override
  public int available() throws IOException {
    int vRes = 0;
    for (int i = fPosBuf; i < fCountBuf; i++) {
      vRes = vRes + fBuf[i].length;
    }
    return (vRes + fCount - fPos) + (in != null ? in.available() : 0);
  }

  @Override
  public void close() throws IOException {
    // Unless rewindForLastRead was called, close frees nothing so the buffered data stays
    // replayable; the single read closes and drops the source when it is at its end.
    if (fLastRead) {
      destroy();
    } else if (in != null) {
      read();
    }
  }

  @Override
  public void mark(int readlimit) {
    // readlimit is ignored because every byte is kept anyway.
    fMarkBuf = fPosBuf;
    fMark = fPos;
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  /**
   * Renvoie un byte ou -1 si fin de flux.
   */
  @Override
  public int read() throws IOException {
    byte vRes;
    if (fPosBuf < fCountBuf) {
      // encore des données dans buffer
      vRes = fBuf[fPosBuf][fPos];
      fPos++;
      if (fPos >= fBuf[fPosBuf].length) {
        fPosBuf++;
        fPos = 0;
      }
    } else {
      if (fPos < fCount) {
        // encore des données dans buffer
        vRes = fBuf[fPosBuf][fPos];
        fPos++;
      } else {
        // pas de données dans buffer.
        if (in == null) {
          // retourne -1
          return -1;
        }
        // Each byte taken from the source is appended to the current buffer so it can be replayed
        // after reset.
        int vRead = in.read();
        if (vRead == -1) {
          // rien de nouveau
          in.close();
          in = null;
          return -1;
        }
        vRes = (byte) vRead;
        // remet dans le buffer
        fBuf[fPosBuf][fCount++] = vRes;
        if (fCount >= fBuf[fPosBuf].length) {
          xGetNextBuf();
        }
        // At the read frontier the read position always equals the fill count, including position
        // 0 of a newly allocated buffer.
        fPos = fCount;
      }
    }
    return vRes & 0xFF;
  }

  /**
   * Renvoie le nombre de bytes lus ou -1 si fin de flux.
   */
  @Override
  public int read(byte[] pB, int pOff, int pLen) throws IOException {
    // ORing the values gives a negative result if any is negative, which also catches an int
    // overflow of pOff + pLen.
    if ((pOff | pLen | (pOff + pLen) | (pB.length - (pOff + pLen))) < 0) {
      throw new IndexOutOfBoundsException();
    } else if (pLen == 0) {
      return 0;
    }
    int vNbRead = 0;
    int vOff = pOff;
    int vLen = pLen;
    // Controle si données déjà présentes dans buffer.
    while (fPosBuf < fCountBuf) {
      // Données dans buffer.
      int vDispo = fBuf[fPosBuf].length - fPos;
      // Strict comparison: when exactly the rest of the buffer is wanted, the code below also
      // moves to the next buffer.
      if (vDispo > vLen) {
        // données dispo plus grandes que demandées
        System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vLen);
        vNbRead = vNbRead + vLen;
        fPos = fPos + vLen;
        return vNbRead;
      }
      // Ajoute au dispo du buffer
      System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vDispo);
      vNbRead = vNbRead + vDispo;
      fPosBuf++;
      fPos = 0;
      if (vLen == vDispo) {
        // fini
        return vNbRead;
      }
      vOff = vOff + vDispo;
      vLen = vLen - vDispo;
    }
    if (fPosBuf == fCountBuf) {
      if (fCount > fPos) {
        // Derniere portion dispo
        int vDispo = fCount - fPos;
        if (vDispo > vLen) {
          // données dispo plus grandes que demandées
          System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vLen);
          vNbRead = vNbRead + vLen;
          fPos = fPos + vLen;
          return vNbRead;
        }
        // On manque de buffer !!!
        System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vDispo);
        fPos = fPos + vDispo;
        vNbRead = vNbRead + vDispo;
        if (vLen == vDispo) {
          // fini
          return vNbRead;
        }
        vOff = vOff + vDispo;
        vLen = vLen - vDispo;
      }
    }
    // Ajoute le reste au buffer.
    if (in != null) {
      // Reads straight into the caller's array, then copies into the internal buffers so the data
      // stays replayable.
      int vRead = in.read(pB, vOff, vLen);
      if (vRead == -1) {
        // rien de nouveau
        in.close();
        in = null;
        return (vNbRead > 0 ? vNbRead : -1);
      } else {
        if (vRead < vLen) {
          // lecture partielle : laisse la main aux autres threads
          Thread.yield();
          if (vRead == 0) {
            // fini
            return vNbRead;
          }
          // Only the bytes actually read are copied into the buffers.
          vLen = vRead;
        }
        vNbRead = vNbRead + vRead;
        // complète le ou les buffers manquants
        int vDispo = fBuf[fCountBuf].length - fCount;
        // With >=, exactly filling the current buffer moves on to a new one, so fCount stays below
        // the buffer length.
        while (vLen >= vDispo) {
          // place et avance buffer
          System.arraycopy(pB, vOff, fBuf[fCountBuf], fCount, vDispo);
          xGetNextBuf();
          if (vLen == vDispo) {
            // fini
            return vNbRead;
          }
          vOff = vOff + vDispo;
          vLen = vLen - vDispo;
          // Every buffer after the first one filled here is new and empty, so all 65536 bytes are
          // available.
          vDispo = fBuf[fCountBuf].length;
        }
        // Rempli dernier buffer.
        System.arraycopy(pB, vOff, fBuf[fCountBuf], fCount, vLen);
        fCount += vLen;
        fPos = fCount;
      }
      return vNbRead;
    } else {
      return (vNbRead > 0 ? vNbRead : -1);
    }
  }

  @Override
  public void reset() throws IOException {
    fPosBuf = fMarkBuf;
    fPos = fMark;
  }

  /**
   * Renvoie le nombre de bytes sautés ou -1 si fin de flux.
   */
  @Override
  public long skip(long pLen) throws IOException {
    if (pLen == 0) {
      return 0;
    }
    long vLen = pLen;
    long vNbRead = 0;
    // Controle si données déjà présentes dans buffer.
    while (fPosBuf < fCountBuf) {
      // Données dans buffer.
      int vDispo = fBuf[fPosBuf].length - fPos;
      if (vDispo > vLen) {
        // données dispo plus grandes que demandées
        vNbRead = vNbRead + vLen;
        fPos = (int) (fPos + vLen);
        return vNbRead;
      }
      // Ajoute au dispo du buffer
      vNbRead = vNbRead + vDispo;
      fPosBuf++;
      fPos = 0;
      if (vLen == vDispo) {
        // fini
        return vNbRead;
      }
      vLen = vLen - vDispo;
    }
    if (fPosBuf == fCountBuf) {
      if (fCount > fPos) {
        // Derniere portion dispo
        int vDispo = fCount - fPos;
        if (vDispo > vLen) {
          // données dispo plus grandes que demandées
          vNbRead = vNbRead + vLen;
          fPos = (int) (fPos + vLen);
          return vNbRead;
        }
        // On manque de buffer !!!
        fPos = fPos + vDispo;
        vNbRead = vNbRead + vDispo;
        if (vLen == vDispo) {
          // fini
          return vNbRead;
        }
        vLen = vLen - vDispo;
      }
    }
    // Ajoute le reste au buffer.
    if (in != null) {
      while (vLen > 0) {
        int vDispo = fBuf[fCountBuf].length - fCount;
        while ((vLen > 0) && (vLen >= vDispo)) {
          // Skipped bytes are still read into the internal buffers, so reset can go back before
          // them.
          int vRead = in.read(fBuf[fCountBuf], fCount, vDispo);
          if (vRead == -1) {
            // rien de nouveau
            in.close();
            in = null;
            return (vNbRead > 0 ? vNbRead : -1);
          } else {
            if (vRead < vDispo) {
              // lecture partielle : laisse la main aux autres threads
              Thread.yield();
              if (vRead == 0) {
                // fini
                return vNbRead;
              }
              // remplit le buffer et attend le prochain
              fCount = fCount + vRead;
              fPos = fCount;
            } else {
              // buffer plein
              xGetNextBuf();
            }
          }
          vNbRead = vNbRead + vRead;
          vLen = vLen - vRead;
          vDispo = fBuf[fCountBuf].length - fCount;
        }
        if (vLen > 0) {
          // Rempli dernier buffer.
          int vRead = in.read(fBuf[fCountBuf], fCount, (int) vLen);
          if (vRead == -1) {
            // rien de nouveau
            in.close();
            in = null;
            return (vNbRead > 0 ? vNbRead : -1);
          } else {
            if (vRead < vLen) {
              // lecture partielle : laisse la main aux autres threads
              Thread.yield();
              if (vRead == 0) {
                // fini
                return vNbRead;
              }
            }
          }
          vNbRead = vNbRead + vRead;
          vLen = vLen - vRead;
          fCount += vRead;
          fPos = fCount;
        }
      }
      return vNbRead;
    } else {
      return (vNbRead > 0 ? vNbRead : -1);
    }
  }

  /**
   * End of use. Close stream.
   */
  public void destroy() {
    // <= because fCountBuf is the index of the current buffer. Afterwards no buffer remains, so
    // the stream must not be read again.
    for (int i = 0; i <= fCountBuf; i++) {
      PoolBuffers.freeBytes(fBuf[i]);
      fBuf[i] = null;
    }
    fMark = 0;
    fMarkBuf = 0;
    fCountBuf = 0;
    fCount = 0;
    fPosBuf = 0;
    fPos = 0;
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      in = null;
    }
  }

  /**
   * Rewind the stream without closing it.
   */
  public void rewind() {
    // The mark is cleared too. Buffered data and the source are untouched, so reading continues
    // from the source after the replay.
    fMark = 0;
    fMarkBuf = 0;
    fPos = 0;
    fPosBuf = 0;
  }

  /**
   * Like {@link #rewind} but after this method, {@link #close()} is same
   * {@link #destroy()}
   * 
   * @throws IOException
   */
  public void rewindForLastRead() throws IOException {
    rewind();
    fLastRead = true;
  }

  /**
   * Rend tout le contenu du flux dans un blob, depuis le premier octet : les données déjà
   * bufferisées puis le reste de la source, qui est fermée. Ce flux est ensuite détruit.
   * 
   * @throws UncheckedIOException si la lecture de la source échoue.
   */
  public IBlob asBlobAndDestroy() {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    try {
      for (int i = 0; i < fCountBuf; i++) {
        vBlob.write(fBuf[i], 0, fBuf[i].length);
      }
      vBlob.write(fBuf[fCountBuf], 0, fCount);
      if (in != null) {
        InputStream vIn = in;
        in = null;
        vBlob.writeFrom(vIn, true);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      destroy();
    }
    return vBlob;
  }

  /**
   * Use in encoder to pass the sub input stream to another encoder. Returns the
   * sub input stream, or null if it is exhausted or already disconnected. After
   * this call, this stream no longer reads from the sub input stream.
   */
  public InputStream disconnectSubInputStream() throws IOException {
    InputStream vIn = in;
    if (in != null) {
      int vRead = -1;
      try {
        // One byte is read to detect end of source. A read failure is only logged and treated as
        // end. If the byte exists, it is kept here, so the returned stream starts just after it.
        vRead = in.read();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      if (vRead == -1) {
        in.close();
        in = null;
        vIn = null;
      } else {
        fBuf[fCountBuf][fCount++] = (byte) vRead;
        if (fCount >= fBuf[fCountBuf].length) {
          int vPosBuf = fPosBuf;
          int vPos = fPos;
          xGetNextBuf();
          fPosBuf = vPosBuf;
          fPos = vPos;
        }
        in = null;
      }
    }
    return vIn;
  }

  /**
   * Alloue le prochain buffer dans la liste.
   * <p>
   * Doit gérer l'agrandissement du buffer aussi. fBuf[i] peut être NULL !!!!!
   * </p>
   */
  protected final void xGetNextBuf() {
    ++fCountBuf;
    fPosBuf = fCountBuf;
    fCount = 0;
    fPos = fCount;
    // The buffer table doubles: with 10 slots, the 11th buffer (index 10) grows it to 20.
    if (fBuf.length <= fCountBuf) {
      // besoin d'agrandir la liste des buffers.
      byte[][] vNew = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    // A pooled buffer may hold old bytes; only the part up to fCount is ever read.
    fBuf[fCountBuf] = PoolBuffers.popBytes64k();
  }

}
