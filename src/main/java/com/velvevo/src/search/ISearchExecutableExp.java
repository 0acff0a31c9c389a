package com.velvevo.src.search;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;

import eu.velvevo.fw.util.collections.CollectionUtil;

import java.util.Iterator;

/**
 * Expression compilée par un exécuteur. Selon ses capacités (isSearchable, isMatchable...), elle est
 * compilée dans un des modes de {@link ExecMode} puis exécutée :
 * <ul>
 * <li>search : elle produit elle-même les lignes qu'elle sélectionne ;</li>
 * <li>complementarySearch : elle produit les lignes qu'elle ne sélectionne pas ;</li>
 * <li>match : elle filtre des lignes et garde celles qu'elle sélectionne ;</li>
 * <li>matchFalse : elle filtre des lignes et garde celles qu'elle ne sélectionne pas.</li>
 * </ul>
 * Les lignes circulent triées par {@link ISearchResultRow#COMPARATOR_RESULTROW}.
 */
public interface ISearchExecutableExp {

  public enum ExecMode {
    search, complementarySearch, match, matchFalse
  }

  public ISearchExecutor getExecutor();

  /**
   * These capability tests decide which ExecMode compile may be given.
   */
  public boolean isSearchable() throws Exception;

  public boolean isComplementarySearchable() throws Exception;

  public boolean isMatchable() throws Exception;

  public boolean isMatchableFalse() throws Exception;

  /**
   * Fixe le mode d'exécution (une seule fois).
   */
  public void compile(ExecMode pMode) throws Exception;

  /**
   * @return le mode fixé par compile, null avant.
   */
  public ExecMode getMode();

  /**
   * Modes search et complementarySearch.
   */
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception;

  /**
   * Modes match et matchFalse : filtre les lignes de pRows.
   */
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception;

  /**
   * Modes match et matchFalse : l'expression comme prédicat, testant une ligne à la fois. Par
   * défaut, la ligne est retenue si le filtre de {@link #match(Iterator, ISearchContextInternal)}
   * la laisse passer.
   */
  public default ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    // Each row is wrapped in a singleton iterator and kept if filtering leaves anything. This
    // builds one iterator per row, so an implementation can override it with a direct test.
    return pRow -> match(CollectionUtil.newSingletonIterator(pRow), pContext).hasNext();
  }

  /**
   * Demande à l'expression de renseigner la donnée pDataKey dans les lignes qu'elle produit.
   * 
   * @return true si l'expression la fournit.
   */
  public boolean provideData(String pDataKey);
}
