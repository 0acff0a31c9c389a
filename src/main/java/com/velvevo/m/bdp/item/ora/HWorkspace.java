/*
 * Serves a workspace whose items are stored as XML rows in a database, reached through JDBC
 * queries and repos.pkg_item stored procedures. Most database methods take an optional
 * transaction. With one, they borrow its connection and leave commit and release to the caller.
 * Without one, they take a pooled connection, commit or roll back themselves, and release it in
 * finally. wInit must run first: it sets the pool, repository and settings, and loads the
 * storage-sheet items that become the in-memory item types. Saves and removals keep that list in
 * step through xUpdateItemType, then notify listeners subscribed per item id in fItemUpdates.
 */
package com.velvevo.m.bdp.item.ora;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.HHistoItem;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IUriChangeListener;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.item.ora.requests.HReqItemOfType;
import com.velvevo.m.bdp.item.ora.search.HSearchItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.HTransactionJdbc;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;
import com.velvevo.s.fw.utils.HIntMap;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectable;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.Reader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The methods after hGetFolderGeneration map the uri-based interface onto the space-and-code
 * methods, and answer null, false or an exception for features this workspace lacks.
 */
public class HWorkspace extends XItemMgr implements IHWorkspace {

   // Définition du workspace
   protected String fCodeWorkspace = null;
   /**
    * Title, description and both flags are filled by wInit from the repos.info row whose code is
    * fCodeWorkspace; if no row matches they keep these defaults.
    */
   protected String fTitleWorkspace = null;
   protected String fDescriptionWorkspace = null;
   /**
    * When neither the caller nor the item type gives a history mode, true selects mode 1 and false
    * mode 2, both in xSaveItem and xRemoveItemInSpace.
    */
   protected boolean fUseHistory = false;
   protected boolean fRevalOnSsChange = false;

   // Liens
   protected HRepository fRepos = null;

   // Relations d'écouteurs
   protected HIntMap fItemUpdates = new HIntMap(256);
   
   // Confs 
   protected boolean fValidationSynch = true;
   
   // Cartouche principal
   protected ISrcNode fFolderGeneration = null;
   
   /**
    * Returns true for every user and right; hasPermission relies on this answer.
    */
   public boolean hCheckRight(IUser pUser, String pRight){
      return true;
   }

   //*** *** Chargement
   public final HItemDef hGetItemDef(String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      // Format 1 reads six columns into a plain HItemDef, so the cast-free return type matches.
      return xLoadItemDefByCode(1, pSpace, pCode, pTransaction);
   }
   public final HItemDefVers hGetItemDefVers(String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      // Format 2 adds user, modification date, version and comment, so the result is an
      // HItemDefVers and the cast holds.
      return (HItemDefVers) xLoadItemDefByCode(2, pSpace, pCode, pTransaction);
   }
   public final HItemDefVersRes hGetItemDefVersRes(String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      // Format 3 adds the content length from a join on sdr.vew_res_info, so only items with a
      // matching row are found and the result is an HItemDefVersRes.
      return (HItemDefVersRes) xLoadItemDefByCode(3, pSpace, pCode, pTransaction);
   }
   public final IHItem hGetItem(String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      // Returns null when no row matches the space and code.
      return xLoadItemByCode(pSpace, pCode, pTransaction);
   }
   public final IHItem hGetItem(int pId, IHTransaction pTransaction) throws Exception{
      return xLoadItemById(pId, pTransaction);
   }

   /**
    * Mode 0 loads full items; each one appended is then given its item type, looked up in this
    * workspace first and in the repository second.
    */
   public final int hListItems(List pListToAppend, IHReqItem pRequest, IHTransaction pTransaction) throws Exception{
      int vResult = xLoadItemsByRequest(0, pListToAppend, pRequest, fRepos, pTransaction);
      // The loop starts at 0, not at the list's size before the call, so items the caller put in
      // the list beforehand also have their item type set again.
      for(int i = 0; i < pListToAppend.size(); i++){
         IHItem vElem = (IHItem) pListToAppend.get(i);
         xSetItemType(vElem);
      }
      return vResult;
   }
   
 
   /**
    * The int mode passed to xLoadItemsByRequest picks what is built for each row; the list and
    * request go through unchanged.
    */
   public final int hListItemDefs(List pListToAppend, IHReqItem pRequest, IHTransaction pTransaction) throws Exception{
      return xLoadItemsByRequest(1, pListToAppend, pRequest, fRepos, pTransaction);
   }
   public final int hListItemDefVers(List pListToAppend, IHReqItem pRequest, IHTransaction pTransaction) throws Exception{
      return xLoadItemsByRequest(2, pListToAppend, pRequest, fRepos, pTransaction);
   }
   /**
    * Asks repos.pkg_item.net_item_by_code for the network around one item, as XML in a CLOB, and
    * parses it into an HItemDefVersNet; a null CLOB gives a null result.
    */
   public final HItemDefVersNet hGetItemDefVersNet(String pSpace, String pCode, IHReqItNet[] pRequests, int pDepth, IHTransaction pTransaction) throws Exception{
      HItemDefVersNet vResult = null;
      Connection vConn = null;
      CallableStatement vCall = null;
      String vReq = null;
      String vRequests = null;
      try{
         // A caller's transaction supplies the connection and keeps it; only a connection taken
         // here from the pool is released in finally.
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         vCall = vConn.prepareCall("begin ? := repos.pkg_item.net_item_by_code(?, ?, ?, ?); end;");
         // Every request must be an IWReqItNetOra, or the cast fails. An empty array gives
         // vLastIdx = -1, so the read of pRequests[-1] throws an index exception, which the catch
         // wraps.
         StringBuffer vBuf = new StringBuffer(128 * pRequests.length);
         int vLastIdx = pRequests.length -1;
         // Requests are joined with " <$> " between them and none after the last. For two requests
         // the text is "r0 <$> r1"; for one it is "r0".
         for(int i = 0; i < vLastIdx; ++i){
            ((IWReqItNetOra) pRequests[i]).xAppendRequest(vBuf);
            vBuf.append(" <$> ");
         }
         ((IWReqItNetOra) pRequests[vLastIdx]).xAppendRequest(vBuf);
         vRequests = vBuf.toString();
         // Parameter 1 is the function's return value; parameters 2 to 5 are space, code, joined
         // requests and depth, in the order of the call text.
         vCall.registerOutParameter(1, java.sql.Types.CLOB);
         vCall.setString(2, pSpace);
         vCall.setString(3, pCode);
         vCall.setString(4, vRequests);
         vCall.setInt(5, pDepth);
         vCall.execute();
         java.sql.Clob vClob = vCall.getClob(1);
         if(vClob != null){
            // The reader comes from a shared pool and goes back in finally even when parsing
            // fails.
            XMLReader vReader = HItem.xGetXmlReader();
            try{
               // The result is built first with the item's uri, then filled by the SAX handler as
               // the CLOB's character stream is parsed.
               vResult = new HItemDefVersNet(new HItemDefVersNet.WNetContext(this), HQCode.hGetUri(pSpace, pCode));
               vReader.setContentHandler(new XItemNetSaxHandler(vResult));
               vReader.parse(new InputSource(vClob.getCharacterStream()));
            }finally{
               HItem.xFreeXmlReader(vReader);
            }
         }
      }catch(Exception e){
         // The added message lists all call parameters, so a failed call can be replayed from the
         // log.
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à l'exécution de la requête '").append(vReq).append("' avec les paramètres : ").append(pSpace).append(", ").append(pCode)
               .append(", ").append(vRequests).append(", ").append(pDepth).toString());
      }finally{
         if(vCall != null) vCall.close();
         if(pTransaction == null){
            fPoolJdbc.hReleaseConnection(vConn);
         }
      }
      return vResult;
   }
   
   /**
    * Mode 4 is passed through; results are appended to the caller's list.
    */
   public final int hListItemDefVersRes(List pListToAppend, IHReqItem pRequest, IHTransaction pTransaction) throws Exception{
      return xLoadItemsByRequest(4, pListToAppend, pRequest, fRepos, pTransaction);
   }
   
   public final int hCountItems(IHReqItem pRequest, IHTransaction pTransaction) throws Exception{
      // Mode 3 is passed with no list, so only the returned number is of use.
      return xLoadItemsByRequest(3, null, pRequest, fRepos, pTransaction);
   }

   public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception{
      // The search keeps a reference to this workspace and uses the given expression library.
      HSearchItem vSearch = new HSearchItem(this);
      vSearch.hSetExpLib(pExpLib);
      return vSearch;
   }

   /**
    * Retourne l'item-type défini par pSpace et pCode parmi ceux chargés dans ce workspace.
    * 
    * @param pSpace Espace de code de l'item-type
    * @param pCode Code de l'item-type
    * @return Objet itemtype de l'item
    */
   public final IHItemType hGetItemType(String pSpace, String pCode) throws Exception{
      // Looks only among the item types loaded in this workspace; unlike hGetItemType(int) it does
      // not fall back to the repository.
      return xGetItemType(pSpace, pCode);
   }

   /**
    * Retourne l'item-type défini par son id. Si ce workspace ne le connaît pas, on regarde dans le repository.
    * 
    * @param pId Id de l'item-type
    * @return Objet itemtype de l'item
    */
   public final IHItemType hGetItemType(int pId) throws Exception{
      IHItemType vResult = xGetItemType(pId);
      if(vResult == null){
         // A type unknown to the workspace is asked of the repository; null comes back if neither
         // knows the id.
         vResult = fRepos.hGetItemType(pId);
      }
      return vResult;
   }

   /**
    * Retourne la liste des types d'objet chargés dans ce workspace
    */
   public final Iterator hGetItemTypes() throws Exception{
      // Iterates the live inherited list that wInit fills and saves and removals change.
      return fItemTypes.iterator();
   }

   /**
    * Création d'un nouvel item d'un itemtype donné
    * 
    * @param pType ItemType non null
    * @param pSpace Espace de code
    * @param pCode Code
    * @return Item créé, vide
    */
   public final IHItem hCreateItem(IHItemType pType, String pSpace, String pCode) throws Exception{
      // The item exists only in memory; it gets a database id when it is saved, through
      // xSetIdAfterSave.
      HItem vResult = new HItem(this, pSpace, pCode);
      vResult.hSetItemType(pType);
      return vResult;
   }


   //*** *** Gestion des transactions
   /**
    * Ouverture d'une transaction
    */
   public final com.velvevo.m.bdp.item.IHTransaction hTransactionOpen() throws Exception{
      // The pooled connection belongs to the new transaction until hTransactionCommit or
      // hTransactionRollback releases it; calls that receive it never release it.
      return new HTransactionJdbc(fPoolJdbc, fPoolJdbc.hGetConnection());
   }

   /**
    * Réalisation d'un commit sur une transaction
    */
   public final void hTransactionCommit(IHTransaction pTransaction) throws Exception{
      HTransactionJdbc vTr = (HTransactionJdbc) pTransaction;
      try{
         // A transaction from another pool is rolled back rather than committed, and an exception
         // is thrown; finally still hands its connection back to the pool it came from.
         if(vTr.fPool != fPoolJdbc){
            vTr.fConnection.rollback();
            throw HLogMgr.hNewException(new StringBuffer("Demande d'exécution d'un commit sur une transaction qui n'appartient à ce workspace : ").append(this).toString());
         }
         vTr.fConnection.commit();
      }finally{
         vTr.fPool.hReleaseConnection(vTr.fConnection);
      }
   }

   /**
    * Réalisation d'un rollback sur une transaction
    */
   public final void hTransactionRollback(IHTransaction pTransaction) throws Exception{
      HTransactionJdbc vTr = (HTransactionJdbc) pTransaction;
      try{
         // The rollback runs before the ownership check, so a transaction from another workspace
         // is rolled back all the same; errors are only logged, so this method does not throw from
         // this block.
         vTr.fConnection.rollback();
         if(vTr.fPool != fPoolJdbc)
            throw HLogMgr.hNewException(new StringBuffer("Demande d'exécution d'un rollback sur une transaction qui n'appartient à ce workspace : ").append(this).toString());
      }catch(Exception e){
         HLogMgr.hPublishException(e);
      }finally{
         fPoolJdbc.hReleaseConnection(((HTransactionJdbc) pTransaction).fConnection);
      }
   }

   //*** *** Mise à jour des items
   public final void hSaveItem(IHItem pItem, int pHistoMode, IHTransaction pTransaction) throws Exception{
      // Operation type 0 is passed to set_item; hInsertItem passes 1 instead.
      xSaveItem(pItem, pHistoMode, pTransaction, 0);
   }

   public final boolean hInsertItem(IHItem pItem, IHTransaction pTransaction) throws Exception{
     try{
         // History mode 2 and operation type 1 are used. A database error -20002, which the code
         // marks as an already existing item, returns false; every other SQLException is thrown
         // on.
         xSaveItem(pItem, 2, pTransaction, 1);
         return true;
     }catch(SQLException e){
        if(e.getErrorCode() == -20002) return false; // Item existe déjà
        else throw e;
     }
   }

   public final boolean hRemoveItem(String pSpace, String pCode, int pHistoMode, IHTransaction pTransaction) throws Exception{
      // xRemoveItem returns the id from remove_item_by_code; any value of 0 or more gives true and
      // a negative one false.
      return xRemoveItem(pSpace, pCode, pHistoMode, pTransaction) >= 0;
   }

   //*** *** Versionnage et libération dans le repository
   public int hVersionItem(int pIdItemInWorkspace, String pVersion, String pComment, IHTransaction pTransaction) throws Exception{
      throw new Exception("non implémenté");
   }

   public final int hReleaseItem(int pIdItemInRepository, IHTransaction pTransaction) throws Exception{
      throw new Exception("non implémenté");
   }

   /**
    * Chargement de la liste des espaces de code répertoriée dans la section
    */
   public final int hListSpaces(List pListToAppend, String pParentsSpaces, IHTransaction pTransaction) throws Exception{
      // Spaces are items whose code is "*space"; the query returns the space names one level below
      // pParentsSpaces, or the top-level ones when it is null or empty.
      int vResult = 0;
      Connection vConn = null;
      PreparedStatement vPrep = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         if(pParentsSpaces != null && pParentsSpaces.length() != 0){
            vPrep = vConn.prepareStatement("select /*+ INDEX(i IDX_ITEM_DEPTHSPACE)*/ distinct i.xmldata.sp "+"from item i where lower(i.xmldata.cd)='*space' and lower(i.xmldata.sp) like lower(?) "
                  + " escape '\\' and repos.depth_space(i.xmldata.sp) = ?");
            // The parent name is escaped for LIKE, with backslash as escape character, and given
            // the ".%" suffix so only names below the parent match.
            vPrep.setString(1, HQCode.hEscapeCodeInSql(pParentsSpaces, ".%"));
            // The depth is the number of dots plus one. For "a.b" the first dot is at 1, giving 2,
            // and the next search from 2 finds none, so only spaces of depth 2 under "a.b" are
            // kept.
            int vDepth = 1;
            int vOffs = pParentsSpaces.indexOf('.');
            while(vOffs >= 0){
               ++vDepth;
               vOffs = pParentsSpaces.indexOf('.', vOffs + 1);
            }
            vPrep.setInt(2, vDepth);
         }else{
            vPrep = vConn.prepareStatement("select /*+ INDEX(i IDX_ITEM_DEPTHSPACE)*/ distinct i.xmldata.sp from item i where lower(i.xmldata.cd)='*space' and repos.depth_space(i.xmldata.sp) = 0");
         }
         // Each distinct space name is appended; the returned count equals the number of names
         // added.
         ResultSet vRes = vPrep.executeQuery();
         while(vRes.next()){
            pListToAppend.add(vRes.getString(1));
            ++vResult;
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec lors de la recherche des espaces fils de '").append(pParentsSpaces).append("'.").toString());
      }finally{
         if(vPrep != null) vPrep.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }
   
   public final int hListSpaces(List pListToAppend, IHReqItem pRequest, IHTransaction pTransaction) throws Exception{
      return xLoadItemsByRequest(5, pListToAppend, pRequest, fRepos, pTransaction);
   }

   public final boolean hIsSpaceDeclared(String pSpace, IHTransaction pTransaction) throws Exception{
      // True as soon as any "*space" row matches the name, case-insensitively; the loop only
      // drains the remaining rows.
      boolean vResult = false;
      Connection vConn = null;
      PreparedStatement vPrep = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         vPrep = vConn.prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD)*/ i.xmldata.sp from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd)='*space'");
         vPrep.setString(1, pSpace);
         ResultSet vRes = vPrep.executeQuery();
         while(vRes.next()){
            vResult = true;
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec lors de la recherche de l'existence de l'espaces '").append(pSpace).append("'.").toString());
      }finally{
         if(vPrep != null) vPrep.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }

   /**
    * Déclare l'espace ci-dessous dans les table
    * 
    * @param pSpace
    */
   public final void hDeclareSpace(String pSpace, IHTransaction pTransaction) throws Exception{
      // A space is declared by inserting a null item with code "*space" in that space.
      Connection vConn = null;
      CallableStatement vCall = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         vCall = vConn.prepareCall("declare v number; begin v:= repos.pkg_item.insert_item_null(?, '*space'); end;");
         vCall.setString(1, pSpace);
         vCall.execute();
         // Commits only when this method owns the connection.
         if(pTransaction == null) vConn.commit();
      }catch(SQLException e){
         // Si c'est un -20002, l'espace déjà existe
         if(e.getErrorCode() == -20002) return;
         else{
            if(pTransaction == null && vConn != null) vConn.rollback();
            throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à la déclaration de l'espace :\n'").append(pSpace).toString());
         }
      }catch(Exception e){
         if(pTransaction == null && vConn != null) vConn.rollback();
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à la déclaration de l'espace :\n'").append(pSpace).toString());
      }finally{
         if(vCall != null) vCall.close();
         if(pTransaction == null && vConn != null) fPoolJdbc.hReleaseConnection(vConn);
      }
   }

   /**
    * Supprime l'espace et tout ce qu'il y a dedans.<br/>
    * 
    * @param pSpace
    */
   public final boolean hRemoveSpace(String pSpace, IHTransaction pTransaction) throws Exception{
      // Removes the items of every sub-space and then of the space itself, and deletes each
      // "*space" marker only while no item has failed. Returns false if any item could not be
      // removed.
      boolean vResult = true;
      Connection vConn = null;
      PreparedStatement vPrep = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         vPrep = vConn
               .prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD)*/ distinct i.xmldata.sp from item i where lower(i.xmldata.sp) like lower(?) escape '\\' order by i.xmldata.sp desc");
         vPrep.setString(1, HQCode.hEscapeCodeInSql(pSpace, ".%"));
         ResultSet vRs = vPrep.executeQuery();
         while(vRs.next()){
            // vResult is passed in as pNoSousSpaces, so once one space keeps an item, no space
            // handled after it, including pSpace, has its marker deleted; its items are still
            // removed.
            vResult = xRemoveItemInSpace(vRs.getString(1), vResult,vConn, pTransaction) && vResult;
         }
         vResult = xRemoveItemInSpace(pSpace, vResult, vConn, pTransaction) && vResult;
         // Without a caller transaction, the marker deletions are committed here; item removals
         // were already committed one by one in xRemoveItemInSpace.
         if(pTransaction == null) vConn.commit();
      }catch(Exception e){
         if(pTransaction == null && vConn != null) vConn.rollback();
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à la suppression de l'espace :\n'").append(pSpace).toString());
      }finally{
         if(vPrep != null) vPrep.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }

   /**
    * Removes the non-marker items of one space on the caller's connection. Returns pNoSousSpaces
    * unless an item fails, and deletes the space's marker only when the result is true.
    */
   protected final boolean xRemoveItemInSpace(String pSpace, boolean pNoSousSpaces, Connection pConn, IHTransaction pTransaction) throws Exception{
      boolean vSpaceEmpty = pNoSousSpaces;
      // The workspace setting alone decides the history mode here; item types are not consulted as
      // they are in xSaveItem.
      int vHistoMode = hGetUseHistory() ? 1 : 2;
      PreparedStatement vPrep = null;
      CallableStatement vCall = null;
      // Suppression des éléments
      vPrep = pConn.prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD)*/ i.xmldata.id_it from item i where lower(i.xmldata.cd) != '*space' and lower(i.xmldata.sp) = lower(?)");
      vPrep.setString(1, pSpace);
      // One prepared call is reused for every id; clearParameters resets it after each execution.
      vCall = pConn.prepareCall("declare v_res number; begin v_res := repos.pkg_item.remove_item_by_id(?, ?, ?); end;");

      try{
         ResultSet vRes = vPrep.executeQuery();
         while(vRes.next()){
            int vId = vRes.getInt(1);
            try{
               vCall.setInt(1, vId);
               vCall.setInt(2, vHistoMode);
               vCall.setInt(3, fValidationSynch ? 1 : 0);
               vCall.execute();
               // Suite à cette suppression, c'est peut être une feuille de stockage
               IHItemType vItemType = xGetItemType(vId);
               if(vItemType != null) xRemoveItemTypeFromMem(vItemType);
               // Commit après chaque suppression, sauf dans la transaction de l'appelant
               vCall.clearParameters();
               // Without a caller transaction, each removal is committed at once, so a later
               // failure does not undo earlier removals.
               if(pTransaction == null) pConn.commit();
               xFireEventItemRemoved(vId, null, pTransaction);
            }catch(Exception e){// Impossible de supprimer l'item
               vSpaceEmpty = false; // Ne peut supprimer l'espace de code car contient encore au moins un objet
               HLogMgr.hPublishException(e, new StringBuffer("Echec à la suppression de l'id '").append(vId).append("' dans le workspace ").append(this).toString());
            }
         }
         if(vSpaceEmpty){
            // remove_item_by_code is called here with two parameters, unlike the four-parameter
            // call in xRemoveItem.
            CallableStatement vCallDelSpace = pConn.prepareCall("declare v_res number; begin v_res := repos.pkg_item.remove_item_by_code(?, ?); end;");
            try{
               vCallDelSpace.setString(1, pSpace);
               vCallDelSpace.setString(2, "*space");
               vCallDelSpace.execute();
            }finally{
               vCallDelSpace.close();
            }
         }
      }finally{
         // Both statements are closed even if the query or the marker deletion throws.
         vPrep.close();
         vCall.close();
      }
      return vSpaceEmpty;
   }

   //*** *** Outils
   public final IHRepository hGetRepository(){
      return fRepos;
   }

   // *** *** *** Initialisation
   public final void wInit(String pCodeWorkspace, HRepository pRepos, IHPoolConnectionJdbc pPool, ISrcNode pFolderGeneration) throws Exception{

      // These fields must be set before the query below, which uses fPoolJdbc and fCodeWorkspace.
      fCodeWorkspace = pCodeWorkspace;
      fRepos = pRepos;
      fPoolJdbc = pPool;
      fFolderGeneration = pFolderGeneration;
      
      Connection pCon = fPoolJdbc.hGetConnection();
      PreparedStatement vPrep = null;
      try{
         // The flags are stored as numbers; only 1 counts as true.
         vPrep = pCon.prepareStatement("select info.title, info.description, info.use_history, info.reval_on_ss_change from repos.info info where info.code = ?");
         vPrep.setString(1, fCodeWorkspace);
         ResultSet vRes = vPrep.executeQuery();
         if(vRes.next()){
            fTitleWorkspace = vRes.getString(1);
            fDescriptionWorkspace = vRes.getString(2);
            fUseHistory = vRes.getInt(3) == 1;
            fRevalOnSsChange = vRes.getInt(4) == 1;
         }
      }finally{
         if(vPrep != null) vPrep.close();
         // The connection is released before the item types are loaded, since xLoadItemsByRequest
         // with no transaction takes its own.
         fPoolJdbc.hReleaseConnection(pCon);
      }

      // Chargement de chaque objets feuille de stockage
      try{
         // Suppression des anciens
         fItemTypes.clear();
         // Chargement
         // Récupération des resultsets
         HReqItemOfType vReq = new HReqItemOfType();
         // Selects the items whose type is system root.ss.xml, which are loaded as the storage
         // sheets.
         vReq.hSetValues("system", "root.ss.xml");
         xLoadItemsByRequest(0, fItemTypes, vReq, fRepos, null);
         
         // Enrichissement par le type
         for(int i = 0; i < fItemTypes.size(); ++i){
            IHItem vItem = (IHItem) fItemTypes.get(i);
            // Each loaded item is replaced in place by an HItemType wrapping it, so the list keeps
            // its order and size.
            HItemType vItemType = new HItemType(this, vItem);
            fItemTypes.set(i, vItemType);
         }
         
         // Association de son propre item-type à chaque item-type chargé
         for(int i = 0; i < fItemTypes.size(); ++i){
            HItemType vItemType = (HItemType) fItemTypes.get(i);
            xSetItemType(vItemType);
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec au chargement des items types du workspace '").append(pCodeWorkspace).append("'.").toString());
      }
   }

   /**
    * Retour l'item défini pas son code. Si une transaction est définie, utilise la transaction sinon, récupère une connection.
    * 
    * @param pSpace Espace de code
    * @param pCode Code
    * @param pTransaction IHTransaction ou null
    * @return Objet item chargé
    * @throws Exception Si une tache plante, une exception est jetée
    */
   protected final IHItem xLoadItemByCode(String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      HItem vResult = null;
      Connection vConn = null;
      PreparedStatement vPrep = null;
      try{
         // The space and code match case-insensitively through lower() on both sides.
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         vPrep = vConn.prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD)*/ value(i).getclobval() from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?)");
         vPrep.setString(1, pSpace);
         vPrep.setString(2, pCode);
         ResultSet vRes = vPrep.executeQuery();
         if(vRes.next()){
            Reader vReader = vRes.getCharacterStream(1);
            // The item is built empty and filled from the row's XML; the reader is closed even if
            // loading fails.
            vResult = new HItem(this, null);
            try{
               vResult.xLoad(vReader);
            }finally{
               vReader.close();
            }
            // The type is set after loading because the type id is read from the item's content.
            xSetItemType(vResult);
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec au chargement de l'item du workspace d'espace '").append(pSpace).append("' de code '").append(pCode).append("'.")
               .toString());
      }finally{
         if(vPrep != null) vPrep.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }

   /**
    * pFormatRetour picks both the query and the object built: 1 for HItemDef, 2 for HItemDefVers,
    * 3 for HItemDefVersRes; any other value throws before a statement is prepared. Returns null
    * when no row matches.
    */
   protected final HItemDef xLoadItemDefByCode(int pFormatRetour, String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      HItemDef vResult = null;
      Connection vConn = null;
      PreparedStatement vPrep = null;
      String vReq = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         // Requêtes
         if(pFormatRetour == 1){
            vReq = "select /*+ INDEX(i IDX_ITEM_SP_CD)*/ i.xmldata.sp, i.xmldata.cd, i.xmldata.id_it, i.xmldata.status, i.xmldata.id_ss, i.xmldata.ti from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?)";
         }else if(pFormatRetour == 2){
            vReq = "select /*+ INDEX(i IDX_ITEM_SP_CD)*/ i.xmldata.sp, i.xmldata.cd, i.xmldata.id_it, i.xmldata.status, i.xmldata.id_ss, i.xmldata.ti, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?)";
         }else if(pFormatRetour == 3){
            vReq = "select /*+ INDEX(i IDX_ITEM_SP_CD)*/ i.xmldata.sp, i.xmldata.cd, i.xmldata.id_it, i.xmldata.status, i.xmldata.id_ss, i.xmldata.ti, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com, ir.length from item i, sdr.vew_res_info ir where ir.uri = '.' "
                  + "and i.xmldata.id_it = ir.id_bdp and lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?)";
         }else{
            throw HLogMgr.hNewException(new StringBuffer("Format de retour '").append(pFormatRetour).append("' inconnu.").toString());
         }
         vPrep = vConn.prepareStatement(vReq);
         vPrep.setString(1, pSpace);
         vPrep.setString(2, pCode);

         ResultSet vRes = vPrep.executeQuery();
         // Only the first row is read, so a duplicate match under case-insensitive comparison
         // would be ignored.
         if(vRes.next()){
            if(pFormatRetour == 1){
               vResult = new HItemDef(this, vRes.getString(1), vRes.getString(2));
               vResult.fId = vRes.getInt(3);
               vResult.fStatus = vRes.getShort(4);
               vResult.fIdSs = vRes.getInt(5);
               vResult.fTitle = vRes.getString(6);
            }else if(pFormatRetour == 2){
               vResult = new HItemDefVers(this, vRes.getString(1), vRes.getString(2));
               vResult.fId = vRes.getInt(3);
               vResult.fStatus = vRes.getShort(4);
               vResult.fIdSs = vRes.getInt(5);
               vResult.fTitle = vRes.getString(6);
               ((HItemDefVers) vResult).fUsr = vRes.getString(7);
               ((HItemDefVers) vResult).fModifDt = vRes.getTimestamp(8);
               ((HItemDefVers) vResult).fVersion = vRes.getString(9);
               ((HItemDefVers) vResult).fComment = vRes.getString(10);
            }else{
               // The else branch is reached only with format 3, since other values threw earlier.
               vResult = new HItemDefVersRes(this, vRes.getString(1), vRes.getString(2));
               vResult.fId = vRes.getInt(3);
               vResult.fStatus = vRes.getShort(4);
               vResult.fIdSs = vRes.getInt(5);
               vResult.fTitle = vRes.getString(6);
               ((HItemDefVers) vResult).fUsr = vRes.getString(7);
               ((HItemDefVers) vResult).fModifDt = vRes.getTimestamp(8);
               ((HItemDefVers) vResult).fVersion = vRes.getString(9);
               ((HItemDefVers) vResult).fComment = vRes.getString(10);
               ((HItemDefVersRes) vResult).fLength = vRes.getInt(11);
            }
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec au chargement de l'item du workspace d'espace '").append(pSpace).append("' de code '").append(pCode).append("'.")
               .toString());
      }finally{
         if(vPrep != null) vPrep.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }

   /**
    * Looks up the type by the item's storage-sheet id in this workspace, then in the repository;
    * if neither knows it, the item's type is set to null.
    */
   public final void xSetItemType(IHItem pItem) throws Exception{
      IHItemType vItemType = xGetItemType(pItem.hGetIdSs());
      if(vItemType == null){
         vItemType = fRepos.xGetItemType(pItem.hGetIdSs());
      }
      pItem.hSetItemType(vItemType);
   }
   
   /**
    * Checks the item's type, resolves the history mode, writes the item as XML and stores it
    * through set_item. Then it records the returned id on the item, updates the loaded item types,
    * commits when it owns the connection, and notifies listeners of that id.
    */
   protected final void xSaveItem(IHItem pItem, int pHistoMode, IHTransaction pTransaction, int pTypeOp) throws Exception{
      int vIdResult = 0;
      IHItemType vItemType = pItem.hGetItemType();
      if(vItemType == null){
         throw HLogMgr.hNewException("Aucun itemType n'a été associé à cet item. L'item ne peut être enregistré.");
      }else if(this != vItemType.hGetWorkspace()){
         throw HLogMgr.hNewException("L'itemType associé à l'item n'appartient pas au workspace. L'item ne peut être enregistré.");
      }else{
         int vCompilStatus = vItemType.hGetCompilStatus();
         // Only compile status 1 or 2 allows a save; any other value throws before a connection is
         // taken.
         if(vCompilStatus != 1 && vCompilStatus != 2)
            throw HLogMgr.hNewException(new StringBuffer("La compilation de la feuille de stockage ").append(vItemType).append(" de cet item a échouée. L'item ne peut être enregistré.")
                  .toString());
         
      }
      // Calculer le mode d'histo
      int vHistoMode = pHistoMode;
      // 0 means not set: the type's mode is used, and if that is also 0, the workspace setting
      // gives 1 or 2.
      if(vHistoMode == 0){
         vHistoMode = vItemType.hGetHistoMode();
         if(vHistoMode == 0) vHistoMode = hGetUseHistory() ? 1 : 2;
      }
         
      Connection vConn = null;
      CallableStatement vCall = null;
      StringWriter vWriter = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         

         // The writer is borrowed from the thread's buffer pool and returned in finally on every
         // path.
         vWriter = HPoolBuffer.get().hGetStringWriter(); // Recherche le Writer dans le pool de buffer
         ((HItem) pItem).xWriteItemForSave(this, vWriter); // Ecrit l'objet Item en XML dans le writer
         vWriter.flush(); // Purge le buffer
         
         vCall = vConn.prepareCall("begin ? := repos.pkg_item.set_item(?, ?, ?, ?); end;");
         // substring(0) passes the whole buffer as a String.
         vCall.setString(2, vWriter.getBuffer().substring(0));
         vCall.setInt(3, vHistoMode);
         vCall.setInt(4, pTypeOp);
         vCall.setInt(5, fValidationSynch ? 1 : 0);

         vCall.registerOutParameter(1, java.sql.Types.INTEGER);
         vCall.execute();
         vIdResult = vCall.getInt(1);
         // Mettre à jour l'id sur l'item
         ((HItem) pItem).xSetIdAfterSave(vIdResult);
         // Runs on the same connection before commit, so the item just written can be read back
         // when it is a storage sheet.
         xUpdateItemType(pItem.hGetSpace(), pItem.hGetCode(), vItemType, vConn);
         if(pTransaction == null) vConn.commit();
         
         // Evènement
         Object[] vListeners = null;
         // The listener array is copied under the lock, and listeners are called outside it, so
         // one that subscribes or unsubscribes does not wait on this thread.
         synchronized(fItemUpdates){
            vListeners = fItemUpdates.hGetValuesByKey(vIdResult);
         }
         // Listeners run after the commit when this method owns the connection; with a caller
         // transaction they run before the caller commits.
         if(vListeners != null){
            HItemUpdatesEvent vEvent = new HItemUpdatesEvent(this, pItem, pTransaction, -1);
            for(int i = 0; i < vListeners.length; ++i){
               ((IHItemUpdatesListener) vListeners[i]).hItemUpdated(vEvent);
            }
         }
      }catch(Exception e){
         // Rollback happens only on a connection taken here; a caller's transaction is left for
         // the caller to undo.
         if(pTransaction == null && vConn != null) vConn.rollback();
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à l'enregistrement de l'item :\n'").append(pItem).toString());
      }finally{
         if(vCall != null) vCall.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
         if(vWriter != null) HPoolBuffer.get().hFreeStringWriter(vWriter);
      }
   }

   /**
    * Keeps fItemTypes in step after an item changes. An item that was a type and no longer derives
    * from system root.ss.xml is dropped; one that newly derives is loaded and added. One that
    * stays a type is reloaded and replaces the old, with every type derived from it reset. A null
    * new type, as xRemoveItem passes, counts as no longer a type.
    */
   protected final void xUpdateItemType(String pSpace, String pCode, IHItemType pNewItemType, Connection pConnection) throws Exception{
      try{
         IHItemType vPreviousItemType = hGetItemType(pSpace, pCode);
         boolean vWillBeItemType = (pNewItemType != null) ? pNewItemType.hIsDerivedFrom("system", "root.ss.xml") : false;
         if(vPreviousItemType != null || vWillBeItemType){
            if(vPreviousItemType != null && !vWillBeItemType){
               xRemoveItemTypeFromMem(vPreviousItemType);
            }else if(vPreviousItemType == null && vWillBeItemType){
               // The item is read through a transaction wrapping the current connection, so the
               // uncommitted row is visible and the connection is not released by hGetItem.
               HItemType vItemType = new HItemType(this, hGetItem(pSpace, pCode, new HTransactionJdbc(fPoolJdbc, pConnection)));
               fItemTypes.add(vItemType);
            }else{
               // The new type is added before the old one is removed, and is skipped by the reset
               // below since it was just built from the saved item.
               HItemType vNew = new HItemType(this, hGetItem(pSpace, pCode, new HTransactionJdbc(fPoolJdbc, pConnection)));
               fItemTypes.add(vNew);
               fItemTypes.remove(vPreviousItemType);
               for(int i = 0; i < fItemTypes.size(); ++i){
                  IHItemType vElem = (IHItemType) fItemTypes.get(i);
                  if(vElem.hIsDerivedFrom(vPreviousItemType.hGetSpace(), vPreviousItemType.hGetCode())){
                     if(vElem != vNew) vElem.wReset();
                  }
               }
            }
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, "Echec à la mise à jours de cette feuille de stockage.");
      }
   }

   /**
    * Resets every loaded type derived from the removed one, other than itself, then takes it out
    * of the list and calls wRemove on it.
    */
   protected final void xRemoveItemTypeFromMem(IHItemType pOldItemType) throws Exception{
      for(int i = 0; i < fItemTypes.size(); ++i){
         IHItemType vElem = (IHItemType) fItemTypes.get(i);
         if(vElem.hIsDerivedFrom(pOldItemType.hGetSpace(), pOldItemType.hGetCode())){
            if(pOldItemType != vElem) vElem.wReset();
         }
      }
      fItemTypes.remove(pOldItemType);
      pOldItemType.wRemove();
   }

   /**
    * Supprime l'item défini par son espace et son code.<br/>
    * 
    * @return Id de l'item supprimé
    */
   protected final int xRemoveItem(String pSpace, String pCode, int pHistoMode, IHTransaction pTransaction) throws Exception{
      // Returns the id from remove_item_by_code, which hRemoveItem reads as a success when it is 0
      // or more.
      int vIdResult = 0;
      Connection vConn = null;
      CallableStatement vCall = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         vCall = vConn.prepareCall("begin ? := repos.pkg_item.remove_item_by_code(?, ?, ?, ?); end;");

         vCall.setString(2, pSpace);
         vCall.setString(3, pCode);
         vCall.setInt(4, pHistoMode);
         vCall.setInt(5, fValidationSynch ? 1 : 0);
         vCall.registerOutParameter(1, java.sql.Types.INTEGER);
         vCall.execute();
         vIdResult = vCall.getInt(1);
         // The item types are updated on the same connection, so a removed storage sheet leaves
         // memory before the commit.
         xUpdateItemType(pSpace, pCode, null, vConn);
         if(pTransaction == null) vConn.commit();
         // The event carries the item's uri, built from space and code; removals through a space
         // pass null instead.
         xFireEventItemRemoved(vIdResult, HQCode.hGetUri(pSpace, pCode), pTransaction);
      }catch(Exception e){
         if(pTransaction == null && vConn != null)
            try{
               vConn.rollback();
            }catch(Exception ee){
               HLogMgr.hPublishException(ee);
            }
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à la suppression de l'item : d'espace '").append(pSpace).append("' et de code '").append(pCode).append("'.")
               .toString());
      }finally{
         if(vCall != null) vCall.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vIdResult;
   }
   
   /**
    * pUriItem : uri de l'item supprimé, null quand il l'est avec son espace (la requête ne donne que son id).
    */
   protected final void xFireEventItemRemoved(int pId, String pUriItem, IHTransaction pTrans){
      // The listeners are copied under the lock and then called one by one.
      Object[] vListeners = null;
      synchronized(fItemUpdates){
         vListeners = fItemUpdates.hGetValuesByKey(pId);
      }
      if(vListeners != null){
         // One event object is shared by all listeners of this id.
         HItemUpdatesEvent vEvent = new HItemUpdatesEvent(this, pUriItem, pTrans, -1);
         for(int i = 0; i < vListeners.length; ++i){
            synchronized(fItemUpdates){
               // Each listener is unsubscribed before it is called, since the id no longer names
               // an item; a listener wanting the next item must subscribe again.
               fItemUpdates.hRemoveByKeyAndValue(pId, vListeners[i]);
            }
            ((IHItemUpdatesListener) vListeners[i]).hItemUpdated(vEvent);
         }
      }
   }   

   public final String hGetCodeWorkspace(){
      return fCodeWorkspace;
   }

   public final String hGetDescriptionWorkspace() throws Exception{
      return fDescriptionWorkspace;
   }

   public final String hGetTitleWorkspace() throws Exception{
      return fTitleWorkspace;
   }

   public final boolean hGetUseHistory() throws Exception{
      return fUseHistory;
   }

   public final boolean hGetRevalOnSsChange() throws Exception{
      return fRevalOnSsChange;
   }

   public final int hListHistoItem(List pListToAppend, String pSpace, String pCode, IHTransaction pTransaction) throws Exception{
      Connection vConn = null;
      PreparedStatement vPrep = null;
      String vReq = null;
      int vResult = 0;
      try{
         vConn =  (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         // Rows come newest first by save timestamp; each becomes an HHistoItem appended to the
         // caller's list.
         vReq = "select /*+ INDEX(i IDX_HISTORY_SP_CD)*/ h.id_hist id_hist, h.ts_hist ts_hist, h.ts_save ts_save, h.vrs vrs, h.usr usr from history h "
            +"where lower(h.sp) = lower(?) and lower(h.cd) = lower(?) order by ts_save desc";
         vPrep = vConn.prepareStatement(vReq);
         vPrep.setString(1, pSpace);
         vPrep.setString(2, pCode);

         ResultSet vRes = vPrep.executeQuery();
         while(vRes.next()){
            // The count returned equals the rows appended.
            pListToAppend.add(new HHistoItem(vRes.getInt(1), vRes.getDate(2), vRes.getDate(3), vRes.getString(4), vRes.getString(5)));
            ++vResult;
         }
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec au chargement de la liste des items historisés '").append(pSpace).append("' de code '").append(pCode).append("'.")
               .toString());
      }finally{
         if(vPrep != null) vPrep.close();
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }
   
   public final void hSubscribeItemUpdates(int pIdItem, IHItemUpdatesListener pListener){
      synchronized(fItemUpdates){
         // HIntMap holds several listeners per id; every access is made while holding the lock on
         // fItemUpdates.
         fItemUpdates.hAdd(pIdItem, pListener);
      }
   }

   public final void hUnsubscribeItemUpdates(int pIdITem, IHItemUpdatesListener pListener){
      synchronized(fItemUpdates){
         // Removes only this pairing of id and listener; other listeners of the same id stay.
         fItemUpdates.hRemoveByKeyAndValue(pIdITem, pListener);
      }
   }

   public final String toString(){
      return new StringBuffer("<workspace code=\"").append(fCodeWorkspace).append("\"/>").toString();
   }

   public int hListItemTypesInUse(List pListToAppend, IHTransaction pTransaction) throws Exception{
      int vResult = 0;
      Connection vConn = null;
      PreparedStatement vPrep = null;
      try{
         vConn = (pTransaction != null) ? ((HTransactionJdbc) pTransaction).xGetConnectionBdp() : fPoolJdbc.hGetConnection();
         // Every distinct storage-sheet id in use by any item is read.
         vPrep = vConn.prepareStatement("select distinct i.xmldata.id_ss from item i");
         ResultSet vRes = vPrep.executeQuery();
         while(vRes.next()){
            int vId = vRes.getInt(1);
            // hGetItemType(int) checks this workspace, then the repository; ids neither knows are
            // skipped and not counted.
            IHItemType vItemType = hGetItemType(vId);
            if(vItemType != null){
               pListToAppend.add(vItemType);
               ++vResult;
            }
         }
         // On an exception these closes are skipped; only the pooled connection is released in
         // finally.
         vRes.close();
         vPrep.close();
      }catch(Exception e){
         throw (Exception) HLogMgr.hAddMessage(e, "Echec lors de la recherche de tous les items-type du workspace.");
      }finally{
         if(pTransaction == null) fPoolJdbc.hReleaseConnection(vConn);
      }
      return vResult;
   }

   public ISrcNode hGetFolderGeneration(){
      return fFolderGeneration;
   }


   // --- Workspace tel que le lit la dernière génération (IHWorkspace) : les items par uri, sur ceux
   // par espace et code ; un workspace en base n'a ni arborescence de sources, ni définition,
   // ni gestionnaire, ni type de wsp, et ne tient pas ses items en mémoire.

   public final IHItem hGetItem(String pUri, IHTransaction pTrans) throws Exception{
      // The uri is split into space and code, and the space-and-code method does the work.
      return hGetItem(HQCode.hGetSpaceFromUri(pUri), HQCode.hGetCodeFromUri(pUri), pTrans);
   }

   public final HItemDef hGetItemDef(String pUri, IHTransaction pTrans) throws Exception{
      return hGetItemDef(HQCode.hGetSpaceFromUri(pUri), HQCode.hGetCodeFromUri(pUri), pTrans);
   }

   public final HItemDefVersRes hGetItemDefVersRes(String pUri, IHTransaction pTrans) throws Exception{
      return hGetItemDefVersRes(HQCode.hGetSpaceFromUri(pUri), HQCode.hGetCodeFromUri(pUri), pTrans);
   }

   public final IHItemType hGetItemType(String pUriSs) throws Exception{
      return hGetItemType(HQCode.hGetSpaceFromUri(pUriSs), HQCode.hGetCodeFromUri(pUriSs));
   }

   public final IHItem createItem(IHItemType pItemType, String pUri) throws Exception{
      // The item is only built in memory, as in hCreateItem.
      return hCreateItem(pItemType, HQCode.hGetSpaceFromUri(pUri), HQCode.hGetCodeFromUri(pUri));
   }

   /** Enregistré selon le mode d'historique de son type ou du workspace (le client n'est pas suivi). */
   public final void hSaveItem(IHItem pItem, IHTransaction pTrans, int pClientId) throws Exception{
      // pClientId is not used; the mode HISTO_AUTO is passed to the three-argument save.
      hSaveItem(pItem, HISTO_AUTO, pTrans);
   }

   public final boolean hRemoveItem(String pSpace, String pCode, IHTransaction pTrans, int pClientId) throws Exception{
      // pClientId is not used; the removal runs with HISTO_AUTO as its history mode.
      return hRemoveItem(pSpace, pCode, HISTO_AUTO, pTrans);
   }

   @SuppressWarnings("unchecked")
   public final <T extends IHReqItNet> T hCreateReqItemNet(Class<T> pInterface) throws Exception{
      // The request is created by the repository; the unchecked cast trusts it to match the
      // requested interface.
      return (T) fRepos.hCreateReqItemNet(pInterface);
   }

   /** Pas de noeud de sources : null. */
   public final HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception{
      return null;
   }

   public final IHContentAccess hGetContentAccess() throws Exception{
      // Content access is the repository's.
      return fRepos.hGetContentAccess();
   }

   public final void hSubscribeItemUpdates(String pUriItem, IHItemUpdatesListener pListener){
      try{
         // The id is looked up outside any transaction. An unknown uri subscribes nothing, and
         // errors are logged rather than thrown.
         HItemDef vDef = hGetItemDef(pUriItem, null);
         if(vDef != null) hSubscribeItemUpdates(vDef.hGetId(), pListener);
      }catch(Exception e){
         HLogMgr.hPublishException(e, "Echec à l'abonnement aux mises à jour de l'item '"+pUriItem+"'.");
      }
   }

   public final void hUnsubscribeItemUpdates(String pUriItem, IHItemUpdatesListener pListener){
      try{
         // As in subscribing, an unknown uri does nothing and errors are only logged.
         HItemDef vDef = hGetItemDef(pUriItem, null);
         if(vDef != null) hUnsubscribeItemUpdates(vDef.hGetId(), pListener);
      }catch(Exception e){
         HLogMgr.hPublishException(e, "Echec au désabonnement des mises à jour de l'item '"+pUriItem+"'.");
      }
   }

   public final void addItemUpdatesListener(IUriChangeListener pListener, boolean pAsync){
      // Throws for every call; removeItemUpdatesListener therefore has nothing to undo.
      throw new UnsupportedOperationException("Un workspace en base ne suit pas les changements des uris.");
   }

   /** Aucun écouteur n'est abonné (addItemUpdatesListener est refusé) : rien à retirer. */
   public final void removeItemUpdatesListener(IUriChangeListener pListener){
   }

   /** Comme hCheckRight, toutes les permissions sont accordées. */
   public final boolean hasPermission(IPermission pPerm, ISrcAspectable pNode){
      // Passes nulls, which hCheckRight ignores, so the answer is always true.
      return hCheckRight(null, null);
   }

   /** Comme hCheckRight : aucune permission n'est refusée. */
   public final void checkPermission(IPermission pPerm, ISrcAspectable pNode){
   }

   public final PermissionMgr getPermissionMgr(){
      // The universe's own permission manager is used when it is an IUniverse, otherwise the
      // global one.
      IWUnivers vUniverse = fRepos.getUniverse();
      return vUniverse instanceof IUniverse ? ((IUniverse) vUniverse).getPermissionMgr() : PermissionMgr.GLOBAL;
   }

   public final eu.velvevo.commons.extpoints.ExtPoints getExtPoints(){
      // The universe is cast to IUniverse without a check, unlike getPermissionMgr.
      return ((IUniverse) fRepos.getUniverse()).getExtPoints();
   }

   public final ISrcNode hGetFolderSource(){
      return null;
   }

   public final ISrcServer getPrivateDataFolder(String pUri) throws Exception{
      // Throws for every uri.
      throw HLogMgr.hNewException("Un workspace en base n'a pas de dossier de données privées.");
   }

   public final boolean isIdAware() throws Exception{
      // Returns false for this workspace.
      return false;
   }

   public final IWspSrc findNodeByUri(String pUri) throws Exception{
      // Throws for every uri.
      throw HLogMgr.hNewException("Un workspace en base n'a pas d'arborescence de sources.");
   }

   public final void refreshUri(String pUri) throws Exception{
      // Throws for every uri.
      throw HLogMgr.hNewException("Un workspace en base n'a pas de sources à resynchroniser.");
   }

   public final IFacetCache getFacetCache(IHItemDef pItemDef, String pIdSubItem, HTransformParams pFacetParams) throws Exception{
      // Throws for every argument.
      throw HLogMgr.hNewException("Un workspace en base n'a pas de cache de facettes.");
   }

   public final void hSetModeLoadAllItems(boolean pModeLoadedItemExhaustive) throws Exception{
      // False is accepted and does nothing; only a request for exhaustive loading throws.
      if(pModeLoadedItemExhaustive) throw HLogMgr.hNewException("Un workspace en base ne charge pas ses items en mémoire.");
   }

   /** 1 : les items ne sont pas chargés en mémoire. */
   public final int hGetStatusItemLoaded(){
      return 1;
   }

   public final boolean wIsLockedInMem(){
      // This workspace always answers false.
      return false;
   }

   public final IWspDefinition getWspDefinition(){
      return null;
   }

   public final eu.velvevo.wsp.wspsvc.IWspService getService(String pSvcCode){
      return null;
   }

   public final eu.velvevo.wsp.repos.IWspHandler getWspHandler(){
      return null;
   }

   public final eu.velvevo.wsp.repos.wsptype.IWspTypeInst getWspType(){
      return null;
   }
}
