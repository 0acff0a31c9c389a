package com.velvevo.src.feature.drv;

import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.stream.bytes.IBlob;

/**
 * Surcharges des espaces dérivés ({@link IDrvAspect}) : un nœud hors espace dérivé n'a ni surcharge
 * ni contenu d'origine.
 */
public class SrcFeatureDrv {

  /**
   * Marque la surcharge du nœud comme revue ; sans effet hors espace dérivé.
   */
  public static void markOverrideDone(ISrcNode pNode) throws Exception {
    // Outside a derived space there is no override to mark. The call is silent and throws nothing.
    IDrvAspect vAspect = pNode.getAspect(IDrvAspect.TYPE);
    if (vAspect != null) vAspect.markOverrideDone();
  }

  /**
   * Supprime la surcharge du nœud ; sans effet hors espace dérivé.
   */
  public static void deleteOverridenContent(ISrcNode pNode) throws Exception {
    // Silent outside a derived space, as for markOverrideDone.
    IDrvAspect vAspect = pNode.getAspect(IDrvAspect.TYPE);
    if (vAspect != null) vAspect.deleteOverridenContent();
  }

  /**
   * @return le contenu surchargé lors de la dernière revue, null hors espace dérivé.
   */
  public static IBlob getContentLastDone(ISrcNode pNode) throws Exception {
    IDrvAspect vAspect = pNode.getAspect(IDrvAspect.TYPE);
    // Here null covers two cases: a node outside a derived space, and a derived node with no
    // overridden content at its last review.
    return vAspect != null ? vAspect.getContentLastDone() : null;
  }

  /**
   * @return le contenu d'origine actuel, null hors espace dérivé.
   */
  public static IBlob getDefaultContent(ISrcNode pNode) throws Exception {
    IDrvAspect vAspect = pNode.getAspect(IDrvAspect.TYPE);
    // Here null also covers a derived node that has no origin content.
    return vAspect != null ? vAspect.getDefaultContent() : null;
  }

  /**
   * @return le contenu d'origine lors de la dernière revue, null hors espace dérivé.
   */
  public static IBlob getDefaultContentLastDone(ISrcNode pNode) throws Exception {
    IDrvAspect vAspect = pNode.getAspect(IDrvAspect.TYPE);
    return vAspect != null ? vAspect.getDefaultContentLastDone() : null;
  }
}
