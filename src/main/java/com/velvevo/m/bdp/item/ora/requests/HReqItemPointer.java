/*
 * Selects the items that point to items found by space and, optionally, code. The from clause
 * unnests i's own attr_ref or attr_link table as ref and adds a second item alias pi, and the
 * where clause joins each entry's id_ptd to pi's id_it, then filters pi. With a code set, space
 * and code are matched exactly, ignoring case, through two placeholders; without one, only the
 * space is matched with like through one placeholder. wWriteClauseWhere and xSetParams both branch
 * on fCode being null, so the placeholders written match the values bound.
 */
package com.velvevo.m.bdp.item.ora.requests;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IWReqItemJdbc;
import com.velvevo.s.fw.log.HLogMgr;

import java.sql.PreparedStatement;

public class HReqItemPointer implements IHReqItemPointer, IWReqItemJdbc {

  protected String fSpace = null;
  protected String fCode = null;
  /**
   * Defaults to 1, which unnests attr_ref; 2 unnests attr_link; any other value makes
   * wWriteClauseFrom throw.
   */
  protected int fTypePointer = 1;
  
  @Override
  public void hSetValues(int pTypePointer, String pSpace, String pCode) {
    fTypePointer = pTypePointer;
    fSpace  = pSpace;
    fCode = pCode;
  }
  
  @Override
  public void xSetParams(PreparedStatement pStatement, IHRepository pRepository) throws Exception {
    // Must stay in step with wWriteClauseWhere: two values when fCode is set, one otherwise.
    if (fCode != null) {
      pStatement.setString(1, fSpace);
      pStatement.setString(2, fCode);
    }
    else {
      // Without a code the space becomes a like pattern; it goes through HQCode.hEscapeCodeInSql
      // with "%", and the where clause declares backslash as the escape character.
      pStatement.setString(1, HQCode.hEscapeCodeInSql(fSpace, "%"));
    }
  }
  
  @Override
  public void wWriteClauseExtension(StringBuffer pBuf, IHRepository pRepository) throws Exception {
  }
  
  @Override
  public void wWriteClauseFrom(StringBuffer pBuf, IHRepository pRepository) throws Exception {
    // 1 : references, 2 : links
    switch (fTypePointer) {
      case 1 :
        // Unlike HReqItemPointed, ref comes from i itself, so the space and code filters apply to
        // the pointed item pi, not to i.
        pBuf.append("table(i.xmldata.attr_ref) ref, item pi");
        break;
      case 2 :
        pBuf.append("table(i.xmldata.attr_link) ref, item pi");
        break;
      default :
        throw HLogMgr.hNewException("Type de pointer inconnu : " + fTypePointer);
    }
  }

  @Override
  public void wWriteClauseHint(StringBuffer pBuf, IHRepository pRepository) throws Exception {
    pBuf.append("/*+ INDEX(i IDX_ITEM_SP_CD)*/");
  }
  
  @Override
  public void wWriteClauseWhere(StringBuffer pBuf, IHRepository pRepository) throws Exception {
    if (fCode != null) {
      pBuf.append("pi.xmldata.id_it = ref.id_ptd and lower(pi.xmldata.sp) = lower(?) and lower(pi.xmldata.cd) = lower(?)");
    }
    else {
      pBuf.append("pi.xmldata.id_it = ref.id_ptd and lower(pi.xmldata.sp) like lower(?) escape '\\'");
    }
  }
  
}
