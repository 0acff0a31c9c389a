package com.velvevo.src.search;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.util.Comparator;

/**
 * Ligne de résultat d'une recherche : une source (par son uri) et les valeurs des colonnes de la
 * requête.
 */
public interface ISearchResultRow {

  /**
   * Ordre des lignes dans les itérateurs de résultat : ordre lexicographique des uris (une uri
   * précède celles de ses descendants).
   */
  public static final Comparator<ISearchResultRowInternal> COMPARATOR_RESULTROW = new Comparator<ISearchResultRowInternal>() {
    @Override
    public int compare(ISearchResultRowInternal pRow1, ISearchResultRowInternal pRow2) {
      // String.compareTo puts a prefix before every longer uri that extends it, so "a/b" sorts
      // before "a/b/c". Both row uris must be non-null.
      return pRow1.getRowUri().compareTo(pRow2.getRowUri());
    }
  };

  /**
   * Même ordre, sur les uris des nœuds.
   */
  public static final Comparator<ISrcNode> COMPARATOR_SRCNODE = new Comparator<ISrcNode>() {
    @Override
    public int compare(ISrcNode pNode1, ISrcNode pNode2) {
      // This uses the same string order as COMPARATOR_RESULTROW, so nodes and rows can be merged
      // in step. Both node uris must be non-null.
      return pNode1.getSrcUri().compareTo(pNode2.getSrcUri());
    }
  };

  /**
   * @return l'uri de la source, ou null pour une ligne qui n'en désigne pas.
   */
  public String getRowUri();

  public ISrcContent getSrcContent() throws Exception;

  public ISrcNode getSrcNode() throws Exception;

  public ISearchContext getContext();

  /**
   * @return la valeur de la colonne, null si la requête n'a pas de colonne de ce nom.
   */
  public Object getColumnValue(String pColumnName) throws Exception;

  public Object getColumnValue(int pIndex) throws Exception;

  /**
   * Ligne vue par les expressions exécutables : elle porte les données (clés de
   * {@link com.velvevo.src.feature.fields.FieldsCollectorBuilder}) dont les colonnes ont besoin.
   */
  public interface ISearchResultRowInternal extends ISearchResultRow {

    /**
     * @return la donnée, chargée depuis la source si elle n'a pas été fournie.
     */
    public Object getData(String pDataKey) throws Exception;

    /**
     * Fournit la valeur d'une donnée de la ligne.
     */
    public void setData(String pDataKey, Object pValue);
  }
}
