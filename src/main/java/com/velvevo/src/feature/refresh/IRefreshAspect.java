package com.velvevo.src.feature.refresh;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Contenu qui garde en mémoire un état de sa source et sait le recharger.
 */
public interface IRefreshAspect {

  /**
   * No access flag is declared here. A false from refresh() means this content object is stale and
   * must be looked up again.
   */
  public static final ISrcAspectDef<IRefreshAspect> TYPE = new SrcAspectDef<IRefreshAspect>(IRefreshAspect.class);

  /**
   * Recharge l'état du contenu depuis sa source.
   * 
   * @return vrai si le contenu est à jour, faux s'il n'a pu l'être (il doit alors être recherché à
   * nouveau).
   */
  public boolean refresh() throws Exception;
}
