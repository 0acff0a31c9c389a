/*
 * Builds and runs Oracle SQL searches over the item table from a query tree loaded from XML
 * through SAX. The SAX handler links XQuery nodes under fFirstQuery and hands each "exp" element
 * to an expression obtained from fExpLib. xBuildFromClause and xBuildWhereClause turn that tree
 * into the FROM and WHERE parts used by both hCountItems and hSearchItems. hWriteXmlSearch writes
 * the tree back in the same shape. hSetExpLib must be called before any "exp" element is loaded,
 * and the XML must be loaded before counting or searching.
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
import java.sql.ResultSet;
import java.sql.Statement;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Works against a workspace or a repository, chosen by the constructor; fWsp, when set, takes
 * precedence in every connection and ordering choice.
 */
public class HSearchItem implements IHSearchItem {

  /**
   * Point d'injection de la librairie des expressions de recherche (substituable/enrichissable).
   */
  protected IHSearchExpLib     fExpLib     = null;

  /**
   * Nombre maximum de n&250;uds que notre moteur de recherche peut retourner.
   * <p>
   * Cette valeur est par d&233;faut : 100
   */
  protected int                fMaxResults = 100;

  /**
   * Lorsqu'il s'agit d'une recherche sur un partie donn&233;e du contenu stock&233; par la base, ceci pointe sur le workspace concern&233;.
   */
  protected HWorkspace         fWsp        = null;

  /**
   * Target repository when the instance was built for a whole repository; it stays null when a
   * workspace was given.
   */
  protected HRepository        fRepos      = null;

  /**
   * L'objet sax handler qui permet de charger/parser une requete delivr&233;e en xml.
   */
  protected XSaxHandler        fSaxHandler = new XSaxHandler();

  /**
   * La racine de l'arbre d'expression des requetesm ie la premi&232;re requete.
   */
  protected XQuery             fFirstQuery = null;

  protected String             fAfterSpace = null;

  protected String             fAfterCode  = null;

  /**
   * Only fWsp is set, so connections come from the workspace pool and results are ordered by space
   * and code only.
   */
  public HSearchItem(final HWorkspace pWsp) {
    fWsp = pWsp;
  }

  /**
   * Only fRepos is set, so connections come from the repository pool and results are also ordered
   * by version.
   */
  public HSearchItem(final HRepository pRepos) {
    fRepos = pRepos;
  }

  /**
   * Compte le nombre d'item qui r&233;pondent aux exp de la requete charg&233;e
   * (la borne maximum {@link #fMaxResults} ne s'applique pas &224; cette m&233;thode).
   *
   * @return le nombre d'item correspondant ou -1 si la requ&234;te SQL ne retourne aucune ligne.
   * @throws Exception exception technique
   */
  @Override
  public int hCountItems(final IHTransaction pTr) throws Exception {
    // Stays -1 when the count query returns no row.
    int lResu = -1;
    final StringBuffer sbQuery = HPoolBuffer.get().hGetStringBuffer();
    sbQuery.append("select count(distinct i.xmldata.id_it)");
    xBuildFromClause(sbQuery);
    xBuildWhereClause(sbQuery);
    // The text is copied before the pooled buffer goes back to the pool, since the pool may hand
    // the same buffer out again.
    final String lQuery = sbQuery.substring(0);
    HPoolBuffer.get().hFreeStringBuffer(sbQuery);
    Connection lConnection = null;
    Statement lStmt = null;
    ResultSet lRes = null;
    try {
      // A caller transaction supplies its own connection; otherwise one is borrowed from the
      // workspace pool, or the repository pool when there is no workspace.
      lConnection = pTr != null ? ((HTransactionJdbc) pTr).xGetConnectionBdp() : fWsp != null ? fWsp.xGetPoolJdbc().hGetConnection() : fRepos.xGetPoolJdbc().hGetConnection();
      lStmt = lConnection.createStatement();
      lRes = lStmt.executeQuery(lQuery);
      if (lRes.next()) {
        lResu = lRes.getInt(1);
      }
      lRes.close();
      lStmt.close();
    } catch (final Throwable t) {
      // On failure only the statement is closed here; the connection is handled in the finally
      // block.
      if (lStmt != null) {
        try {
          lStmt.close();
        } catch (final Exception e) {
          HLogMgr.hPublishException(e, "Echec à la cloture d'un statement SQL suite à une exception lors de l'execution de la requete.");
        }
      }
      // Checked exceptions are rethrown with the query text added; other throwables are turned
      // into a new exception built from their message.
      if (t instanceof Exception) {
        throw (Exception) HLogMgr.hAddMessage(t, "Echec à l'exécution de la requête '" + lQuery + "'.");
      }
      HLogMgr.hAddMessage(t, "Echec à l'exécution de la requête '" + lQuery + "'.");
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(t));
    } finally {
      // Only pooled connections are released; a connection taken from a transaction stays open for
      // that transaction.
      if (pTr == null) {
        try {
          (fWsp != null ? fWsp.xGetPoolJdbc() : fRepos.xGetPoolJdbc()).hReleaseConnection(lConnection);
        } catch (final Exception e) {
          HLogMgr.hPublishException(e, "Echec à la cloture d'une connection SQL suite à une exception lors de l'execution de la requete.");
        }
      }
    }
    return lResu;
  }

  /**
   * Wraps the tree query in an "id in (select distinct ...)" subquery, so each matching item
   * appears once even when the attribute joins produce several rows per item.
   */
  @Override
  public IHSearchResultSet hSearchItems(final short pBdpFormat, final String pAfterSpace, final String pAfterCode, final IHTransaction pTr) throws Exception {
    final StringBuffer sbQuery = HPoolBuffer.get().hGetStringBuffer();
    // Format 1 returns the XML value as a CLOB; 2 returns id, code, space, status and id_ss; 3
    // adds user, date, version and version comment; 4 also adds the resource length from a join on
    // sdr.vew_res_info. Any other value throws before SQL is built.
    if (pBdpFormat == 1) {
      sbQuery.append("select value(i).getclobval() from item i where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    } else if (pBdpFormat == 2) {
      sbQuery.append("select i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss from item i where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    } else if (pBdpFormat == 3) {
      sbQuery.append("select i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com ");
      sbQuery.append("from item i where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    } else if (pBdpFormat == 4) {
      sbQuery.append("select i.xmldata.id_it, i.xmldata.cd, i.xmldata.sp, i.xmldata.status, i.xmldata.id_ss, i.xmldata.usr, i.xmldata.m_dt, i.xmldata.vrs, i.xmldata.vrs_com, r.length ");
      sbQuery.append("from item i ");
      sbQuery.append(" inner join sdr.vew_res_info r ");
      sbQuery.append(" on r.id_bdp = i.xmldata.id_it and r.uri='.' ");
      sbQuery.append("where i.xmldata.id_it in (select distinct i.xmldata.id_it");
    } else {
      throw HLogMgr.hNewException("Le format demandé pour le résultat d'un recherche '" + pBdpFormat + "' est incconnu.");
    }
    xBuildFromClause(sbQuery);
    xBuildWhereClause(sbQuery);
    // Closes the "in (" subquery opened by the format branch.
    sbQuery.append(")");

    // Keyset paging follows the space-then-code order. With space "a" and code "x" this appends:
    // and (i.xmldata.sp > 'a' or (i.xmldata.sp = 'a' and i.xmldata.cd > 'x')). With no code, only
    // sp > 'a' is kept.
    if (pAfterSpace != null) {
      sbQuery.append(" and (i.xmldata.sp > '");
      HSearchItem.wEscapeSqlString(sbQuery, pAfterSpace);
      if (pAfterCode != null) {
        sbQuery.append("' or (i.xmldata.sp = '");
        HSearchItem.wEscapeSqlString(sbQuery, pAfterSpace);
        sbQuery.append("' and i.xmldata.cd > '");
        HSearchItem.wEscapeSqlString(sbQuery, pAfterCode);
        sbQuery.append("'))");
      } else {
        sbQuery.append("')");
      }
    }
    // The ORDER BY must match the paging condition above for paging to continue where the previous
    // page stopped.
    if (fWsp != null) {
      sbQuery.append(" order by i.xmldata.sp, i.xmldata.cd");
    } else {
      sbQuery.append(" order by i.xmldata.sp, i.xmldata.cd, i.xmldata.vrs");
    }
    final String lQuery = sbQuery.substring(0);
    HPoolBuffer.get().hFreeStringBuffer(sbQuery);
    if (sTrace.hIsActive()) {
      sTrace.hPublishDebug(lQuery);
    }
    IHSearchResultSet lResu = null;
    Connection lConnection = null;
    Statement lStmt = null;

    try {
      lConnection = pTr != null ? ((HTransactionJdbc) pTr).xGetConnectionBdp() : fWsp != null ? fWsp.xGetPoolJdbc().hGetConnection() : fRepos.xGetPoolJdbc().hGetConnection();
      lStmt = lConnection.createStatement();
      // Caps the rows read to fMaxResults, which hSetMaxResults keeps between 1 and 1000.
      lStmt.setMaxRows(fMaxResults);
      // The result set object takes the result, the statement and, only when no transaction was
      // given, the connection, so none of them are closed here on success.
      lResu = new WSearchResultSet(this, pBdpFormat, lStmt.executeQuery(lQuery), lStmt, pTr == null ? lConnection : null);
    } catch (final Throwable t) {
      if (lStmt != null) {
        try {
          lStmt.close();
        } catch (final Exception e) {
          HLogMgr.hPublishException(e, "Echec à la cloture d'un statement SQL suite à une exception lors de l'execution de la requete.");
        }
      }
      // On failure a pooled connection is released here, because no result set object took it
      // over.
      if (pTr == null) {
        try {
          (fWsp != null ? fWsp.xGetPoolJdbc() : fRepos.xGetPoolJdbc()).hReleaseConnection(lConnection);
        } catch (final Exception e) {
          HLogMgr.hPublishException(e, "Echec à la cloture d'une connection SQL suite à une exception lors de l'execution de la requete.");
        }
      }
      if (t instanceof Exception) {
        throw (Exception) HLogMgr.hAddMessage(t, "Echec à l'exécution de la requête '" + lQuery + "'.");
      }
      HLogMgr.hAddMessage(t, "Echec à l'exécution de la requête '" + lQuery + "'.");
      throw HLogMgr.hNewException(HLogMgr.hGetMessage(t));
    }
    return lResu;
  }

  @Override
  public final ContentHandler hGetSaxHandlerForLoad() {
    return fSaxHandler;
  }

  @Override
  public final void hSetExpLib(final IHSearchExpLib pExpLib) throws Exception {
    fExpLib = pExpLib;
  }

  @Override
  public final void hWriteXmlSearch(final IHXmlWriter pWriter) throws Exception {
    // With no loaded tree this writes an empty search element.
    pWriter.hWriteOpenTag(HSearchItem.TAG_SEARCH);
    if (fFirstQuery != null) {
      xWriteXmlQuery(pWriter, fFirstQuery);
    }
    pWriter.hWriteCloseTag(HSearchItem.TAG_SEARCH);
  }

  /**
   * Writes one node: its expression and its first child, reached through fAnd, go inside its tag;
   * its next sibling, reached through fOr, is written after the closing tag. This is the nesting
   * the SAX handler reads back.
   */
  protected final void xWriteXmlQuery(final IHXmlWriter pWriter, final XQuery pQuery) throws Exception {
    pWriter.hWriteStartTag(pQuery.fNot ? HSearchItem.TAG_QUERYNOT : HSearchItem.TAG_QUERY);
    if (pQuery.fExp != null) {
      pQuery.fExp.hWriteXmlExp(pWriter);
    }
    if (pQuery.fAnd != null) {
      xWriteXmlQuery(pWriter, pQuery.fAnd);
    }
    pWriter.hWriteCloseTag(pQuery.fNot ? HSearchItem.TAG_QUERYNOT : HSearchItem.TAG_QUERY);
    if (pQuery.fOr != null) {
      xWriteXmlQuery(pWriter, pQuery.fOr);
    }
  }

  @Override
  public final void hSetMaxResults(final int pMax) throws Exception {
    // Zero or negative values are ignored; larger values are capped, so 5000 becomes 1000.
    if (pMax > 0) {
      fMaxResults = Math.min(pMax, 1000);
    }
  }

  /**
   * Each join or unnested collection is added only when some expression in the tree asks for its
   * alias, so a query without such expressions reads the item table alone.
   */
  protected final void xBuildFromClause(final StringBuffer pQuery) {
    pQuery.append(" from item i");
    if (xNeedTable("r", fFirstQuery)) {
      pQuery.append(" inner join sdr.vew_res_info ").append("r").append(" on ").append("r").append(".id_bdp = i.xmldata.id_it and ").append("r").append(".uri='.' ");
    }
    if (xNeedTable("idate", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_date) ").append("idate");
    }
    if (xNeedTable("ilink", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_link) ").append("ilink");
    }
    // The list-of-strings collection is unnested twice: first the list rows as ilstr, then each
    // row's strings as str.
    if (xNeedTable("ilstr", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_lstr) ").append("ilstr");
      pQuery.append(", table(").append("ilstr").append(".str) ").append("str");
    }
    if (xNeedTable("inum", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_num) ").append("inum");
    }
    if (xNeedTable("iref", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_ref) ").append("iref");
    }
    if (xNeedTable("istr", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_str) ").append("istr");
    }
    if (xNeedTable("itxt", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_txt) ").append("itxt");
    }
    if (xNeedTable("ixml", fFirstQuery)) {
      pQuery.append(", table(i.xmldata.attr_xml) ").append("ixml");
    }
  }

  /**
   * Without a loaded tree no WHERE is written at all, so the status > 0 filter applies only when
   * there is a tree.
   */
  protected final void xBuildWhereClause(final StringBuffer pQuery) throws Exception {
    if (fFirstQuery != null) {
      pQuery.append(" where i.xmldata.status > 0 and ");
      xBuildQueryClause(pQuery, fFirstQuery);
    }
  }

  /**
   * Children under fAnd are joined by AND, siblings under fOr by OR, and fNot wraps in not(). A
   * child with siblings is parenthesised so its ORs stay inside. For a root with expression A and
   * a child B whose sibling is C, this gives: A and ((B or C)).
   */
  protected final void xBuildQueryClause(final StringBuffer pQuery, final XQuery pXQ) throws Exception {
    if (pXQ.fExp == null) { // c'est un groupement de requetes liées par des and
      if (pXQ.fNot) {
        pQuery.append("not(");
      }
      if (pXQ.fAnd != null) {
        // Parentheses are needed only when the child chain holds an OR; a single child is appended
        // as is.
        if (pXQ.fAnd.fOr != null) {
          pQuery.append("(");
          xBuildQueryClause(pQuery, pXQ.fAnd);
          pQuery.append(") ");
        } else {
          pQuery.append(" ");
          xBuildQueryClause(pQuery, pXQ.fAnd);
        }
      }
      if (pXQ.fOr != null) {
        pQuery.append(" or ");
        xBuildQueryClause(pQuery, pXQ.fOr);
      }
      if (pXQ.fNot) {
        pQuery.append(") ");
      }
      return;
    }
    // The node, its children and its siblings are wrapped in one pair of parentheses, so the OR
    // does not escape into the clause around it.
    if (pXQ.fOr != null) { // C'est un groupement de requetes liées par des or (ce n'est pas un groupement de 1 seule requete sur une seule exp)
      pQuery.append("(");
      if (pXQ.fNot) {
        pQuery.append("not(");
      }
      pXQ.fExp.hWriteSqlClause(pQuery);
      if (pXQ.fAnd != null) {
        if (pXQ.fAnd.fOr != null) {
          pQuery.append(" and (");
          xBuildQueryClause(pQuery, pXQ.fAnd);
          pQuery.append(") ");
        } else {
          pQuery.append(" and ");
          xBuildQueryClause(pQuery, pXQ.fAnd);
        }
      }
      if (pXQ.fNot) {
        pQuery.append(")");
      }
      pQuery.append(" or ");
      xBuildQueryClause(pQuery, pXQ.fOr);
      pQuery.append(")");
      return;
    }
    // A node with an expression and no sibling: the expression, then its children ANDed after it.
    if (pXQ.fNot) {
      pQuery.append("not(");
    }
    pXQ.fExp.hWriteSqlClause(pQuery);
    if (pXQ.fAnd != null) {
      if (pXQ.fAnd.fOr != null) {
        pQuery.append(" and (");
        xBuildQueryClause(pQuery, pXQ.fAnd);
        pQuery.append(") ");
      } else {
        pQuery.append(" and ");
        xBuildQueryClause(pQuery, pXQ.fAnd);
      }
    }
    if (pXQ.fNot) {
      pQuery.append(")");
    }
  }

  /**
   * Searches the expression, then the children, then the siblings depth first, and stops at the
   * first node whose expression needs the alias.
   */
  protected final boolean xNeedTable(final String pAlias, final XQuery pXQ) {
    if (pXQ == null) {
      return false;
    }
    if (pXQ.fExp != null && pXQ.fExp.hNeedTable(pAlias)) {
      return true;
    }
    if (pXQ.fAnd != null && xNeedTable(pAlias, pXQ.fAnd)) {
      return true;
    }
    if (pXQ.fOr != null && xNeedTable(pAlias, pXQ.fOr)) {
      return true;
    }
    return false;
  }

  /**
   * Doubles each single quote so the value stays inside a SQL literal: l'an becomes l''an. A null
   * value appends nothing.
   */
  public static final void wEscapeSqlString(final StringBuffer pQuery, final String pValue) {
    if (pValue == null) {
      return;
    }
    for (int i = 0; i < pValue.length(); i++) {
      final char c = pValue.charAt(i);
      if (c == '\'') {
        pQuery.append("''");
      } else {
        pQuery.append(c);
      }
    }
  }

  public final int hGetMaxResults() {
    return fMaxResults;
  }

  /**
   * Root element name read and written for a search.
   */
  public static final String TAG_SEARCH   = "search";

  /**
   * Element name for a query node that is not negated.
   */
  public static final String TAG_QUERY    = "query";

  /**
   * Element name for a query node whose clause is wrapped in not().
   */
  public static final String TAG_QUERYNOT = "queryNot";

  /**
   * Noeud de l'arbre des requ&234;tes : fAnd pointe sur le premier fils, fOr sur le fr&232;re suivant.
   */
  protected static class XQuery {
    /**
     * Set from the element name; when true the node's clause is wrapped in not().
     */
    public boolean     fNot    = false;

    public IWSearchExp fExp    = null;

    public XQuery      fAnd    = null;

    public XQuery      fOr     = null;

    /**
     * Lets the SAX handler climb back to the enclosing node when a query element closes.
     */
    public XQuery      fParent = null;

    public XQuery(final XQuery pParent) {
      fParent = pParent;
    }

  }

  /**
   * Builds the XQuery tree from query and queryNot elements, and forwards every event inside an
   * "exp" element to that expression's own handler.
   */
  protected class XSaxHandler extends DefaultHandler {

    /**
     * Node whose query element is currently open; null before the first query element and after
     * the top level closes.
     */
    protected XQuery fCurrentQuery         = null;

    /**
     * Last node closed at the current level; the next query element becomes its fOr sibling. It is
     * reset on each start, so the first child goes to fAnd.
     */
    protected XQuery fPreviousSiblingQuery = null;

    /**
     * Element depth inside the current "exp" element; while it is above zero every event is
     * forwarded to that expression.
     */
    protected int    fDepthInExp           = 0;

    public XSaxHandler() {
    }

    @Override
    public final void characters(final char[] pCh, final int pStart, final int pLength) throws SAXException {
      // Text outside an expression is ignored.
      if (fDepthInExp > 0) {
        fCurrentQuery.fExp.hGetSaxHandlerForLoad().characters(pCh, pStart, pLength);
      }
    }

    @Override
    public final void endElement(final String pUri, final String pLocalName, final String pQName) throws SAXException {
      // Forwarding comes before the decrement, so the closing exp tag itself reaches the
      // expression and the depth returns to zero.
      if (fDepthInExp > 0) {
        fCurrentQuery.fExp.hGetSaxHandlerForLoad().endElement(pUri, pLocalName, pQName);
        fDepthInExp--;
      } else if (HSearchItem.TAG_QUERY.equals(pLocalName) || HSearchItem.TAG_QUERYNOT.equals(pLocalName)) {
        fPreviousSiblingQuery = fCurrentQuery;
        fCurrentQuery = fCurrentQuery.fParent;
      }
    }

    @Override
    public final void startElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttrs) throws SAXException {
      if (fDepthInExp > 0) {
        fCurrentQuery.fExp.hGetSaxHandlerForLoad().startElement(pUri, pLocalName, pQName, pAttrs);
        fDepthInExp++;
      } else if (HSearchItem.TAG_QUERY.equals(pLocalName) || HSearchItem.TAG_QUERYNOT.equals(pLocalName)) {
        final XQuery lQ = new XQuery(fCurrentQuery);
        lQ.fNot = HSearchItem.TAG_QUERYNOT.equals(pLocalName);
        // The first query becomes the root. A later top-level query becomes the root's fOr
        // sibling, because the root was left as the previous sibling when it closed.
        if (fFirstQuery == null) {
          fFirstQuery = lQ;
        } else if (fPreviousSiblingQuery != null) {
          fPreviousSiblingQuery.fOr = lQ;
        } else {
          fCurrentQuery.fAnd = lQ;
        }
        fPreviousSiblingQuery = null;
        fCurrentQuery = lQ;
      } else if ("exp".equals(pLocalName)) {
        // An exp element without a type, or outside any query, is skipped; the elements inside it
        // then pass through the query branches above.
        final String lType = pAttrs.getValue("type");
        if (fCurrentQuery != null && lType != null) {
          // The repository given to the library comes from the workspace when one is set. If the
          // library returns null, the exp element is ignored.
          fCurrentQuery.fExp = (IWSearchExp) fExpLib.hGetExpByType(lType, fWsp != null ? fWsp.hGetRepository() : fRepos);
          if (fCurrentQuery.fExp != null) {
            fCurrentQuery.fExp.hGetSaxHandlerForLoad().startElement(pUri, pLocalName, pQName, pAttrs);
            // Depth starts at 1 for the opening exp tag that was just forwarded.
            fDepthInExp = 1;
          }
        }
      }
    }
  }

  /**
   * When active, hSearchItems publishes each built SQL string before running it.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(HSearchItem.class.getName(), "Trace les requêtes construites par le module de recherche envoyées à Oracle.");


}
