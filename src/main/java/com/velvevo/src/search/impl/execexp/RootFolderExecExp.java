package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.All;
import com.velvevo.src.search.exp.RootFolder;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcContent;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import eu.velvevo.fw.util.collections.IteratorBufferedNextBase;
import eu.velvevo.fw.util.collections.ListFilterBase;
import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Selects the rows at or below a root path. The All form uses the empty path, which selects the
 * whole tree.
 */
public class RootFolderExecExp extends ExecutableExpBase {
  /**
   * Répertoire de base par rapport auquel le pattern est interprété.
   */
  protected ISearchFunction fRootPath = ImmutableFunc.EMPTYSTRING;

  /**
   * Keeps rows whose uri is strictly below fUriPrefix when fResultAttempted is true, and the
   * others when it is false. A row with a null uri is always dropped.
   */
  public static class RootFolderFilterIt extends PredicateFilterIterator<ISearchResultRowInternal> implements Predicate<ISearchResultRowInternal> {

    protected String fUriPrefix;

    protected boolean fResultAttempted;

    public RootFolderFilterIt(Iterator<ISearchResultRowInternal> pFrom, String pUriPrefix, boolean pResultAttempted) {
      super(pFrom);
      fUriPrefix = pUriPrefix;
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRowInternal pEntry) {
      String vUri = pEntry.getRowUri();
      if (vUri == null) {
        return false;
      }
      int vPrefixLen = fUriPrefix.length();
      // The length check guards charAt. Requiring '/' right after the prefix means that with
      // prefix "/a/b", "/a/b/c" is below it, while "/a/b" and "/a/bc" are not.
      return ((vUri.length() > vPrefixLen && vUri.charAt(vPrefixLen) == '/' && vUri.startsWith(fUriPrefix)) == fResultAttempted);
    }
  }

  /**
   * Walks the node tree from the root uri. Pending nodes are kept in fMap, which is sorted by
   * COMPARATOR_RESULTROW. The root node itself is returned first.
   */
  public static class RootFolderIt extends IteratorBufferedNextBase<ISearchResultRowInternal> {
    protected ISearchContextInternal fContext;

    /**
     * On utilise une TreeMap en list pour gérer les enfants à parcourir, ça permet de gérer un ordre de traitement qui est l'ordre lexico-graphique.
     * Sachant que l'ordre de réception des fils dans la fakeList n'a probablement pas l'ordre lexico-graphique.
     */
    protected TreeMap<ISearchResultRowInternal, ISearchResultRowInternal> fMap = new TreeMap<ISearchResultRowInternal, ISearchResultRowInternal>(
        ISearchResultRow.COMPARATOR_RESULTROW);

    /**
     * Liste factice, qui ne fait que convertir les noeuds reçus en lignes de résultat rangées dans fMap
     */
    protected FakeList fFakeList = new FakeList();

    protected class FakeList extends ListFilterBase<ISrcNode> {
      @Override
      public boolean add(ISrcNode pSrc) {
        // On encapsule les noeuds fils dans ResultRowSrcNode et on les mets dans fMap
        ISearchResultRowInternal vRes = new ResultRowSrcNode(pSrc, fContext);
        // Rows that compare equal under COMPARATOR_RESULTROW share one key, so a duplicate is kept
        // only once.
        fMap.put(vRes, vRes);
        return true;
      }
    }

    public RootFolderIt(ISearchContextInternal pContext, String pRootUri) throws Exception {
      fContext = pContext;
      // On récupère la racine de l'arborescence des Uris par rapport à laquelle on va effectuer le pattern.
      ISrcNode vRoot = fContext.getSrcFrom().getAspect(ISrcNode.TYPE);
      // Si la source ne fournit pas de noeud racine
      if (vRoot == null) {
        // On essaye de trouver un frontEndNode
        vRoot = new SrcNodeFrontEnd(fContext.getSrcFrom(), pRootUri);
      } else {
        // On descend à partir de la racine jusqu'au répertoire par rapport auquel on va effectuer le search
        vRoot = vRoot.findNodeByUri(pRootUri);
      }
      // On passe par la liste tampon pour ranger le noeud de départ dans fMap.
      fFakeList.add(vRoot);
    }

    /**
     * Prend le plus petit élément de fMap comme élément suivant et ajoute ses fils à parcourir.
     */
    @Override
    public boolean hasNext() {
      try {
        if (fNext != null) {
          return true;
        }
        // Si fMap ne contient plus rien
        if (fMap.isEmpty()) {
          return false;
        }
        // Sinon, on stock l'objet de la première clé dans fNext, on retire cette clé de la Map et on retourne true
        fNext = fMap.firstKey();
        fMap.remove(fNext);
        // Every entry in fMap comes from FakeList as a ResultRowSrcNode, so this cast holds.
        ISrcNode vNode = (ISrcNode) ((ResultRowSrcContent) fNext).getSrcContent();
        // On ne charge les fils que si le noeud ne demande pas à être ignoré lors du parcours
        if (Boolean.TRUE != vNode.getAspect(SrcFeatureSearch.SKIP_SCANNING_FOLDER_ASPECTTYPE)) {
          // Children enter fMap only when their parent is handed out, so the tree is loaded as
          // iteration proceeds.
          vNode.listChildrenNodes(fFakeList);
        }
        return true;
      } catch (RuntimeException e) {
        // hasNext cannot declare checked exceptions. Runtime exceptions pass through unchanged,
        // and checked ones are wrapped in TunneledException.
        throw e;
      } catch (Exception e) {
        throw new TunneledException(e);
      }
    }
  }

  public RootFolderExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public RootFolderExecExp init(RootFolder pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    fRootPath = pExp.getStartPath();
    return this;
  }

  public RootFolderExecExp init(All pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    fRootPath = ImmutableFunc.EMPTYSTRING;
    return this;
  }

  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pUris, ISearchContextInternal pContext) throws Exception {
    String vUri = fRootPath.evaluate(pContext).toString();
    // An empty root path covers the whole tree, so the rows pass through unfiltered.
    if (vUri.length() == 0) {
      return pUris;
    } else {
      // matchValue() becomes fResultAttempted and decides whether rows below the root are kept or
      // dropped.
      return new RootFolderFilterIt(pUris, vUri, matchValue()).setPredicateAsSelf();
    }
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    String vUri = fRootPath.evaluate(pContext).toString();
    return new RootFolderIt(pContext, vUri);
  }
}
