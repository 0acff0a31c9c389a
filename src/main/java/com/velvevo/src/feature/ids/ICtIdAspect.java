package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source qui porte un id de contenu ("ctid:" suivi de sa valeur), stable quand le contenu est copié
 * d'un espace à un autre.
 */
public interface ICtIdAspect {

  /**
   * Lookup key for getAspect, which yields null on sources that lack this aspect.
   */
  public static final ISrcAspectDef<ICtIdAspect> TYPE = new SrcAspectDef<ICtIdAspect>(ICtIdAspect.class).readMeta();

  /**
   * @return l'id de contenu, null si la source n'en a pas.
   */
  public String getSrcCtId() throws Exception;
}
