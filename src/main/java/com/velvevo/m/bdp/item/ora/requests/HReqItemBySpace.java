/*
 * Supplies the parts of a JDBC item query that selects the items of one space: hSetValues stores
 * the space and a flag, the wWriteClause methods write an index hint and a where condition holding
 * one ? placeholder, and xSetParams binds the space to it. The from and extension parts add no
 * text.
 */
package com.velvevo.m.bdp.item.ora.requests;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IWReqItemJdbc;

import java.sql.PreparedStatement;

public class HReqItemBySpace implements IHReqItemBySpace, IWReqItemJdbc {
  
  public String fSpace = null;
  public boolean fWithItemsNull = false;

  @Override
  public void hSetValues(String pSpace, boolean pWithItemNulls) {
    fSpace = pSpace;
    fWithItemsNull = pWithItemNulls;
  }
  
  @Override
  public final void wWriteClauseHint(StringBuffer pBuf, IHRepository pRepository) throws Exception {
    // The hint and the where condition both use the item alias i, which the surrounding query must
    // declare.
    pBuf.append("/*+ INDEX(i IDX_ITEM_SP_CD)*/");
  }
  
  @Override
  public final void wWriteClauseFrom(StringBuffer pBuf, IHRepository pRepository) throws Exception {
  }
  
  @Override
  public final void wWriteClauseWhere(StringBuffer pBuf, IHRepository pRepository) throws Exception {
    // With the flag false, items whose status is 0 or lower are also excluded; in both cases the
    // space comparison ignores case.
    if (fWithItemsNull)
      pBuf.append("lower(i.xmldata.sp) = lower(?)");
    else
      pBuf.append("i.xmldata.status > 0 and lower(i.xmldata.sp) = lower(?)");
  }

  @Override
  public final void wWriteClauseExtension(StringBuffer pBuf, IHRepository pRepository) throws Exception {
  }
  
  @Override
  public void xSetParams(PreparedStatement pStatement, IHRepository pRepository) throws Exception {
    pStatement.setString(1, fSpace);
  }
  
}
