package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.facet.export.ExportRenamingPlan;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plan d'export qui tranforme les datas à la racine d'un type (récursif) et exporte les ressources associées dans leur nom uniqueness dans un sous-dossier
 *
 */
public class RootAndResRenamingPlan extends ExportRenamingPlan {

  /**
   * Comparator trie les nodes par profondeur de dossier (ordre croissant) afin de traiter les nodes parents avant leurs nodes contenus 
   * et d'écarter les racines déjà incluses dans une autre racine
   * <br><br>
   * -> si modele > 1 niveau de profondeur alors lors de l'export type "RootAndResRenamingPlan" => il faudra que l'utilisateur 
   * ne spécifie que le dossier racine du modèle et non un sous-niveau. 
   */
  protected static class DepthUriComparator implements Comparator<ISrcNode> {

    /**
     * SvcExportDialog
     */
    private final SvcExportDialog fDialog;

    /**
     * Constructs a DepthUriComparator
     * @param pDialog SvcExportDialog
     */
    protected DepthUriComparator(SvcExportDialog pDialog) {
      fDialog = pDialog;
    }

    @Override
    public int compare(ISrcNode pS1, ISrcNode pS2) {
      try {
        // Returns depth(pS1) - depth(pS2), so shallower live uris sort first. Checked exceptions from
        // getLiveUri are tunneled because compare cannot declare them.
        return getDepthUri(fDialog.getLiveUri(pS1)) - getDepthUri(fDialog.getLiveUri(pS2));
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    
    /**
     * @param pSrcUri
     * @return profondeur Uri du node
     */
    protected int getDepthUri(String pSrcUri) {
      // Counts path segments, a leading '/' aside: "" gives 0, "a/b/c" and "/a/b/c" give 3.
      if (pSrcUri.length() == 0) return 0;
      int vResult = 1;
      int vIdx = pSrcUri.indexOf('/', 1);
      while(vIdx > 0) {
        vResult++;
        vIdx = pSrcUri.indexOf('/', vIdx+1);
      }
      return vResult;
    }
  }
  
  /**
   * ancienne uri --> nouvelle Uri (racine/res)
   */
  protected Map<String, String> fMapRefUri = new HashMap<>();

  public RootAndResRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri) {
    super(pSrcBase, pRelativeUri);
  }

  /**
   * @param pDialog
   * @param pUriSpaceRes
   * @return noeud source à exporter et renommés dans le plan de renommage
   * @throws Exception
   */
  public TreeSrcNodeLnkProvider computePlan(SvcExportDialog pDialog, String pUriSpaceRes) throws Exception { // déclenche des exceptions de suite si des sources ont disparu
    List<ISrcNode> vRootSrcs = new ArrayList<>(pDialog.getSrcNodes());
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider(); // arbre des nodes à exporter
    Map<String, ISrcNode> vLiveUriToExportAsRes = new HashMap<>();
    // The sort runs once, before the loops, and both later loops walk vRootSrcs in this order.
    Collections.sort(vRootSrcs, new DepthUriComparator(pDialog));

    // add root src à exporter
    for (int i = 0; i < vRootSrcs.size(); i++) {
      ISrcNode vRoot = vRootSrcs.get(i);
      pDialog.checkSrcExist(vRoot);

      // skip sources deja incluses dans un autre filtre (supprime les ancestors/descendants)
      String vRootUri = vRoot.getSrcUri();
      boolean vAnAncestorIsInRoots = false;
      for (int j = 0; j < i; j++) {
        if (SrcFeatureUris.isAncestor(vRootSrcs.get(j).getSrcUri(), vRootUri)) {
          // A root is removed when a root earlier in the sorted list is its ancestor. The i--
          // keeps the index on the element that slid into position i, and the removed root is also
          // left out of the later loops.
          vRootSrcs.remove(i--);
          vAnAncestorIsInRoots = true;
          break;
        }
      }
      if (!vAnAncestorIsInRoots) {
        // The workspace root, with its empty uri, cannot be exported in this mode.
        if (vRootUri.length() == 0) throw new ScException("Export whole wsp in RootAndResRenamingPlan mode is not allowed.");
        addNode(FlatRenamingPlan.findUniqueUri(vTree, vRoot), vRoot, vTree, pDialog);
      }
    }

    // add item descendants as resources
    for (int i = 0; i < vRootSrcs.size(); i++) {
      ISrcNode vRoot = vRootSrcs.get(i);
      // This entry was set by addNode in the first loop for every root still in vRootSrcs.
      String vRootTargetUri = fMapRefUri.get(SrcFeatureIds.getRefUri(vRoot));
      switch (WspSrcUtil.getWspNodeType(vRoot.getSrcUri())) {
        case item:
          addItemDescendantsAsRes(vRoot, pDialog, vRootSrcs, vLiveUriToExportAsRes);
          break;
        case space:
          SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(vRoot);
          ISrcNode vNode = vIt.nextNode();
          while (vNode != null) {
            if (WspSrcUtil.getWspNodeType(vNode.getSrcUri()) == IWspSrc.WspNodeType.item) {
              // An item inside a space keeps its path relative to the space, placed under the
              // space's target uri.
              String vTargetUri = vRootTargetUri.concat(vNode.getSrcUri().substring(vRoot.getSrcUri().length()));
              addToMapRefUri(vNode, vTargetUri);
              addItemDescendantsAsRes(vNode, pDialog, vRootSrcs, vLiveUriToExportAsRes);
              // The walk does not go inside items; the links of each item are collected as
              // resources instead.
              vNode = vIt.nextSiblingOrUncle();
            } else {
              vNode = vIt.nextNode();
            }
          }
          break;
        default:
          break;
      }
    }

    // add res
    if (!vLiveUriToExportAsRes.isEmpty()) {
      // Narrows to the deepest folder that contains every resource live uri, e.g. "/s/b/x.png" and
      // "/s/c/y.png" give "/s".
      String vCommonUri = null;
      // recherche Uri commune minimale à toutes les res
      commonUri: for (String vLiveUri: vLiveUriToExportAsRes.keySet()) {
        if (vCommonUri != null) {
          if (!SrcFeatureUris.isAncestor(vCommonUri, vLiveUri)) {
            do {
              vCommonUri = SrcFeatureUris.extractParentFromUri(vCommonUri);
              // No common folder is left, and the empty uri cannot shrink further, so the scan
              // stops.
              if (vCommonUri.length() == 0) break commonUri;
            } while (!SrcFeatureUris.isAncestor(vCommonUri, vLiveUri));
          }
        } else {
          vCommonUri = SrcFeatureUris.extractParentFromUri(vLiveUri);
          if (vCommonUri.length() == 0) break;
        }
      }

      // ajout/renommage des res à exporter
      for (ISrcNode vNodeToExport: vLiveUriToExportAsRes.values()) {
        String vLiveUri = pDialog.getLiveUri(vNodeToExport);
        // With a common uri of "/s", "/s/b/x.png" lands at pUriSpaceRes + "/b/x.png". With an
        // empty common uri the full live uri is appended.
        String vUriTarget = vCommonUri.length() > 0 ? pUriSpaceRes + vLiveUri.substring(vCommonUri.length()) : pUriSpaceRes + vLiveUri;
        addNode(vUriTarget, vNodeToExport, vTree, pDialog);
      }
    }
    return vTree;
  }

  /**
   * Recherche les sources liées depuis un noeud et les ajoute à la map pLiveUriToExportAsRes
   *
   * @param pRoot
   * @param pDialog
   * @param pRootSrcs
   * @param pLiveUriToExportAsRes
   * @throws Exception
   */
  protected void addItemDescendantsAsRes(ISrcNode pRoot, SvcExportDialog pDialog, List<ISrcNode> pRootSrcs, Map<String, ISrcNode> pLiveUriToExportAsRes) throws Exception {
    // recupération des ref Uri du node
    ISearchRequestEditable vReq = SrcFeatureSearch.newRequest();
    // Finds every source linked from pRoot and its subtree.
    vReq.setMainExpression(new LinkDesc().setStartPath(pRoot.getSrcUri()));
    Iterator<ISearchResultRow> vIt = SrcFeatureSearch.executeSearch(vReq, fSrcBase);
    nextres: while (vIt.hasNext()) {
      ISrcNode vSrcNode = vIt.next().getSrcNode();
      String vLiveSrcUri = pDialog.getLiveUri(vSrcNode);
      // The map is keyed by live uri, so a source linked from several items is added only once.
      if (pLiveUriToExportAsRes.containsKey(vLiveSrcUri)) continue; // node déjà ajouté comme res

      // node non contenu dans un répertoire à exporter?
      for (ISrcNode vRoot: pRootSrcs) {
        // Sources inside a root are already exported with that root and are not added again as
        // resources.
        if (SrcFeatureUris.isAncestorOrSameUri(pDialog.getLiveUri(vRoot), vLiveSrcUri)) {
          continue nextres;
        }
      }
      pLiveUriToExportAsRes.put(vLiveSrcUri, vSrcNode);
    }
  }

  /**
   * Ajoute un noeud au nouveau plan d'export 
   *
   * @param pTargetUri
   * @param pSrcNode
   * @param pTree
   * @param pDialog
   * @throws Exception 
   */
  protected void addNode(String pTargetUri, ISrcNode pSrcNode, TreeSrcNodeLnkProvider pTree, SvcExportDialog pDialog) throws Exception {
    addToMapRefUri(pSrcNode, pTargetUri);
    pTree.addLeaf(pTargetUri, pDialog.createExportNode(pSrcNode, this));
  }

  public void addToMapRefUri(ISrcNode pSrcNode, String pTargetUri) throws Exception {
    // Keyed by ref uri, the same form that getNewRefUri and isInPlan look up.
    fMapRefUri.put(SrcFeatureIds.getRefUri(pSrcNode), pTargetUri);
  }

  /**
   * @param pOldRefUri
   * @return l'Uri réécrite
   */
  @Override
  public String getNewRefUri(String pOldRefUri) {
    try {
      // Il peut y avoir un fragment => il n'est pas encodé e donc le code s'appuie sur refUri et non sur Uri (le fragment peut contenir # que l'encdoage transforme en %23...)
      String vFrag = SrcFeaturePaths.extractFragment(pOldRefUri);
      // The fragment is cut off before the lookup and appended again to every rewritten result.
      String vOldUri = vFrag != null ? SrcFeaturePaths.extractPathWithoutFragment(pOldRefUri, vFrag) : pOldRefUri;

      /* A priori si les ref Uri (de contenu > ressources) ont été correctement réécrites lors de la copie logique, une simple recherche dans la map 
       * suffit. En cas d'échec, replis : recherche du node à partir de la Uri ou de l'id et ensuite normalement le fallback le trouvera.
       */
      String vNewSrcUri = fMapRefUri.get(vOldUri);
      if (vNewSrcUri == null) {
        // Fallback for a reference given in another form (uri or id) than the stored ref uri.
        ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(fSrcBase, vOldUri);
        if (vNode != null) {
          String vResolvedOldRefUri = SrcFeatureIds.getRefUri(vNode);
          vNewSrcUri = fMapRefUri.get(vResolvedOldRefUri);
          if (vNewSrcUri == null) {
            return SrcFeaturePaths.appendFragment(vNode.getSrcUri(), vFrag); // à priori ne doit jamais se produire, au moins on a du uri au lieu de ref que l'on n'arrivait pas à résoudre
          }
        }
      }
      if (vNewSrcUri == null) return pOldRefUri; // à priori jamais le plan d'export contiendra une occurence dans une filter-expression qui n'est pas lui même dans le plan

      if (!fRelativeUri) return SrcFeaturePaths.appendFragment(vNewSrcUri, vFrag);

      // La référence est relative, on définit le chemin relatif, à l'aide d'une Uri relative
      if (fTargetSrc == null) return SrcFeaturePaths.appendFragment(vNewSrcUri, vFrag);

      // Calculer la future Uri de la source qui va héberger la référence qui n'est pas forcement l'Uri du noeud source?
      // Si le noeud source est une duplication d'un élément d'une ressource d'un autre node source? -> permet d'exporter la duplication
      // (Sinon la liste des sources contiendrait un Uri de ressource et l'Uri de la ressource associée : or on traite que l'Uri de la ressource et le contenu ressource)
      try {
        String vFromSrcUri;
        // A resource's target location is the new uri of its owning item plus the resource
        // sub-path inside that item.
        if (WspSrcUtil.getWspNodeType(fTargetSrc.getSrcUri()) == IWspSrc.WspNodeType.resource) {
          ISrcNode vTargetSrcItem = fTargetSrc.findNodeByUri(WspSrcUtil.extractItemUri(fTargetSrc.getSrcUri()));
          String vFromRefUri = SrcFeatureIds.getRefUri(vTargetSrcItem);
          vFromSrcUri = fMapRefUri.get(vFromRefUri).concat(WspSrcUtil.extractItemUriRes(fTargetSrc.getSrcUri()));
        } else {
          String vFromRefUri = SrcFeatureIds.getRefUri(fTargetSrc);
          vFromSrcUri = fMapRefUri.get(vFromRefUri);
        }
        return SrcFeaturePaths.appendFragment(SrcFeaturePaths.buildRelativePathBetween2Uri(vFromSrcUri, true, vNewSrcUri), vFrag);
      } catch (Exception e) {
        LogMgr.publishException(e);
        // On failure here the original reference is kept unchanged, rather than the parent's
        // rewrite.
        return pOldRefUri;
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      return super.getNewRefUri(pOldRefUri);
    }
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    // Matches the exact ref uri only; descendants of a planned node do not match.
    return fMapRefUri.containsKey(pRefUri);
  }
}
