/*
 * Wraps the open cursor returned by HSearchItem.hSearchItems and turns each row into an object
 * that depends on the result format. A caller calls hNext before each hGetCurrentItem and calls
 * hCloseResultSet at the end. That closes the cursor, the statement and, when the search did not
 * run in a transaction, the connection.
 */
package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHSearchResultSet;
import com.velvevo.m.bdp.item.base.HItem;

import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class WSearchResultSet implements IHSearchResultSet {

  protected HSearchItem fSearch = null;
  protected short fFormat = 0;
  protected Statement fStatement = null;
  protected ResultSet fRs = null;
  /**
   * Null when the search ran in a caller's transaction, so closing leaves that connection open.
   */
  protected Connection fConn = null;

  public WSearchResultSet(HSearchItem pSearch, short pFormatResult, ResultSet pRs, Statement pStatement, Connection pConn){
    fRs = pRs;
    fStatement = pStatement;
    fConn = pConn;
    fSearch = pSearch;
    fFormat = pFormatResult;
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchResultSet#hCloseResultSet()
   */
  public final void hCloseResultSet() throws Exception {
    fRs.close();
    if(fStatement!=null) fStatement.close();
    if(fConn!=null) fConn.close();
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchResultSet#hGetCurrentItem()
   */
  public final Object hGetCurrentItem() throws Exception {
    // Column positions follow the select lists built in hSearchItems: 1 id, 2 cd, 3 sp, 4 status,
    // 5 id_ss, then usr, m_dt, vrs and vrs_com, plus the resource length for format 4. A format
    // outside 1 to 4 returns null.
    switch(fFormat){
      case 1:
        HItem vItem = new HItem(null, null);
        // Format 1 reads the whole item XML from the CLOB column and loads it; the reader is
        // closed even if loading fails.
        Reader vReader = fRs.getCharacterStream(1);
        try{
          vItem.xLoad(vReader);
        }finally{
          vReader.close();
        }
        // The item type is set by the workspace when the search has one, otherwise by the
        // repository.
        if(fSearch.fWsp!=null) fSearch.fWsp.xSetItemType(vItem);
        else fSearch.fRepos.xSetItemType(vItem);
        return vItem;
      case 2:
        // The constructor takes sp before cd, the reverse of their column order.
        HItemDef vDef = new HItemDef(null, fRs.getString(3), fRs.getString(2));
        vDef.fId = fRs.getInt(1);
        vDef.fStatus = fRs.getShort(4);
        vDef.fIdSs = fRs.getInt(5);
        return vDef;
      case 3:
        HItemDefVers vDefVers = new HItemDefVers(null, fRs.getString(3), fRs.getString(2));
        vDefVers.fId = fRs.getInt(1);
        vDefVers.fStatus = fRs.getShort(4);
        vDefVers.fIdSs = fRs.getInt(5);
        vDefVers.fUsr = fRs.getString(6);
        vDefVers.fModifDt = fRs.getDate(7);
        vDefVers.fVersion = fRs.getString(8);
        vDefVers.fComment = fRs.getString(9);
        return vDefVers;
      case 4:
        HItemDefVersRes vDefVersLRes = new HItemDefVersRes(null, fRs.getString(3), fRs.getString(2));
        vDefVersLRes.fId = fRs.getInt(1);
        vDefVersLRes.fStatus = fRs.getShort(4);
        vDefVersLRes.fIdSs = fRs.getInt(5);
        vDefVersLRes.fUsr = fRs.getString(6);
        vDefVersLRes.fModifDt = fRs.getDate(7);
        vDefVersLRes.fVersion = fRs.getString(8);
        vDefVersLRes.fComment = fRs.getString(9);
        vDefVersLRes.fLength = fRs.getInt(10);
        return vDefVersLRes;
    }
    return null;
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchResultSet#hGetResultFormat()
   */
  public final short hGetResultFormat() throws Exception {
    return fFormat;
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchResultSet#hNext()
   */
  public final boolean hNext() throws Exception {
    return fRs.next();
  }
}
