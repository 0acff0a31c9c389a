package eu.velvevo.core.utils;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.core.universe.IUniverse;

import java.io.File;

/**
 * Noeuds sur des fichiers du disque hors des espaces de l'univers (dossiers de génération...),
 * dans un système de sources dont l'univers est le propriétaire.
 */
public class FsSrcNodeInUniverse {

  /**
   * Noeud du fichier ou dossier : racine de son arbre (uri "") si pAsRoot, sinon enfant de l'arbre
   * de son dossier parent.
   */
  public static ISrcNode newNodeFromCanonicalFile(IUniverse pUniverse, File pCanonicalFile, boolean pAsRoot) throws Exception {
    // A file with no parent, such as a filesystem root, is always the root of its own tree,
    // whatever pAsRoot says.
    File vRoot = pAsRoot || pCanonicalFile.getParentFile() == null ? pCanonicalFile : pCanonicalFile.getParentFile();
    FsBasicSystem vSystem = new FsBasicSystem(pUniverse);
    vSystem.initRoot(vRoot.getPath());
    ISrcNode vRootNode = FsBasicFactory.newNodeFromCanonicalFile(vSystem, vSystem.getRoot());
    // Identity comparison is enough because vRoot is one of the two references above; the child
    // uri is "/" plus the file name, e.g. "/out.zip".
    return vRoot == pCanonicalFile ? vRootNode : vRootNode.findNodeByUri("/" + pCanonicalFile.getName());
  }
}
