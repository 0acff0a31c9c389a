package com.velvevo.m.bdp.item;

import java.sql.PreparedStatement;

/**
 * <p>Construction d'une requête jdbc sur les items.</p>  
 */
public interface IWReqItemJdbc {
  /**
   * <p>Ecrit la clause <code>"from <i>...</i>"</code> de la requête.</p>  
   * <p>Exemple de requête: <code>"select * from <b>myFrom</b> where myWhere order by myOrderBy"</code>.</p>
   */
  public void wWriteClauseFrom(StringBuffer pBuf, IHRepository pRepos) throws Exception;
  
  /**
   * <p>Ecrit la clause <code>"where <i>...</i>"</code> de la requête.</p>  
   * <p>Exemple de requête: <code>"select * from myFrom where <b>myWhere</b> order by myOrderBy"</code>.</p>
   */
  public void wWriteClauseWhere(StringBuffer pBuf, IHRepository pRepos) throws Exception;
  
  /**
   * <p>Ecrit la fin de la requête, par exemple <code>"order by <i>...</i>"</code>.</p>  
   * <p>Exemple de requête: <code>"select * from myFrom where myWhere <b>order by myOrderBy</b>"</code>.</p>
   */
  public void wWriteClauseExtension(StringBuffer pBuf, IHRepository pRepos) throws Exception;
  
  /**
   * Writes the hint part of the query into pBuf. xSetParams must set exactly as many parameters as
   * the clause methods wrote '?' placeholders, and in the same order.
   */
  public void wWriteClauseHint(StringBuffer pBuf, IHRepository pRepos) throws Exception;
  
  /**
   * <p>
   * Fixe les paramètres de la requête préparée (Cf <code>java.sql.PreparedStatement.setXXX</code>).
   * </p>
   * <p>
   * Exemple de requête préparée: <code>"select * from myFrom where myWhere=?,myWhere=?,..."</code>.
   * </p>
   */
  public void xSetParams(PreparedStatement pStmt, IHRepository pRepos) throws Exception;

}
