package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcContent;

import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.zip.Checksum;

/**
 * Lecture et écriture du contenu d'une source : par ses aspects {@link IStreamsAspect} et
 * {@link IWriteFromInputAspect} quand elle les fournit, sinon par ses flux d'octets.
 * <br>Un encodage null désigne celui de la plateforme.
 */
public class SrcFeatureStreams {

  /**
   * @return le contenu vu comme un blob, relu dans la source à chaque accès.
   */
  public static IBlob wrapSrcAsBlob(ISrcContent pSrc) {
    // No stream is opened here. Each access to the blob opens a new one.
    return new SrcContentBlob(pSrc);
  }

  /**
   * Remplace le contenu de pSrc par celui de pInput, qui est fermé.
   */
  public static void writeFrom(ISrcContent pSrc, InputStream pInput) throws Exception {
    // The aspect takes precedence over the byte stream, and it reads and closes pInput itself.
    IWriteFromInputAspect vAspect = pSrc.getAspect(IWriteFromInputAspect.TYPE);
    if (vAspect != null) {
      vAspect.writeFrom(pInput);
      return;
    }
    OutputStream vOut = pSrc.newOutputStream(false);
    if (vOut == null) {
      // pInput is closed before throwing, as this method promises to close it on every path.
      pInput.close();
      throw new IOException("Content '" + pSrc + "' is not writable.");
    }
    try {
      StreamUtils.write(pInput, vOut);
    } finally {
      // Closed in finally so the output is released even when the copy fails.
      vOut.close();
    }
  }

  /**
   * @return un lecteur du contenu, null si le contenu n'est pas lisible.
   */
  public static Reader newReader(ISrcContent pSrc, String pEncoding) throws Exception {
    IStreamsAspect vAspect = pSrc.getAspect(IStreamsAspect.TYPE);
    if (vAspect != null) return vAspect.newReader(pEncoding);
    InputStream vIn = pSrc.newInputStream(false);
    if (vIn == null) return null;
    // A null encoding gives the platform default charset.
    return new InputStreamReader(vIn, xCharset(pEncoding));
  }

  /**
   * @return un écrivain qui remplace le contenu.
   */
  public static Writer newWriter(ISrcContent pSrc, String pEncoding) throws Exception {
    IStreamsAspect vAspect = pSrc.getAspect(IStreamsAspect.TYPE);
    // The aspect gets a resolved charset name, so a null encoding reaches it as the platform
    // default's name.
    if (vAspect != null) return vAspect.newWriter(xCharset(pEncoding).name());
    OutputStream vOut = pSrc.newOutputStream(false);
    if (vOut == null) throw new IOException("Content '" + pSrc + "' is not writable.");
    return new OutputStreamWriter(vOut, xCharset(pEncoding));
  }

  /**
   * @return un écrivain à la suite du contenu existant.
   */
  public static Writer newWriterAppend(ISrcContent pSrc, String pEncoding) throws Exception {
    IStreamsAspect vAspect = pSrc.getAspect(IStreamsAspect.TYPE);
    // There is no byte-stream fallback for appending: without the aspect this always throws.
    if (vAspect == null) throw new IOException("Content '" + pSrc + "' can't be written in append mode.");
    return vAspect.newWriterAppend(xCharset(pEncoding).name());
  }

  /**
   * Lit tout le contenu en caractères.
   * 
   * @param pSizeHint taille attendue (en général la taille du contenu), pour dimensionner le tampon.
   * @return les caractères lus, prêts à être lus depuis la position 0 ; vide si le contenu n'est pas
   * lisible.
   */
  public static CharBuffer getAsCharBuffer(ISrcContent pSrc, String pEncoding, int pSizeHint) throws Exception {
    // Floored at 16 so a zero or negative hint still gives a usable buffer. For example, hint 0
    // gives capacity 16.
    CharBuffer vBuf = CharBuffer.allocate(Math.max(pSizeHint, 16));
    Reader vReader = newReader(pSrc, pEncoding);
    if (vReader != null) {
      try {
        // The buffer grows right after the read that fills it, so the next read always has room.
        // Only -1 ends the loop.
        while (vReader.read(vBuf) >= 0) {
          if (!vBuf.hasRemaining()) {
            // Capacity doubles, 16 → 32 → 64 → 128, so 100 characters end in a 128-character
            // buffer.
            CharBuffer vBigger = CharBuffer.allocate(vBuf.capacity() * 2);
            // Flipping first means only the characters actually read are copied into the bigger
            // buffer.
            vBuf.flip();
            vBigger.put(vBuf);
            vBuf = vBigger;
          }
        }
      } finally {
        vReader.close();
      }
    }
    // Sets position 0 and limit to the count read. Unreadable content gives an empty buffer.
    vBuf.flip();
    return vBuf;
  }

  protected static Charset xCharset(String pEncoding) {
    return pEncoding != null ? Charset.forName(pEncoding) : Charset.defaultCharset();
  }

  /**
   * Blob sur le contenu d'une source : longueur et type sont ceux de la source au moment de l'appel,
   * chaque accès rouvre un flux de lecture.
   */
  protected static class SrcContentBlob implements IBlob {

    protected final ISrcContent fSrc;

    protected SrcContentBlob(ISrcContent pSrc) {
      fSrc = pSrc;
    }

    public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
      InputStream vIn = fSrc.newInputStream(false);
      // Each call opens a new stream, which the caller must close.
      if (vIn == null) throw new IOException("Content '" + fSrc + "' is not readable.");
      return vIn;
    }

    public void writeIn(OutputStream pStream) throws Exception {
      StreamUtils.write(getInputStream(true), pStream);
    }

    public IBlob transformAsBlob() throws Exception {
      // Already a blob, so it returns itself.
      return this;
    }

    public void closeStream() {
      // Aucun flux n'est tenu entre deux accès.
    }

    public int getLength() {
      try {
        // getLength declares no checked exception, so failures from the source are wrapped in
        // IllegalStateException.
        return fSrc.getContentSize();
      } catch (Exception e) {
        throw new IllegalStateException("Size of '" + fSrc + "' unavailable.", e);
      }
    }

    public String getContentType() {
      try {
        return fSrc.getContentType();
      } catch (Exception e) {
        throw new IllegalStateException("Content type of '" + fSrc + "' unavailable.", e);
      }
    }

    public void computeCheckSum(Checksum pCheck) throws Exception {
      InputStream vIn = getInputStream(true);
      try {
        // 8192-byte chunks are read, and only the vRead bytes actually read go into the checksum.
        byte[] vBuf = new byte[8192];
        for (int vRead = vIn.read(vBuf); vRead >= 0; vRead = vIn.read(vBuf)) {
          pCheck.update(vBuf, 0, vRead);
        }
      } finally {
        vIn.close();
      }
    }
  }

  /**
   * Flux de sortie qui accumule les octets écrits et, à sa fermeture, les fait écrire par
   * {@link IWriteFromInputAspect#writeFrom(InputStream)} : pour les contenus qui ne s'écrivent que
   * d'un bloc.
   */
  public static class RedirectOutpuStreamToWriteFrom extends OutputStreamBlob {

    /**
     * Not final: close() sets it to null to mark the stream as closed.
     */
    protected IWriteFromInputAspect fTarget;

    public RedirectOutpuStreamToWriteFrom(IWriteFromInputAspect pTarget) {
      fTarget = pTarget;
    }

    /**
     * Écrit le contenu accumulé dans la cible ; une deuxième fermeture n'écrit rien.
     */
    @Override
    public void close() throws IOException {
      IWriteFromInputAspect vTarget = fTarget;
      // A null target means the stream is already closed.
      if (vTarget == null) return;
      // Cleared before writing, so a second close does nothing even if this write failed.
      fTarget = null;
      try {
        vTarget.writeFrom(getInputStream(true));
      } catch (IOException e) {
        // An IOException is rethrown as is. Other exceptions are wrapped, since close() may only
        // throw IOException.
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }
}
