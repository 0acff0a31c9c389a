package eu.velvevo.commons.util.lang;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Suppression de fichiers et de repertoires.
 */
public class FileUtils {

  /**
   * Supprime le fichier, ou le repertoire et tout son contenu. Un fichier absent n'est pas une
   * erreur.
   *
   * @throws IOException si un fichier ou repertoire n'a pas pu etre supprime.
   */
  public static void deleteFiles(File pFile) throws IOException {
    // A symbolic link to a directory is not descended: only the link is deleted, not the target's
    // contents. A null from listFiles counts as no children.
    File[] vChildren =
        pFile.isDirectory() && !Files.isSymbolicLink(pFile.toPath()) ? pFile.listFiles() : null;
    if (vChildren != null) {
      for (File vChild : vChildren) {
        deleteFiles(vChild);
      }
    }
    // A false from delete() is ignored when the file no longer exists, so a missing file is not an
    // error.
    if (!pFile.delete() && pFile.exists()) {
      throw new IOException("Unable to delete file: " + pFile);
    }
  }

  /**
   * Comme deleteFiles, mais sans exception : en cas d'echec (fichier encore ouvert par un autre
   * processus...) on reessaie apres une courte pause, jusqu'a pNbTries tentatives.
   *
   * @return true si le fichier n'existe plus.
   */
  public static boolean tryDeleteFiles(File pFile, int pNbTries) {
    for (int i = 0; i < pNbTries; i++) {
      try {
        deleteFiles(pFile);
        return true;
      } catch (IOException e) {
        if (i + 1 < pNbTries) {
          try {
            // The pause grows at 100, 200, 300 ms and so on. There is no pause after the last
            // attempt.
            Thread.sleep(100L * (i + 1));
          } catch (InterruptedException ie) {
            // The interrupt flag is restored and retrying stops.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    // The result depends only on whether the file exists. With pNbTries 0 no deletion is
    // attempted.
    return !pFile.exists();
  }
}
