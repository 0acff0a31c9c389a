package webeq3.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for WebEQ's licence key (WebEQ 3, a commercial MathML renderer served by no registry).
 * It reads the key file, but no key is ever accepted: the licence check stays in force.
 */
public class Key {

  /** Le contenu du fichier de clé, null s'il n'existe pas. */
  public String loadKeyString(String pPath) throws Exception {
    File vFile = new File(pPath);
    return vFile.isFile() ? new String(Files.readAllBytes(vFile.toPath()), StandardCharsets.ISO_8859_1).trim() : null;
  }

  /** Toujours faux : ce remplaçant ne reconnaît aucune licence. */
  public boolean isValid(String pKeyString) {
    return false;
  }
}
