package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;

import java.util.Iterator;

/**
 * Requête compilée sur une source : ses expressions sont devenues des expressions exécutables. Elle
 * s'exécute autant de fois que voulu, chaque fois dans un contexte.
 */
public interface ISearchRequestCompiled extends ISearchRequest {

  /**
   * Each context reports this request through getRequest and is meant to be given to execute.
   */
  public ISearchContext newContext() throws Exception;

  /**
   * @param pContext contexte créé par {@link #newContext()}, ou null pour un nouveau contexte.
   * @return les lignes du résultat.
   */
  public Iterator<ISearchResultRow> execute(ISearchContext pContext) throws Exception;

  /**
   * Exécute la requête dans un nouveau contexte dont la source de départ est pSrcFrom (celle de la
   * compilation si pSrcFrom est null).
   */
  public Iterator<ISearchResultRow> executeSearch(ISrcServer pSrcFrom) throws Exception;

  /**
   * This is the view used by contexts and executable expressions: the compilation source and the
   * data keys the columns need.
   */
  public interface ISearchRequestCompiledInternal extends ISearchRequestCompiled {

    /**
     * @return la source sur laquelle la requête a été compilée.
     */
    public ISrcServer getSrcFrom();

    /**
     * @return les clés des données que les lignes doivent porter pour les colonnes.
     */
    public String[] getDataKeys();
  }
}
