/*
 * Restricts an item query to items whose id_ss is among the ids returned by the database function
 * repos.pkg_ss.idss_of. That function takes two strings, which hSetValues stores and xSetParams
 * binds to the two placeholders in order. The hint, from and extension parts add no text.
 */
package com.velvevo.m.bdp.item.ora.requests;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItemOfType;
import com.velvevo.m.bdp.item.IWReqItemJdbc;

import java.sql.PreparedStatement;

public class HReqItemOfType implements IHReqItemOfType, IWReqItemJdbc {
  
  public String fSpaceSs = null;
  public String fCodeSs = null;
  
  @Override
  public void hSetValues(String pSpaceSs, String pCodeSs) {
    fSpaceSs = pSpaceSs;
    fCodeSs = pCodeSs;
  }
  
  @Override
  public void xSetParams(PreparedStatement pStatement, IHRepository pRepository) throws Exception {
    // Binding order must follow the function's arguments: the space first, then the code.
    pStatement.setString(1, fSpaceSs);
    pStatement.setString(2, fCodeSs);
  }
  
  @Override
  public void wWriteClauseExtension(StringBuffer pBuf, IHRepository pRepository) throws Exception {
  }
  
  @Override
  public void wWriteClauseFrom(StringBuffer pBuf, IHRepository pRepository) throws Exception {
  }
  
  @Override
  public void wWriteClauseHint(StringBuffer pBuf, IHRepository pRepository) throws Exception {
  }
  
  @Override
  public void wWriteClauseWhere(StringBuffer pBuf, IHRepository pRepository) throws Exception {
    pBuf.append("i.xmldata.id_ss in (select * from table(repos.pkg_ss.idss_of(?, ?)))");    
  }
  
}
