/*
 * Finds nodes in the trash whose live location was a start path or lies under it, either as a
 * search source or as a filter on other rows. init stores the startPath function. Both search and
 * match evaluate that function once per call. search looks up the start node by uri in the
 * workspace of the source server and gathers its trashed nodes. match wraps the incoming rows in
 * NodesInTrashFilterIt, which compares each row's live uri with the start path through xIsUnder.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.wsp.src.search.exp.NodesInTrash;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Retrouve les noeuds en corbeille (uri sous {@link WspSrcUtil#TRASH_URI_PREFIX}) dont la version
 * live était la source de chemin startPath ou l'un de ses descendants. En recherche, ce sont les
 * noeuds en corbeille que donne la source de départ ; en filtre, les lignes en corbeille dont l'uri
 * live est sous startPath.
 */
public class NodesInTrashExecExp extends ExecutableExpBase {

  /**
   * Empty by default, and an empty path puts every trashed row with a live uri under it in match.
   */
  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;

  public NodesInTrashExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(NodesInTrash pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    fStartPath = pExp.getStartPath();
    return this;
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    // Rows are sorted by COMPARATOR_RESULTROW, and rows it ranks equal are kept only once.
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vResults = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW);
    String vStartPath = fStartPath.evaluate(pSearchContext).toString();
    ISrcServer vSrcFrom = pSearchContext.getSrcFrom();
    // If no node has this uri, vTrashed stays null and the returned iterator is empty.
    IWspSrc vSrcStart = vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE).findNodeByUri(vStartPath);
    List<ISrcNode> vTrashed = vSrcStart != null ? SrcFeatureHistory.getTrashedNodes(vSrcStart) : null;
    if (vTrashed != null) {
      for (ISrcNode vNode : vTrashed) {
        // Null entries and nodes whose uri is not a trash uri are left out.
        if (vNode != null && WspSrcUtil.isTrashUri(vNode.getSrcUri())) vResults.add(new ResultRowSrcNode(vNode, pSearchContext));
      }
    }
    return vResults.iterator();
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    return new NodesInTrashFilterIt(pIt, fStartPath.evaluate(pSearchContext).toString(), matchValue()).setPredicateAsSelf();
  }

  /**
   * Vrai si pUri est pStartPath ou l'un de ses descendants ; un chemin vide contient tout.
   */
  protected static boolean xIsUnder(String pUri, String pStartPath) {
    // An empty start path contains every uri.
    if (pStartPath.length() == 0) return true;
    // The character check stops prefix mismatches: with start "/a/b", both "/a/b" and "/a/b/c" are
    // under it, but "/a/bc" is not, since charAt(4) is 'c'.
    return pUri.startsWith(pStartPath) && (pUri.length() == pStartPath.length() || pUri.charAt(pStartPath.length()) == '/');
  }

  public class NodesInTrashFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected String fStartUri;
    protected boolean fResultAttempted;

    public NodesInTrashFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, String pStartUri, boolean pResultAttempted) {
      super(pIt);
      fStartUri = pStartUri;
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        String vUri = pRow.getRowUri();
        // A row with no uri or a non-trash uri stays false, so it is kept only when matchValue()
        // is false.
        boolean vInTrash = false;
        if (vUri != null && WspSrcUtil.isTrashUri(vUri)) {
          // L'uri live dit d'où vient le noeud ; sans elle, le noeud n'est rattaché qu'à la racine.
          ISrcNode vNode = pRow.getSrcNode();
          String vLiveUri = vNode != null ? SrcFeatureHistory.getLiveUri(vNode) : null;
          // Without a live uri, the row counts only when the start path is empty.
          vInTrash = vLiveUri != null ? xIsUnder(vLiveUri, fStartUri) : fStartUri.length() == 0;
        }
        return vInTrash == fResultAttempted;
      } catch (Exception e) {
        // Checked exceptions are wrapped, since the predicate method cannot throw them.
        throw new TunneledException(e);
      }
    }
  }
}
