package com.velvevo.src.feature.random;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

public class SrcFeatureRandom {

  /**
   * Create a new random free file in a directory specified by its path.
   * 
   * @param srcNode
   *          The parent reference node.
   * @param targetPath
   *          The path to the parent directory, followed by the name prefix of the new file
   */
  public static ISrcNode newRandomFile(ISrcNode srcNode, String targetPath, String extSuffix) throws Exception {
    // With no targetPath, the new name has no prefix and is created directly under srcNode.
    String srcName = "";
    ISrcNode targetNode = srcNode;
    if (targetPath != null) {
      int lastSlash = targetPath.lastIndexOf('/');
      if (lastSlash < 0) {
        srcName = targetPath;
      } else {
        // Pre-incrementing keeps the trailing slash in the parent path and starts the prefix after
        // it: "a/b/pre" gives parent "a/b/" and prefix "pre".
        targetNode = SrcFeaturePaths.findNodeByPath(srcNode, targetPath.substring(0, ++lastSlash), false);
        srcName = targetPath.substring(lastSlash);
      }
    }
    // Essaie avec IRandom
    IRandomAspect rd = targetNode != null ? targetNode.getAspect(IRandomAspect.TYPE) : null;
    if (rd != null) {
      return rd.newRandomFile(targetNode.getSrcUri(), srcName, extSuffix);
    }
    // Fallback dans src
    if (extSuffix == null) extSuffix = "";
    ISrcNode res = null;
    // If the parent path is not found, no file is created and null is returned.
    if (targetNode != null) {
      boolean reserved = false;
      String rnd = null;
      while (!reserved) {
        // The number runs from 0 to 100000: 0.123456 gives 12346, so "pre" and ".xml" give
        // "pre12346.xml".
        String s = Long.toString(Math.round(Math.random() * 100000));
        rnd = new StringBuilder(srcName.length() + s.length() + extSuffix.length()).append(srcName).append(s).append(extSuffix).toString();
        res = targetNode.findNodeChild(rnd);
        if (res != null) {
          // createAsFile returning false means the name is taken, so another number is drawn.
          reserved = res.createAsFile();
        }
      }
    }
    return res;
  }

  /**
   * Create a new random free folder in a directory specified by its path.
   * 
   * @param srcNode
   *          The parent reference node.
   * @param targetPath
   *          The path to the parent directory, followed by the name prefix of the new folder
   */
  public static ISrcNode newRandomFolder(ISrcNode srcNode, String targetPath, String extSuffix) throws Exception {
    String srcName = "";
    ISrcNode targetNode = srcNode;
    if (targetPath != null) {
      int lastSlash = targetPath.lastIndexOf('/');
      if (lastSlash < 0) {
        srcName = targetPath;
      } else {
        targetNode = SrcFeaturePaths.findNodeByPath(srcNode, targetPath.substring(0, ++lastSlash), false);
        srcName = targetPath.substring(lastSlash);
      }
    }
    // Essaie avec Random
    IRandomAspect rd = targetNode != null ? targetNode.getAspect(IRandomAspect.TYPE) : null;
    if (rd != null) {
      return rd.newRandomFolder(targetNode.getSrcUri(), srcName, extSuffix);
    }
    // Fallback dans src (sans suffixe donné, aucun)
    if (extSuffix == null) extSuffix = "";
    ISrcNode res = null;
    if (targetNode != null) {
      boolean reserved = false;
      String rnd = null;
      while (!reserved) {
        String s = Long.toString(Math.round(Math.random() * 100000));
        rnd = new StringBuilder(srcName.length() + s.length() + extSuffix.length()).append(srcName).append(s).append(extSuffix).toString();
        res = targetNode.findNodeChild(rnd);
        if (res != null) {
          // createAsFolder returning false means the name is taken, so another number is drawn.
          reserved = res.createAsFolder();
        }
      }
    }
    return res;
  }
}
