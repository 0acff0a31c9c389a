/*
 * Builds and runs Oracle SQL searches over the item table from a boolean query tree loaded from
 * XML. The SAX handler turns nested query, queryNot and exp elements into XQuery nodes, where fAnd
 * points at the first child and fOr at the next sibling, and hands each exp's inner elements to
 * the expression object supplied by the expression library. The from clause adds only the joins
 * that the tree's expressions ask for, and the where clause is rendered recursively from the same
 * tree. hCountItems or hSearchItems then run the request on a transaction's connection or on a
 * pooled one from the workspace or repository. hSetExpLib must be called before expressions are
 * loaded through the handler.
 */
package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.item.IHSearchResultSet;
import com.velvevo.m.bdp.item.ora.HRepository;
import com.velvevo.m.bdp.item.ora.HWorkspace;
import com.velvevo.m.bdp.transaction.HTransactionJdbc;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HSearchItem implements IHSearchItem {

  /**
   * Element names shared by the SAX loader and hWriteXmlSearch, so a written search reads back
   * with the same tags.
   */
  public static final String TAG_SEARCH = "search";
  public static final String TAG_QUERY = "query";
  public static final String TAG_QUERYNOT = "queryNot";
  
  /**
   * Trace channel registered under this class's name; when it is active, hSearchItems publishes
   * each built request to it.
   */
  public static HTrace sTrace = HTraceMgr.hRegister((HSearchItem.sHSearchItemClass==null?(HSearchItem.sHSearchItemClass=classForName("com.velvevo.m.bdp.item.ora.search.HSearchItem")):HSearchItem.sHSearchItemClass).getName(), 
  "Trace les requêtes construites par le module de recherche envoyées à Oracle.");

  /**
   * Resolves an exp element's type attribute to an expression instance; the handler dereferences
   * it while loading, so it must be set before parsing.
   */
  protected IHSearchExpLib fExpLib = null;
  /**
   * Row cap passed to setMaxRows in hSearchItems; hSetMaxResults only ever sets it to a value from
   * 1 to 1000.
   */
  protected int fMaxResults = 100;

  /**
   * Each constructor sets only one of these; wherever a pool or repository is needed, the code
   * takes the workspace when it is non-null and otherwise the repository.
   */
  protected HWorkspace fWsp = null;
  protected HRepository fRepos = null;
  protected XSaxHandler fSaxHandler = new XSaxHandler(this);

  /**
   * Root of the query tree filled by the SAX handler; while it is null no where clause is written,
   * so neither the status filter nor any expression applies.
   */
  protected XQuery fFirstQuery = null;

  protected String fAfterSpace = null;
  protected String fAfterCode = null;

  public HSearchItem(HWorkspace pWsp){
    fWsp = pWsp;
  }

  public HSearchItem(HRepository pRepos){
    fRepos = pRepos;
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchItem#hCountItems(IHTransaction)
   */
  public int hCountItems(IHTransaction pTransaction) throws Exception {
    // Counts distinct item ids over the same from and where clauses as hSearchItems, so the count
    // ignores both the row cap and the paging bounds. The pooled buffer is returned as soon as the
    // request text has been copied out.
    StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
    vBuf.append("select count(distinct i.xmldata.id_it)");
    xBuildFromClause(vBuf);
    xBuildWhereClause(vBuf);
    String vReq = vBuf.substring(0);
    HPoolBuffer.get().hFreeStringBuffer(vBuf);
    Connection vConn=null;
    Statement vStatement=null;
    try{
      // A transaction supplies its own connection, which is left open; otherwise a connection is
      // taken from the workspace pool, or else the repository pool, and released in the finally
      // block.
      vConn = pTransaction!=null?((HTransactionJdbc)pTransaction).xGetConnectionBdp():((fWsp!=null)?fWsp.xGetPoolJdbc().hGetConnection():fRepos.xGetPoolJdbc().hGetConnection());
      vStatement = vConn.createStatement();
      ResultSet vRes = vStatement.executeQuery(vReq);
      if(vRes.next()) return vRes.getInt(1);
      return -1; // impossible
    }catch(Throwable e){
      if(vStatement!=null) try{vStatement.close();}catch(Exception ee){HLogMgr.hPublishException(ee, "Echec à la cloture d'un statement SQL suite à une exception lors de l'execution de la requete.");}
      // Checked exceptions are rethrown with the failing request text attached; other throwables
      // get that message added and are replaced by a new exception that carries it.
      if(e instanceof Exception) throw (Exception)HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à l'exécution de la requête '").append(vReq).append("'.").toString());
      HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à l'exécution de la requête '").append(vReq).append("'.").toString());
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));
    }finally{
      if(vStatement!=null) try{vStatement.close();}catch(Exception ee){HLogMgr.hPublishException(ee, "Echec à la cloture d'un statement SQL.");}
      if(pTransaction==null) try{((fWsp!=null)?fWsp.xGetPoolJdbc():fRepos.xGetPoolJdbc()).hReleaseConnection(vConn);}catch(Exception ee){HLogMgr.hPublishException(ee, "Echec à la cloture d'une connection SQL suite à une exception lors de l'execution de la requete.");}
    }
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchItem#hSearchItems(short, String, String, IHTransaction)
   */
  public IHSearchResultSet hSearchItems(short pFormatResult, String pAfterSpace, String pAfterCode, IHTransaction pTransaction) throws Exception {
    // Each format picks the selected columns and wraps the id search in an "in (select distinct
    // ...)" subquery, so rows from joined attribute tables cannot repeat an item; the subquery's
    // closing parenthesis is appended after the where clause. Formats 1 to 4 match the row readers
    // in WSearchResultSet, and any other value fails before SQL runs.
    StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
    // clause select
    if(pFormatResult==1) vBuf.append("select value(i).getclobval() from item i where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    else if(pFormatResult==2) vBuf.append("select i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss from item i where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    else if(pFormatResult==3) vBuf.append("select i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com from item i where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    else if(pFormatResult==4) vBuf.append("select i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com, r.length from item i "+
    " inner join sdr.vew_res_info r "+
    " on r.id_bdp = i.xmldata.id_it and r.uri='.' where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    else throw HLogMgr.hNewException("Le format demandé pour le résultat d'un recherche '"+pFormatResult+"' est incconnu.");
    xBuildFromClause(vBuf);
    xBuildWhereClause(vBuf);
    vBuf.append(')');
    // La sous clause de jointure (pour que la plage de resultat soit cohérente en br)
    if(pAfterSpace!=null){
      // Keyset paging on the pair (sp, cd). With both values, rows resume strictly after that
      // pair: after sp "a", cd "x", the next row may be ("a","y") or ("b", anything). With only a
      // space, rows start at the next space. The placeholders are bound below in this same order.
      vBuf.append(" and (i.xmldata.sp > ?");
      if(pAfterCode!=null){
        vBuf.append(" or (i.xmldata.sp = ? and i.xmldata.cd > ?))");
      }else{
        vBuf.append(")");
      }
    }
    // clause order by
    if(fWsp!=null) vBuf.append(" order by i.xmldata.sp, i.xmldata.cd");
    else vBuf.append(" order by i.xmldata.sp, i.xmldata.cd, i.xmldata.vrs");
    
    // Execution
    String vReq = vBuf.substring(0);
    HPoolBuffer.get().hFreeStringBuffer(vBuf);
    if(sTrace.hIsActive()) sTrace.hPublishDebug(vReq);
    Connection vConn=null;
    PreparedStatement vStatement=null;
    try{
      vConn = pTransaction!=null?((HTransactionJdbc)pTransaction).xGetConnectionBdp():((fWsp!=null)?fWsp.xGetPoolJdbc().hGetConnection():fRepos.xGetPoolJdbc().hGetConnection());
      // Only the paging values are bound as parameters; each expression writes its own clause
      // straight into the request text.
      vStatement = vConn.prepareStatement(vReq);
      if(pAfterSpace!=null){
        vStatement.setString(1, pAfterSpace);
        if(pAfterCode!=null){
          vStatement.setString(2, pAfterSpace);
          vStatement.setString(3, pAfterCode);
        }
      }
      // setMaxRows cuts the result at the cap without an error; the sp and cd paging parameters
      // let a later call resume after the last row returned.
      vStatement.setMaxRows(fMaxResults);
      ResultSet vRes = vStatement.executeQuery();
      // The statement and result set stay open for the caller. The connection is handed over only
      // when it came from the pool, so closing the result set leaves a transaction's connection
      // open.
      return  new WSearchResultSet(this, pFormatResult, vRes, vStatement, (pTransaction==null?vConn:null));
    }catch(Throwable e){
      // On failure no result set takes ownership, so the statement is closed and a pooled
      // connection released here before the exception is rethrown.
      if(vStatement!=null) try{vStatement.close();}catch(Exception ee){HLogMgr.hPublishException(ee, "Echec à la cloture d'un statement SQL suite à une exception lors de l'execution de la requete.");}
      if(pTransaction==null) try{((fWsp!=null)?fWsp.xGetPoolJdbc():fRepos.xGetPoolJdbc()).hReleaseConnection(vConn);}catch(Exception ee){HLogMgr.hPublishException(ee, "Echec à la cloture d'une connection SQL suite à une exception lors de l'execution de la requete.");}
      if(e instanceof Exception) throw (Exception)HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à l'exécution de la requête '").append(vReq).append("'.").toString());
      HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à l'exécution de la requête '").append(vReq).append("'.").toString());
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));
    }
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchItem#hGetSaxHandlerForLoad()
   */
  public final ContentHandler hGetSaxHandlerForLoad() {
    // Returns the same handler instance each time, and the tree position it tracks carries over
    // between calls.
    return fSaxHandler;
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchItem#hSetExpLib(IHSearchExpLib)
   */
  public final void hSetExpLib(IHSearchExpLib pExpLib) throws Exception {
    fExpLib = pExpLib;
  }

  /**
   * @see com.velvevo.m.bdp.item.IHSearchItem#hWriteXmlSearch(IHXmlWriter)
   */
  public final void hWriteXmlSearch(IHXmlWriter pWriter) throws Exception {
    pWriter.hWriteOpenTag(TAG_SEARCH);
    // With no query tree, an empty search element is still written.
    if(fFirstQuery!=null) xWriteXmlQuery(pWriter, fFirstQuery);
    pWriter.hWriteCloseTag(TAG_SEARCH);
  }

  protected final void xWriteXmlQuery(IHXmlWriter pWriter, XQuery pQuery) throws Exception {
    // Children (fAnd) are written inside this element and the fOr sibling right after its close
    // tag, mirroring how the SAX handler links consecutive query elements as OR siblings.
    pWriter.hWriteStartTag(pQuery.fNot?TAG_QUERYNOT:TAG_QUERY);
    if(pQuery.fExp!=null) pQuery.fExp.hWriteXmlExp(pWriter);
    if(pQuery.fAnd!=null) xWriteXmlQuery(pWriter, pQuery.fAnd);
    pWriter.hWriteCloseTag(pQuery.fNot?TAG_QUERYNOT:TAG_QUERY);
    if(pQuery.fOr!=null) xWriteXmlQuery(pWriter, pQuery.fOr);
  }

  public final void hSetMaxResults(int pMaxResults) throws Exception {
    // Zero or negative values leave the cap unchanged, and larger values are clamped, so 5000
    // becomes 1000 while 250 stays 250.
    if(pMaxResults>0) fMaxResults = Math.min(pMaxResults, 1000);
  }

  /**
   * Each optional table is added at most once, and only when some expression in the tree asks for
   * its alias. vew_res_info is an inner join on the item id with uri '.', so items without such a
   * row are dropped. Attribute collections are unnested with table(), and the string-list
   * collection adds a second unnesting of its str values.
   */
  protected final void xBuildFromClause(StringBuffer pBuf){
    pBuf.append(" from item i");
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_VEWRES, fFirstQuery)){
      pBuf.append(" inner join sdr.vew_res_info "); pBuf.append(IWSearchExp.ALIAS_TABLE_VEWRES);
      pBuf.append(" on "); pBuf.append(IWSearchExp.ALIAS_TABLE_VEWRES); pBuf.append(".id_bdp = i.xmldata.id_it and "); pBuf.append(IWSearchExp.ALIAS_TABLE_VEWRES); pBuf.append(".uri='.' ");
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRDATE, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_date) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRDATE);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRLINK, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_link) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRLINK);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRLSTR, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_lstr) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRLSTR);
      pBuf.append(", table("); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRLSTR); pBuf.append(".str) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRLSTR_STR);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRNUM, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_num) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRNUM);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRREF, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_ref) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRREF);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRSTR, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_str) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRSTR);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRTXT, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_txt) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRTXT);
    }
    if(xNeedTable(IWSearchExp.ALIAS_TABLE_ATTRXML, fFirstQuery)){
      pBuf.append(", table(i.xmldata.attr_xml) "); pBuf.append(IWSearchExp.ALIAS_TABLE_ATTRXML);
    }
  }

  /**
   * The status filter is written only together with a query tree, joined to it by "and".
   */
  protected final void xBuildWhereClause(StringBuffer pBuf) throws Exception{
    if(fFirstQuery!=null){
      pBuf.append(" where i.xmldata.status > 0 and ");
      xBuildQueryClause(pBuf, fFirstQuery);
    }
  }

  /**
   * A node without an expression renders as "((children) or siblings) ", or "(not(children) or
   * siblings) " for queryNot, with "1=1" standing in when it has no children. A node with an
   * expression and no sibling renders as "exp and children", wrapped in not(...) when negated.
   * Example: a root without an expression whose first child A has sibling B gives "(( ((A or B))
   * )) ".
   */
  protected final void xBuildQueryClause(StringBuffer pBuf, XQuery pQuery) throws Exception {
    if(pQuery.fExp==null){
      pBuf.append(pQuery.fNot ? "(not(" : "((");
      // Construction des fils (And) et frères (Or)
      if(pQuery.fAnd!=null){
        if(pQuery.fAnd.fOr!=null){
          pBuf.append(" (");       //Ajout des parentheses (si fAnd a lui meme un fOr) (pour conserver la priorité du and sinon oracle applique la priorité du "and" par rapport au "or")
          xBuildQueryClause(pBuf, pQuery.fAnd);
          pBuf.append(") ");
        }else{
          pBuf.append(' ');
          xBuildQueryClause(pBuf, pQuery.fAnd);
        }
      }else{
        pBuf.append("1=1");
      }
      pBuf.append(')');
      if(pQuery.fOr!=null){
        pBuf.append(" or ");
        xBuildQueryClause(pBuf, pQuery.fOr);
      }
      pBuf.append(") ");
    }else{
      // With an OR sibling, the whole "exp and child or sibling" group is bracketed, so an outer
      // AND applies to all of it; not(...) covers the exp and its child only.
      if(pQuery.fOr!=null){ // Dans ce cas, on va garantir que le or s'applique au exp à droite seulement
        pBuf.append('(');
        if(pQuery.fNot) pBuf.append("not(");
        // On la clause du exp
        pQuery.fExp.hWriteSqlClause(pBuf);       
        // S'il ya un fils associé à ce exp, on l'écrit
        if(pQuery.fAnd!=null){
          if(pQuery.fAnd.fOr!=null){
            pBuf.append(" and (");       //Ajout des parentheses (si fAnd a lui meme un fOr) (pour conserver la priorité du and sinon oracle applique la priorité du "and" par rapport au "or")
            xBuildQueryClause(pBuf, pQuery.fAnd);
            pBuf.append(") ");
          }else{
            pBuf.append(" and ");
            xBuildQueryClause(pBuf, pQuery.fAnd);
          }
        }
        // not(...) is closed before " or ", so the negation never covers the sibling.
        if(pQuery.fNot) pBuf.append(')');
        // On ecrit res.or
        pBuf.append(" or ");
        xBuildQueryClause(pBuf, pQuery.fOr);
        pBuf.append(')');
      }else{
        if(pQuery.fNot) pBuf.append("not(");
        // On la clause du exp
        pQuery.fExp.hWriteSqlClause(pBuf);
        if(pQuery.fAnd!=null){
          if(pQuery.fAnd.fOr!=null){
            pBuf.append(" and (");       //Ajout des parentheses (si fAnd a lui meme un fOr) (pour conserver la priorité du and sinon oracle applique la priorité du "and" par rapport au "or")
            xBuildQueryClause(pBuf, pQuery.fAnd);
            pBuf.append(") ");
          }else{
            pBuf.append(" and ");
            xBuildQueryClause(pBuf, pQuery.fAnd);
          }
        }
        if(pQuery.fNot) pBuf.append(')');
      }
    }
  }

  /**
   * Depth-first check of the node's expression, then its children and its siblings; a null node
   * needs no table.
   */
  protected final boolean xNeedTable(String pTable, XQuery pQuery){
    if(pQuery==null) return false;
    if(pQuery.fExp!=null && pQuery.fExp.hNeedTable(pTable)) return true;
    if(pQuery.fAnd!=null && xNeedTable(pTable,pQuery.fAnd)) return true;
    if(pQuery.fOr!=null && xNeedTable(pTable,pQuery.fOr)) return true;
    return false;
  }

  /**
   * Doubles each single quote for use inside a SQL literal, so "l'eau" becomes "l''eau"; a null
   * string appends nothing.
   */
  public static final void wEscapeSqlString(StringBuffer pBuf, String pString){
    if(pString==null) return;
    for(int i=0;i<pString.length();i++){
      char vCar = pString.charAt(i);
      if(vCar=='\''){
        pBuf.append("''");
      }else{
        pBuf.append(vCar);
      }
    }
  }

  /**
   * fDepthInExp counts the open elements inside the current exp, starting at 1 for the exp element
   * itself. While it is positive, every SAX event goes to that expression's own handler and query
   * tags are not interpreted.
   */
  protected static class XSaxHandler extends DefaultHandler{

    /**
     * Query whose element is currently open; it is null before the first query tag.
     */
    protected XQuery fCurrentQuery;
    protected XQuery fPreviousSiblingQuery; // Dernière query soeur fermée, pour chaîner les Or
    protected int fDepthInExp;
    private final HSearchItem fSearch;

    public XSaxHandler(HSearchItem pSearch){
      this.fSearch = pSearch;
      fCurrentQuery = null;
      fPreviousSiblingQuery = null;
      fDepthInExp = 0;
    }
    /* (non-Javadoc)
    * @see org.xml.sax.ContentHandler#characters(char[], int, int)
    */
    public final void characters(char pCh[], int pStart, int pLength) throws SAXException {
      // On est dans un exp
      if(fDepthInExp>0) fCurrentQuery.fExp.hGetSaxHandlerForLoad().characters(pCh, pStart, pLength);
    }

    /* (non-Javadoc)
    * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
    */
    public final void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
      // The exp's own closing tag is forwarded too, and it brings the depth back to 0.
      if(fDepthInExp>0){
        fCurrentQuery.fExp.hGetSaxHandlerForLoad().endElement(pNamespaceURI, pLocalName, pQName);
        fDepthInExp--;
      }else{
        // Closing a query makes it the previous sibling, so a following query element becomes its
        // fOr, and moves up to the parent.
        if(TAG_QUERY.equals(pLocalName) || TAG_QUERYNOT.equals(pLocalName)){
          fPreviousSiblingQuery = fCurrentQuery;
          fCurrentQuery = fCurrentQuery.fParent;
        }
      }
    }

    /* (non-Javadoc)
    * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
    */
    public final void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // On est dans un exp
      if(fDepthInExp>0){
        fCurrentQuery.fExp.hGetSaxHandlerForLoad().startElement(pNamespaceURI, pLocalName, pQName, pAtts);
        fDepthInExp++;
      // On est dans une query
      }else if(TAG_QUERY.equals(pLocalName) || TAG_QUERYNOT.equals(pLocalName)){
        XQuery vNewQuery = new XQuery(fCurrentQuery);
        vNewQuery.fNot = TAG_QUERYNOT.equals(pLocalName);
        // Si premier tag, position
        if(fSearch.fFirstQuery==null){
          fSearch.fFirstQuery = vNewQuery;
        // Sinon bouge en profondeur ou en largeur ?
        }else{
          if(fPreviousSiblingQuery!=null) fPreviousSiblingQuery.fOr = vNewQuery; // Une query précédente fait déja partie de cette liste OR...
          else fCurrentQuery.fAnd = vNewQuery; // Sinon premier fils : devient le And de la query courante
        }
        // Reset so that the new node's first nested query becomes its fAnd rather than an fOr.
        fPreviousSiblingQuery = null;
        fCurrentQuery = vNewQuery;
      }else if(IWSearchExp.TAG_EXP.equals(pLocalName)){
        // An exp without a type, outside any query, or of a type the library does not resolve is
        // skipped: the depth stays 0 and its inner elements are not forwarded.
        String vType = pAtts.getValue(IWSearchExp.TAG_EXP_ATT_TYPE);
        if(fCurrentQuery != null && vType != null){
          // The expression receives the workspace's repository when a workspace is set, otherwise
          // fRepos.
          fCurrentQuery.fExp = (IWSearchExp)fSearch.fExpLib.hGetExpByType(vType, fSearch.fWsp!=null?fSearch.fWsp.hGetRepository():fSearch.fRepos);
          if(fCurrentQuery.fExp != null){
            fCurrentQuery.fExp.hGetSaxHandlerForLoad().startElement(pNamespaceURI, pLocalName, pQName, pAtts);
            fDepthInExp = 1;
          }
        }
      }
    }
  }

  /**
   * Node of the query tree: fAnd is its first child, fOr its next sibling and fParent the
   * enclosing query, which the SAX handler climbs back to on close.
   */
  protected static class XQuery {

    public boolean fNot = false;

    public IWSearchExp fExp = null;
    public XQuery fAnd = null;
    public XQuery fOr = null;

    public XQuery fParent = null;

    public XQuery(XQuery pParent){
      fParent = pParent;
    }

  }
  
  public final int hGetMaxResults(){
    return fMaxResults;
  }
  
  static Class sHSearchItemClass;
  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError; it is used
   * to cache this class for the trace registration.
   */
  static Class classForName(String pClassName){
    try{
      return Class.forName(pClassName);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
