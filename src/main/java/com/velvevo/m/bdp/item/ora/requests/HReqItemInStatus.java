/*
 * Writes an item query condition that restricts i.xmldata.status to a fixed list of codes chosen
 * by a mode number. The codes are written as literals, so xSetParams binds nothing, and the hint,
 * from and extension parts add no text.
 */
package com.velvevo.m.bdp.item.ora.requests;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItemInStatus;
import com.velvevo.m.bdp.item.IWReqItemJdbc;

import java.sql.PreparedStatement;

public class HReqItemInStatus implements IHReqItemInStatus, IWReqItemJdbc {

  /**
   * Defaults to 1001, the widest list: codes 1, 2, 3, 11 and 12.
   */
  public int fMode = 1001;

  @Override
  public void hSetValues(int pStatus) {
    fMode = pStatus;
  }
  
  @Override
  public void xSetParams(PreparedStatement pStatement, IHRepository pRepository) throws Exception {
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
    pBuf.append("i.xmldata.status in (");
    // Each mode selects a set of item status codes
    switch (fMode) {
      // Mode 1001 writes the union of modes 1002 to 1005, giving "i.xmldata.status in
      // (1,2,3,11,12)".
      case 1001 :
        pBuf.append(1);
        pBuf.append(",");
        pBuf.append(2);
        pBuf.append(",");
        pBuf.append(3);
        pBuf.append(",");
        pBuf.append(11);
        pBuf.append(",");        
        pBuf.append(12);
        break;
      case 1002 :
        pBuf.append(1);
        break;
      case 1003 :
        pBuf.append(3);
        break;
      case 1004 :
        pBuf.append(2);
        break;
      case 1005 :
        pBuf.append(11);
        pBuf.append(",");
        pBuf.append(12);
        break;
      // Any other mode puts no code between the parentheses.
      default :
        break;
    }
    // The closing parenthesis is written for every mode, including the default.
    pBuf.append(")");
  }
}
