package eu.velvevo.commons.util.path;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Systeme de fichiers partage (par exemple une archive ouverte par une URI "jar:file:...") : tous
 * ceux qui demandent la meme URI recoivent la meme instance, et le systeme de fichiers n'est ferme
 * qu'au dernier close().
 */
public class SharedFs implements Closeable {

  /**
   * Guarded by its own monitor; an entry stays in the map only while its fUsers is above 0.
   */
  protected static final Map<URI, SharedFs> sOpened = new HashMap<URI, SharedFs>();

  protected final URI fUri;

  protected final FileSystem fFs;

  /** Nombre de getFs(URI) non encore fermes, sous le verrou de sOpened. */
  protected int fUsers = 0;

  protected SharedFs(URI pUri, FileSystem pFs) {
    fUri = pUri;
    fFs = pFs;
  }

  /**
   * Ouvre le systeme de fichiers de pUri, ou rend celui deja ouvert par un autre appel. Chaque
   * appel doit etre suivi d'un close().
   */
  public static SharedFs getFs(URI pUri) throws IOException {
    synchronized (sOpened) {
      SharedFs vFs = sOpened.get(pUri);
      if (vFs == null) {
        // If opening throws, nothing is put in the map and no use is counted.
        vFs = new SharedFs(pUri, FileSystems.newFileSystem(pUri, Collections.<String, Object> emptyMap()));
        sOpened.put(pUri, vFs);
      }
      vFs.fUsers++;
      return vFs;
    }
  }

  public FileSystem getFs() {
    return fFs;
  }

  /**
   * Libere cette utilisation ; le dernier utilisateur ferme le systeme de fichiers. Un close() de
   * trop est sans effet.
   */
  @Override
  public void close() throws IOException {
    synchronized (sOpened) {
      if (fUsers <= 0) {
        return;
      }
      // Removed before closing, under the same lock, so a later getFs opens a new file system
      // instead of getting the closed one.
      if (--fUsers == 0) {
        sOpened.remove(fUri);
        fFs.close();
      }
    }
  }
}
