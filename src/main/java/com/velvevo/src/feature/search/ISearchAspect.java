package com.velvevo.src.feature.search;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.search.ISearchExecutor;

import java.util.List;

/**
 * Source qui propose ses propres exécuteurs de recherche, essayés avant l'exécuteur par défaut à la
 * compilation d'une requête sur cette source.
 */
public interface ISearchAspect {

  /**
   * Reads metadata and instantiates a source node. The executors it lists are tried before the
   * default executor when a request is compiled on this source.
   */
  public static final ISrcAspectDef<ISearchAspect> TYPE = new SrcAspectDef<ISearchAspect>(ISearchAspect.class).readMeta().instantiateSrcNode();

  /**
   * Ajoute à pListToAppend les exécuteurs de cette source.
   */
  public void listExecutors(List<ISearchExecutor> pListToAppend) throws Exception;
}
