package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcContent;

import java.io.File;

/**
 * Création de nœuds {@link FsBasicSrcNode} : le fichier ou dossier donné est la racine (uri "") de
 * l'arbre du nœud rendu.
 */
public class FsBasicFactory {

  /** Système des nœuds créés sans système : réglages par défaut. */
  protected static final FsBasicSystem DEFAULT_SYSTEM = new FsBasicSystem();

  public static FsBasicSrcNode newNodeFromPath(String pPath) throws Exception {
    // getCanonicalFile resolves "." and ".." and may throw IOException, hence the throws clause.
    return newNodeFromCanonicalFile(new File(pPath).getCanonicalFile());
  }

  public static FsBasicSrcNode newNodeFromCanonicalFile(File pCanonicalFile) {
    // Every node made without a system shares DEFAULT_SYSTEM and its settings.
    return newNodeFromCanonicalFile(DEFAULT_SYSTEM, pCanonicalFile);
  }

  public static FsBasicSrcNode newNodeFromCanonicalFile(FsBasicSystem pSystem, File pCanonicalFile) {
    return new FsBasicSrcNode(pSystem, pCanonicalFile);
  }

  public static ISrcContent newContentFromCanonicalFile(File pCanonicalFile) {
    // The node itself serves as the content.
    return newNodeFromCanonicalFile(pCanonicalFile);
  }
}
