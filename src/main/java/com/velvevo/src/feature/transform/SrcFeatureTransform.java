package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;

import eu.velvevo.fw.stream.bytes.IByteStream;

/**
 * Transformations du contenu d'une source, faites par la source ({@link ITransformAspect}).
 */
public class SrcFeatureTransform {

  /**
   * @return le contenu transformé.
   * @throws AspectNotFoundException si la source ne sait pas se transformer.
   */
  public static IByteStream transformContent(ISrcContent pSrc, HTransformParams pParams) throws Exception {
    ITransformAspect vAspect = pSrc.getAspect(ITransformAspect.TYPE);
    // A missing aspect throws, naming the interface, rather than returning null.
    if (vAspect == null) throw new AspectNotFoundException(ITransformAspect.class.getName());
    return vAspect.transform(pParams);
  }

  /**
   * @return le nœud du résultat de la transformation, null si la source ne sait pas se transformer
   *         en nœud et que pNullIfUnsupported est vrai.
   * @throws AspectNotFoundException si la source ne sait pas se transformer en nœud (pNullIfUnsupported faux).
   */
  public static ISrcNode transformAsNode(ISrcNode pSrc, HTransformParams pParams, boolean pNullIfUnsupported) throws Exception {
    ITransformAsNodeAspect vAspect = pSrc.getAspect(ITransformAsNodeAspect.TYPE);
    if (vAspect == null) {
      // Callers probing support pass true and get null; otherwise they get the same exception as
      // transformContent.
      if (pNullIfUnsupported) return null;
      throw new AspectNotFoundException(ITransformAsNodeAspect.class.getName());
    }
    // The transformation itself is left to the aspect; nothing is checked on pParams here.
    return vAspect.transformAsNode(pParams);
  }
}
