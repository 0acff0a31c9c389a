package eu.velvevo.fw.stream;

import eu.velvevo.fw.pools.PoolBuffers;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * <p> Utilitaires pour les Streams. </p>
 * 
 */
public class StreamUtils {

  /**
   * Retourne le contenu d'un Reader sous forme de String.<br>
   * <p>
   * Le reader est fermé en fin de traitement.
   * </p>
   */
  public static final String buildString(Reader pReader) throws Exception {
    // The builder is pooled, so the String must be built in the try before the finally clears the
    // builder.
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    char[] vChars = PoolBuffers.popChars64k();
    try {
      int vNbRead = 0;
      // The loop ends only on -1; a read of 0 loops again.
      while (vNbRead >= 0) {
        vNbRead = pReader.read(vChars);
        if (vNbRead > 0) {
          vBuf.append(vChars, 0, vNbRead);
        }
      }
      return vBuf.toString();
    } finally {
      // Close runs first in the finally; if it throws, the arrays are not handed back to the pool.
      pReader.close();
      PoolBuffers.freeChars(vChars);
      PoolBuffers.freeStringBuilder(vBuf);
    }
  }

  /**
   * Construit le contenu d'un Reader sous forme de String. Utilise pNbChars
   * comme capacité initiale du StringBuilder. Le reader est fermé en fin de
   * traitement. Un pNbChars négatif (taille inconnue) revient à {@link #buildString(Reader)}.
   */
  public static final String buildString(Reader pReader, int pNbChars) throws Exception {
    if (pNbChars < 0) return buildString(pReader);
    StringBuilder vBuf = new StringBuilder(pNbChars);
    char[] vChars = PoolBuffers.popChars64k();
    try {
      int vNbRead = 0;
      while (vNbRead >= 0) {
        vNbRead = pReader.read(vChars);
        if (vNbRead > 0) {
          vBuf.append(vChars, 0, vNbRead);
        }
      }
    } finally {
      pReader.close();
      PoolBuffers.freeChars(vChars);
    }
    return vBuf.toString();
  }

  /**
   * Ecrit le contenu d'un InputStream dans un OutputStream. L'InputStream est
   * fermé en fin de traitement.
   */
  public static final void write(InputStream pInputStream, OutputStream pOutputStream) throws Exception {
    // Only the input is closed; pOutputStream stays open for the caller.
    byte[] vBuf = PoolBuffers.popBytes64k();
    try {
      int vOffset = 0;
      while (vOffset >= 0) {
        vOffset = pInputStream.read(vBuf);
        if (vOffset > 0) {
          pOutputStream.write(vBuf, 0, vOffset);
        }
      }
    } finally {
      pInputStream.close();
      PoolBuffers.freeBytes(vBuf);
    }
  }

  /**
   * Ecrit le contenu d'un Reader dans un Writer. Le Reader est fermé en fin de
   * traitement.
   */
  public static final void write(Reader pReader, Writer pWriter) throws Exception {
    char[] vBuf = PoolBuffers.popChars64k();
    try {
      int vOffset = 0;
      while (vOffset >= 0) {
        vOffset = pReader.read(vBuf);
        if (vOffset > 0) {
          pWriter.write(vBuf, 0, vOffset);
        }
      }
    } finally {
      pReader.close();
      PoolBuffers.freeChars(vBuf);
    }
  }

}
