package eu.velvevo.commons.stream.bytes;

import eu.velvevo.fw.stream.bytes.IBlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.Checksum;

/**
 * Blob sur le contenu d'un fichier. Le fichier reste à son propriétaire : il est relu à chaque
 * accès, et ni fermé ni supprimé par ce blob.
 */
public class BlobFile implements IBlob {

  protected final File fFile;

  protected final String fContentType;

  public BlobFile(File pFile) {
    this(pFile, null);
  }

  public BlobFile(File pFile, String pContentType) {
    if (pFile == null) {
      throw new NullPointerException("Null file not allowed.");
    }
    fFile = pFile;
    fContentType = pContentType;
  }

  /**
   * Taille du fichier au moment de l'appel.
   */
  @Override
  public int getLength() {
    // Asked of the file system on each call, so it follows changes to the file; 0 if the file does
    // not exist.
    return (int) fFile.length();
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public void computeCheckSum(Checksum pCheck) throws Exception {
    try (InputStream vIn = new FileInputStream(fFile)) {
      // Reads 8 KiB at a time, so a large file is never held whole in memory. read returns -1 only
      // at end of file.
      byte[] vBuf = new byte[8192];
      int vRead;
      while ((vRead = vIn.read(vBuf)) >= 0) {
        pCheck.update(vBuf, 0, vRead);
      }
    }
  }

  /**
   * Un nouveau flux sur le fichier à chaque appel ; le fermer ne ferme que lui.
   */
  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new FileInputStream(fFile);
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    // Copies the whole file and leaves pStream open.
    Files.copy(fFile.toPath(), pStream);
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    // Already rereadable from the file, so it is returned as is.
    return this;
  }

  @Override
  public void closeStream() {
    // rien : aucun flux n'est tenu entre deux accès, et le fichier appartient à l'appelant.
  }

}
