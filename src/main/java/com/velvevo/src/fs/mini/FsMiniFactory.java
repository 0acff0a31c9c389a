/*
 * Builds file system nodes and contents from a path string or from a File that is already
 * canonical. A node built as root gets an empty URI and keeps its own file as root. Otherwise the
 * code climbs to the outermost existing ancestor, keeps it as the root, and derives a
 * slash-separated URI with a leading slash. Content objects keep only the path.
 */
package com.velvevo.src.fs.mini;

import java.io.File;

public class FsMiniFactory {
  
  
  public static FsMiniSrcNode newNodeFromPath(String pPath, boolean pAsRoot) throws Exception {
    // Canonicalising first resolves relative parts and links, so the ancestor walk below starts
    // from a real absolute path.
    return newNodeFromCanonicalFile(new File(pPath).getCanonicalFile(),pAsRoot);
  }

  public static FsMiniSrcNode newNodeFromCanonicalFile(File pCanonicalFile, boolean pAsRoot) throws Exception {    
    File vFileCurrent = pCanonicalFile;
    FsMiniSrcNode vNode = new FsMiniSrcNode(vFileCurrent.getPath());
    String vNewUri = "";
    if (!pAsRoot) {
      File vFileParent = vFileCurrent.getParentFile();
      // Climbs while the parent exists. On Unix, /home/a/b.txt stops at /, and substring(1) plus
      // the added slash gives /home/a/b.txt. On Windows, C:\dir\f.txt stops at C:\ and becomes
      // /dir/f.txt.
      while (vFileParent != null && vFileParent.exists()) {
        vFileCurrent = vFileParent; 
        vFileParent = vFileCurrent.getParentFile();
      }
      String vRootPath = vFileCurrent.getPath();
      vNewUri = vNode.getPath().substring(vRootPath.length());
      if (vNewUri.indexOf('\\') >= 0) vNewUri = vNewUri.replace('\\','/');
      if (!vNewUri.startsWith("/") && vNewUri.length()>0) vNewUri = "/"+vNewUri;
    }
    vNode.initNode(vNewUri, vFileCurrent);
    return vNode;
  }
  
  public static FsMiniSrcContent newContentFromPath(String pPath) throws Exception {
    return new FsMiniSrcContent(new File(pPath).getCanonicalPath());
  }
  
  public static FsMiniSrcContent newContentFromCanonicalFile(File pCanonicalFile) throws Exception {
    return new FsMiniSrcContent(pCanonicalFile.getPath());
  }
}
