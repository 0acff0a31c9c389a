package com.velvevo.s.oo.transform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export d'une formule au travers d'un dessin : la formule est placée comme objet dans le dessin
 * modèle (ressource FormulaInDrawMaster.odg de ce paquetage), que la suite bureautique ouvre.
 */
public class TransformerExportOdfViaDraw {

  protected static File sMasterOdg = null;

  /**
   * Le dessin modèle, extrait une fois dans un fichier temporaire supprimé à l'arrêt de la JVM, et
   * extrait de nouveau si ce fichier a disparu.
   */
  public static synchronized File getMaster() throws Exception {
    // Extracted again when the temp file was deleted while the JVM runs; each extraction creates a
    // new temp file.
    if (sMasterOdg == null || !sMasterOdg.isFile()) {
      InputStream vIn = TransformerExportOdfViaDraw.class.getResourceAsStream("FormulaInDrawMaster.odg");
      if (vIn == null) throw new Exception("Ressource FormulaInDrawMaster.odg introuvable.");
      File vMaster = File.createTempFile("masterOdf", ".odg");
      vMaster.deleteOnExit();
      try (OutputStream vOut = new FileOutputStream(vMaster)) {
        vIn.transferTo(vOut);
      } finally {
        vIn.close();
      }
      // Set only after a complete copy, so a failed copy is retried on the next call.
      sMasterOdg = vMaster;
    }
    return sMasterOdg;
  }

}
