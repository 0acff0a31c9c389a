package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.fw.stream.bytes.IByteStream;

/**
 * Source qui sait produire une transformation de son contenu (conversion de format, rendu...).
 */
public interface ITransformAspect {

  /**
   * Only reads content: the result is a byte stream, not a node, so restricting wrappers may still
   * hand it out.
   */
  public static final ISrcAspectDef<ITransformAspect> TYPE = new SrcAspectDef<ITransformAspect>(ITransformAspect.class).readContent();

  /**
   * @return le contenu transformé selon pParams (son type est donné par le blob qu'il produit).
   */
  public IByteStream transform(HTransformParams pParams) throws Exception;
}
