/*
 * Loads items from the item table, whose rows hold XML read through value(i) and i.xmldata
 * columns, and turns rows into item objects, summary records, counts or namespace codes. Both
 * loaders run on the connection of the caller's transaction when one is given; otherwise they
 * borrow one from fPoolJdbc and return it in finally, so a transaction's connection is never
 * released here. fPoolJdbc starts null and fItemTypes empty, and the loaders need the pool
 * whenever no transaction is passed. The xGetItemType lookups scan fItemTypes, and xLoadItemById
 * calls the abstract xSetItemType on each item it loads.
 */
package com.velvevo.m.bdp.item.ora;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IWReqItemJdbc;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.HTransactionJdbc;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * Réalise des requêtes sur la base et convertit les résultats en item ou liste d'items fonctions des requêtes.
 */
public abstract class XItemMgr {

  /** Pool qui donne les connexions sur la BDD du manageur de bdp. */  
  protected IHPoolConnectionJdbc fPoolJdbc = null;
  
  /** Liste des types d'items utilisés par le manageur de bdp. */
  protected ArrayList fItemTypes = new ArrayList();
  
  /**
   * Retourne le pool de connexion utilisé par le manager.
   * 
   * @return
   */
  public IHPoolConnectionJdbc xGetPoolJdbc() {
    return fPoolJdbc;
  }
  
  /**
   * Parcourt la liste des itemTypes et retourne le type correspondant à l'id.
   * 
   * @param pId
   * @return
   * @throws Exception
   */
  protected final IHItemType xGetItemType(int pId) throws Exception {
    // If fItemTypes changes during the scan, the iterator throws ConcurrentModificationException,
    // which is swallowed so the scan restarts from the first element; the loop ends only on a
    // match or on the break after a full pass, which gives null.
    for (;;) {
      try {
        for (Iterator vIt = fItemTypes.iterator(); vIt.hasNext();) {
          IHItemType vElem = (IHItemType) vIt.next();
          if (vElem.hGetId() == pId) {
            return vElem;
          }
        }
        break;
      } catch (ConcurrentModificationException e) {
      }
    }
    return null;
  }

  /**
   * Parcourt la liste des itemTypes et retourne le type correspondant au code et namespace d'un item.
   * 
   * @param pSpace
   * @param pCode
   * @return
   * @throws Exception
   */
  protected final IHItemType xGetItemType(String pSpace, String pCode) throws Exception {
    // Uses the same restart-on-modification scan as the id lookup, and matches only when code and
    // space are both equal.
    for (;;) {
      try {
        for (Iterator vIt = fItemTypes.iterator(); vIt.hasNext();) {
          IHItemType vElem = (IHItemType) vIt.next();
          if (vElem.hGetCode().equals(pCode) && vElem.hGetSpace().equals(pSpace)) {
            return vElem;
          }
        }
        break;
      } catch (ConcurrentModificationException e) {
      }
    }
    return null;
  }

  /**
   * Parcourt la liste des itemTypes et retourne le type correspondant à ce code, namespace et version.
   * 
   * @param pSpace
   * @param pCode
   * @param pVersion
   * @return
   * @throws Exception
   */
  protected final IHItemType xGetItemType(String pSpace, String pCode, String pVersion) throws Exception {
    // Space, code and version must all be equal; there is no fallback to a partial match, so a
    // version mismatch gives null even when space and code agree.
    for (;;) {
      try {
        for (Iterator vIt = fItemTypes.iterator(); vIt.hasNext();) {
          IHItemType vElem = (IHItemType) vIt.next();
          if (vElem.hGetSpace().equals(pSpace) && vElem.hGetCode().equals(pCode) && vElem.hGetVersion().equals(pVersion)) {
            return vElem;
          }
        }
        break;
      } catch (ConcurrentModificationException e) {
      }
    }
    return null;
  }

  /**
   * Charge un item à partir de son id. Retourne null si l'item est absent de la base de données.
   * 
   * @param pId
   * @return
   * @throws Exception
   */
  protected final IHItem xLoadItemById(int pId, IHTransaction pTransaction) throws Exception {
    HItem vResult = null;
    Connection vConn = null;
    PreparedStatement vPrep = null;
    try {
      // The transaction must be an HTransactionJdbc or the cast throws; its connection stays open
      // for the caller.
      if (pTransaction != null) {
        vConn = ((HTransactionJdbc) pTransaction).xGetConnectionBdp();
      } else {
        vConn = fPoolJdbc.hGetConnection();
      }
      vPrep = vConn.prepareStatement("select value(i) from item i where i.xmldata.id_it = ?");
      vPrep.setInt(1, pId);
      ResultSet vRes = vPrep.executeQuery();
      // Only the first row is read; when no row comes back vResult stays null, which is the
      // not-found result.
      if (vRes.next()) {
        vResult = new HItem(null, null);
        // The row's XML arrives as a character stream, closed in finally even when parsing fails.
        Reader vReader = vRes.getCharacterStream(1);
        try {
          vResult.xLoad(vReader);
        } finally {
          vReader.close();
        }
        // The type is set only after loading, since it depends on the code and namespace read from
        // the XML.
        xSetItemType(vResult);
      }
    } catch (Exception e) {
      vResult = null;
      if (vPrep != null) {
        vPrep.close();
      }
      // The cause is rethrown with the item id added, so a failure never comes back as null.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au chargement de l'item d'id '" + pId + "'.");
    } finally {
      if (vPrep != null) {
        vPrep.close();
      }
      if (pTransaction == null) {
        fPoolJdbc.hReleaseConnection(vConn);
      }
    }
    return vResult;
  }

  /**
   * Charge une liste d'items correspondant à une requête définie par un objet IWReqItemJdbc.
   * 
   * @param pListToAppend
   * @param pReq
   * @return
   * @throws Exception
   */
  protected final int xLoadItemsByRequest(int pFormatRetour, List pListToAppend, IHReqItem pReq, IHRepository pRepos, IHTransaction pTransaction) throws Exception {
    int vNb = 0;
    Connection vConn = null;
    PreparedStatement vPrep = null;
    String vReq = null;
    IWReqItemJdbc vReqJdbc = (IWReqItemJdbc) pReq;
    // The SQL is built in a pooled buffer that the finally block hands back on every path.
    StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
    try {
      if (pTransaction != null) {
        vConn = ((HTransactionJdbc) pTransaction).xGetConnectionBdp();
      } else {
        vConn = fPoolJdbc.hGetConnection();
      }
      // Each fixed part ends with a separator (', ', ' and ', ' where ') so the request can append
      // right after it; if the request writes nothing, the dangling separator is cut by length
      // arithmetic.
      vBuf.append("select ");
      vReqJdbc.wWriteClauseHint(vBuf, pRepos);
      // Format 4 joins the resource info view on rows whose uri is '.', so an item with no such
      // row is not returned.
      if (pFormatRetour == 4) {
        vBuf.append(" i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.ti, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com, ir.length from item i, sdr.vew_res_info ir, ");
        int vL = vBuf.length();
        vReqJdbc.wWriteClauseFrom(vBuf, pRepos);
        // For example, ' from item i, sdr.vew_res_info ir, ' loses its last two characters, ', ',
        // when the request adds no table.
        if (vL == vBuf.length()) {
          vBuf.setLength(vL - 2);
        }
        vBuf.append( " where ir.uri = '.' and i.xmldata.id_it = ir.id_bdp and ");
        vL = vBuf.length();
        vReqJdbc.wWriteClauseWhere(vBuf, pRepos);
        // Removing four characters turns 'ir.id_bdp and ' into 'ir.id_bdp ', which keeps the space
        // before the extension clause.
        if (vL == vBuf.length()) {
          vBuf.setLength(vL - 4);
        } else {
          vBuf.append(' ');
        }
        vReqJdbc.wWriteClauseExtension(vBuf, pRepos);
      } else {
        // Format 0 returns the full XML, 1 returns id, code, space, status, id_ss and title, 2
        // adds user, date, version and comment, 3 returns a count, and 5 returns distinct code_ns
        // values; any other code throws before a statement is prepared.
        if (pFormatRetour == 0) {
          vBuf.append(" value(i).getclobval() from item i, ");
        } else if (pFormatRetour == 1) {
          vBuf.append(" i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.ti from item i, ");
        } else if (pFormatRetour == 2) {
          vBuf.append(" i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.ti, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com from item i, ");
        } else if (pFormatRetour == 3) {
          vBuf.append(" count(*) from item i, ");
        } else if (pFormatRetour == 5) {
          vBuf.append(" distinct i.xmldata.code_ns from item i, ");
        } else {
          throw HLogMgr.hNewException("Format de retour '" + pFormatRetour + "' inconnu.");
        }
        int vL = vBuf.length();
        vReqJdbc.wWriteClauseFrom(vBuf, pRepos);
        if (vL == vBuf.length()) {
          vBuf.setLength(vL - 2);
        }
        vBuf.append(" where ");
        vL = vBuf.length();
        vReqJdbc.wWriteClauseWhere(vBuf, pRepos);
        // ' where ' has seven characters but six are removed, so ' from item i where ' ends as '
        // from item i ' with its separating space.
        if (vL == vBuf.length()) {
          vBuf.setLength(vL - 6);
        } else {
          vBuf.append(' ');
        }
        vReqJdbc.wWriteClauseExtension(vBuf, pRepos);
      }
      // vReq stays null if building fails, so the error message then shows null as the query.
      vReq = vBuf.toString();
      vPrep = vConn.prepareStatement(vReq);
      // Parameters can only be bound once the full text is prepared, which is why this call
      // follows prepareStatement.
      vReqJdbc.xSetParams(vPrep, pRepos);
      ResultSet vRes = vPrep.executeQuery();
      // Rows are appended without clearing pListToAppend, and vNb counts only the rows this call
      // adds.
      if (pFormatRetour == 0) {
        while (vRes.next()) {
          // Unlike xLoadItemById, these items are not passed to xSetItemType.
          HItem vItem = new HItem(null, null);
          Reader vReader = vRes.getCharacterStream(1);
          try {
            vItem.xLoad(vReader);
          } finally {
            vReader.close();
          }
          pListToAppend.add(vItem);
          ++vNb;
        }
      } else if (pFormatRetour == 1) {
        while (vRes.next()) {
          // Column 3 (sp) and column 2 (cd) are passed to the constructor in that order.
          HItemDef vItem = new HItemDef(null, vRes.getString(3), vRes.getString(2));
          vItem.fId = vRes.getInt(1);
          vItem.fStatus = vRes.getShort(4); 
          vItem.fIdSs = vRes.getInt(5);
          vItem.fTitle = vRes.getString(6);
          pListToAppend.add(vItem);
          ++vNb;
        }
      } else if (pFormatRetour == 2) {
        while (vRes.next()) {
          HItemDefVers vItem = new HItemDefVers(null, vRes.getString(3), vRes.getString(2));
          vItem.fId = vRes.getInt(1);
          vItem.fStatus = vRes.getShort(4); 
          vItem.fIdSs = vRes.getInt(5);
          vItem.fTitle = vRes.getString(6);
          vItem.fUsr = vRes.getString(7);
          vItem.fModifDt = vRes.getDate(8);
          vItem.fVersion = vRes.getString(9);
          vItem.fComment = vRes.getString(10);
          pListToAppend.add(vItem);
          ++vNb;
        }
      } else if (pFormatRetour == 3) {
        // For a count, the list is untouched and the result is the count itself, or 0 when no row
        // comes back.
        if (vRes.next()) {
          vNb = vRes.getInt(1);
        }
      } else if (pFormatRetour == 4) {
        while (vRes.next()) {
          HItemDefVersRes vItem = new HItemDefVersRes(null, vRes.getString(3), vRes.getString(2));
          vItem.fId = vRes.getInt(1);
          vItem.fStatus = vRes.getShort(4); 
          vItem.fIdSs = vRes.getInt(5);
          vItem.fTitle = vRes.getString(6);
          vItem.fUsr = vRes.getString(7);
          vItem.fModifDt = vRes.getDate(8);
          vItem.fVersion = vRes.getString(9);
          vItem.fComment = vRes.getString(10);
          vItem.fLength = vRes.getInt(11);
          pListToAppend.add(vItem);
          ++vNb;
        }
      } else if (pFormatRetour == 5) {
        while (vRes.next()) {
          String vItem = vRes.getString(1);
          pListToAppend.add(vItem);
          ++vNb;
        }
      }
    } catch (Exception e) {
      if (vPrep != null) {
        vPrep.close();
      }
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'exécution de la requête '" + vReq + "' définie dans " + pReq.getClass().getName() + " .");
    } finally {
      HPoolBuffer.get().hFreeStringBuffer(vBuf);
      if (vPrep != null) {
        vPrep.close();
      }
      if (pTransaction == null) {
        fPoolJdbc.hReleaseConnection(vConn);
      }
    }
    return vNb;
  }

  /**
   * Positionne le type de l'item en fonction de son code et de son namespace.
   * 
   * @param pItem
   * @throws Exception
   */
  public abstract void xSetItemType(IHItem pItem) throws Exception;
}
