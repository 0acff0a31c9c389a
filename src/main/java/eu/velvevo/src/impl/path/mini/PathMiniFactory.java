package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.nio.file.Path;

/**
 * Nœuds du système de fichiers à partir de chemins java.nio déjà normalisés.
 */
public class PathMiniFactory {

  /**
   * @param pNormalizedPath chemin normalisé (sans "." ni "..").
   * @param pAsRoot vrai pour que le chemin soit la racine (uri "") de l'arbre du nœud ; sinon la
   * racine est son plus haut ancêtre existant et l'uri le chemin sous celui-ci.
   */
  public static ISrcNode newNodeFromNormalizedPath(Path pNormalizedPath, boolean pAsRoot) throws Exception {
    // toAbsolutePath resolves a relative path against the working directory. Nothing is normalised
    // here, so the path is taken as canonical as given.
    return FsMiniFactory.newNodeFromCanonicalFile(pNormalizedPath.toAbsolutePath().toFile(), pAsRoot);
  }
}
