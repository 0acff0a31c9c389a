package com.velvevo.src.search;

/**
 * Requête en cours de construction.
 */
public interface ISearchRequestEditable extends ISearchRequest {

  public void setMainExpression(ISearchExp pMainExp);

  public void setResultType(ResultType pResultType);

  /**
   * The column name and its function are added together, and are read back through getColumnNames
   * and getColumnFunction.
   */
  public void addColumn(String pColumnName, ISearchFunction pFunction);

  /**
   * Sans effet pour une valeur nulle ou négative.
   */
  public void setMaxResults(int pMaxResults);
}
