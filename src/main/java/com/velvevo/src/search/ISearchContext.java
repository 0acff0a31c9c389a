package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;

/**
 * Contexte d'exécution d'une requête compilée : il est créé par
 * {@link ISearchRequestCompiled#newContext()} et passé à {@link ISearchRequestCompiled#execute(ISearchContext)}.
 */
public interface ISearchContext {

  /**
   * @return la requête compilée exécutée dans ce contexte.
   */
  public ISearchRequestCompiled getRequest();

  /**
   * Contexte vu par les expressions exécutables, les fonctions et les lignes de résultat.
   */
  public interface ISearchContextInternal extends ISearchContext {

    /**
     * @return la source sur laquelle la requête a été compilée.
     */
    public ISrcServer getSrcFrom();

    /**
     * @return le résolveur d'alias donné à ce contexte, ou null.
     */
    public ISrcAliasResolver getAliasResolver();

    /**
     * @return la valeur de la variable, ou null si elle n'est pas définie.
     */
    public Object getVariableValue(String pName);

    /**
     * @return la donnée pDataKey de la ligne courante, ou null s'il n'y a pas de ligne courante.
     */
    public Object getDataInCurrentRow(String pDataKey) throws Exception;

    /**
     * La ligne devient la ligne courante (les fonctions s'évaluent sur elle) ; la précédente est
     * conservée dans une pile.
     */
    public void pushCurrentRow(ISearchResultRowInternal pRow);

    /**
     * Retour à la ligne courante précédente.
     */
    public void popCurrentRow();

    /**
     * @return l'uri désignée par un chemin, relatif à l'uri de la ligne courante (ou à la racine s'il
     * n'y a pas de ligne courante).
     */
    public String resolvePath2Uri(String pPath) throws Exception;

    /**
     * @return true si l'exécution a été abandonnée : les expressions longues s'arrêtent et rendent
     * ce qu'elles ont déjà trouvé.
     */
    public boolean isAborted();
  }
}
