package eu.velvevo.commons.stream.bytes;

import eu.velvevo.fw.stream.bytes.IBlob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * Blob sur un tableau d'octets déjà en mémoire. Le tableau n'est pas copié : l'appelant ne doit
 * plus le modifier. Le blob se relit autant de fois que voulu.
 */
public class BlobBytes implements IBlob {

  protected final byte[] fBytes;

  public BlobBytes(byte[] pBytes) {
    // Rejected here so that every later method can use fBytes without a null check.
    if (pBytes == null) {
      throw new NullPointerException("Null byte array not allowed.");
    }
    fBytes = pBytes;
  }

  @Override
  public int getLength() {
    return fBytes.length;
  }

  /**
   * Des octets bruts n'ont pas de content type.
   */
  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public void computeCheckSum(Checksum pCheck) throws Exception {
    pCheck.update(fBytes, 0, fBytes.length);
  }

  /**
   * Un nouveau flux à chaque appel, depuis le premier octet ; il n'y a pas de source à fermer.
   */
  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new ByteArrayInputStream(fBytes);
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    // Writes everything in one call and leaves pStream open for the caller.
    pStream.write(fBytes, 0, fBytes.length);
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    // Already an in-memory blob that can be reread, so no conversion is needed.
    return this;
  }

  @Override
  public void closeStream() {
    // rien : le tableau n'appartient à aucun pool, le GC le reprendra avec ce blob.
  }

}
