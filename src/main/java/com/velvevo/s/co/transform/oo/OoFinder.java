package com.velvevo.s.co.transform.oo;

import java.io.File;

/**
 * Recherche le dossier "program" de l'installation de la suite bureautique (celui de soffice et
 * de versionrc) : la variable d'environnement UNO_PATH, puis soffice trouvé dans le PATH (lien
 * résolu), puis les emplacements d'installation usuels.
 */
public class OoFinder {

  protected static final String[] sStdPaths = {
      "/usr/lib/libreoffice/program", "/usr/lib64/libreoffice/program", "/opt/libreoffice/program",
      "/usr/local/lib/libreoffice/program", "/Applications/LibreOffice.app/Contents/MacOS",
      "C:\\Program Files\\LibreOffice\\program", "C:\\Program Files (x86)\\LibreOffice\\program"};

  /** Le chemin du dossier, null si aucune installation n'est trouvée. */
  public static String getPath() {
    String vUnoPath = System.getenv("UNO_PATH");
    // UNO_PATH is used only if the folder really holds soffice. A stale value falls through to the
    // PATH search instead of being returned.
    if (vUnoPath != null && xHasSoffice(new File(vUnoPath))) return vUnoPath;
    String vPath = System.getenv("PATH");
    if (vPath != null) {
      String[] vDirs = vPath.split(File.pathSeparator);
      for (int i = 0; i < vDirs.length; i++) {
        File vExe = xSoffice(new File(vDirs[i]));
        if (vExe != null) {
          try {
            // Le soffice du PATH est souvent un lien vers celui du dossier program.
            File vDir = vExe.getCanonicalFile().getParentFile();
            // The resolved parent must itself hold soffice. A wrapper whose folder is not the
            // program folder is skipped and the next PATH entry is tried.
            if (xHasSoffice(vDir)) return vDir.getPath();
          } catch (Exception e) {
            // lien illisible : dossier suivant
          }
        }
      }
    }
    // Fixed locations are tried in array order and the first folder holding soffice wins.
    for (int i = 0; i < sStdPaths.length; i++) {
      if (xHasSoffice(new File(sStdPaths[i]))) return sStdPaths[i];
    }
    return null;
  }

  protected static boolean xHasSoffice(File pDir) {
    return xSoffice(pDir) != null;
  }

  protected static File xSoffice(File pDir) {
    // The first of these names that exists as a plain file wins. A directory with one of these
    // names does not count.
    String[] vNames = {"soffice", "soffice.bin", "soffice.exe"};
    for (int i = 0; i < vNames.length; i++) {
      File vExe = new File(pDir, vNames[i]);
      if (vExe.isFile()) return vExe;
    }
    return null;
  }

}
