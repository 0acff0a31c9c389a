package eu.velvevo.wsp.service.export;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.facet.export.ExportRenamingPlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plan de renommage qui crée une arborescence plate (avec UniqueName)
 */
public class FlatRenamingPlan extends ExportRenamingPlan {

  /**
   * Trouve une Uri qui n'est pas occupée dans le liveSrc de l'arbo en cours de constitution. (en suffixant le nom avec _2, _3 ...)
   *
   * @param pTree pTree l'arbo en cours de constitution (liveSrc)
   * @param pNode node
   * @return une Uri non occupée
   */
  public static String findUniqueUri(TreeSrcNodeLnkProvider pTree, ISrcNode pNode) {
    // Returns "/" plus the content name when that uri is free. Otherwise it adds _2, _3 and so on
    // before the first dot: an occupied "img.png" gives "/img_2.png", then "/img_3.png", and
    // "a.tar.gz" gives "/a_2.tar.gz".
    String vName = pNode.getContentName();
    String vUri = "/" + vName;
    if (pTree.isUriOccupied(vUri)) {
      int vExtOffset = vName.indexOf('.');
      // A dot at index 0 does not start an extension, so ".cfg" becomes "/.cfg_2".
      String vUri0 = "/" + (vExtOffset > 0 ? vName.substring(0, vExtOffset) : vName);
      String vExt = (vExtOffset > 0 ? vName.substring(vExtOffset) : "");
      int vCount = 2;
      do {
        vUri = vUri0 + "_" + vCount++ + vExt;
      } while (pTree.isUriOccupied(vUri));
    }
    return vUri;
  }

  /**
   * uri source --> uri nettoyée
   */
  protected Map<String, String> fRenamings = new HashMap<>();

  public FlatRenamingPlan(ISrcNode pSrcFrom, boolean pRelativeUri) {
    super(pSrcFrom, pRelativeUri);
  }

  /**
   * Nodes are checked and placed in list order, so an earlier node keeps the plain name and later
   * nodes with the same name get suffixes.
   */
  public TreeSrcNodeLnkProvider computePlan(List<ISrcNode> pListNodes, SvcExportDialog pDialog) throws Exception { // déclenche des exceptions de suite si des sources ont disparu
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    for (ISrcNode vNode: pListNodes) {
      pDialog.checkSrcExist(vNode);
      String vUri = findUniqueUri(vTree, vNode);
      addNode(vUri, vNode, vTree, pDialog);
    }
    return vTree;
  }

  public TreeSrcNodeLnkProvider computePlanSingleCopy(ISrcNode pFrom, String pSrcUriTo, SvcExportDialog pDialog) throws Exception {
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    // The given target uri is used as is, with no occupancy check.
    addNode(pSrcUriTo, pFrom, vTree, pDialog);
    return vTree;
  }

  protected void addNode(String pTargetUri, ISrcNode pSrcNode, TreeSrcNodeLnkProvider pTree, SvcExportDialog pDialog) {
    // The renaming is recorded before the export node is built, since createExportNode receives
    // this plan.
    fRenamings.put(pSrcNode.getSrcUri(), pTargetUri);
    pTree.addLeaf(pTargetUri, pDialog.createExportNode(pSrcNode, this));
  }

  /**
   * @param pOldRefUri l'Uri originale à réécrire
   * @return l'Uri réécrite
   */
  @Override
  public String getNewRefUri(String pOldRefUri) {
    try {
      String vOldUri = getSrcUri(pOldRefUri);
      if (vOldUri == null) return pOldRefUri; // lien vers http ou scheme ...

      String vNewUri = getNewSrcUri(vOldUri);
      // A source outside the plan resolves to its plain source uri, not to the original reference.
      if (vNewUri == null) return vOldUri;

      if (!fRelativeUri) return vNewUri;

      if (fTargetSrc == null) return vNewUri;

      // Relative links are computed from where the source hosting the reference lands in the plan.
      String vFromNewUri = getNewSrcUri(fTargetSrc.getSrcUri());
      return SrcFeaturePaths.buildRelativePathBetween2Uri(vFromNewUri, true, vNewUri);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return super.getNewRefUri(pOldRefUri);
    }
  }

  /**
   * Recherche le dossier de destination à partir d'une Uri original
   *
   * @param pOldSrcUri
   * @return null si non trouvé
   */
  protected String getNewSrcUri(String pOldSrcUri) {
    for (Map.Entry<String, String> vRenaming: fRenamings.entrySet()) {
      // This is a prefix rewrite: with "/ws/a" mapped to "/a", "/ws/a/img/b.png" becomes
      // "/a/img/b.png". The first matching entry in HashMap iteration order wins.
      if (SrcFeatureUris.isAncestorOrSameUri(vRenaming.getKey(), pOldSrcUri)) {
        return vRenaming.getValue() + pOldSrcUri.substring(vRenaming.getKey().length());
      }
    }
    return null;
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    try {
      String vSrcUri = pRefUri;
      // Ids are turned into uris against fSrcBase before the prefix lookup.
      if (SrcFeatureIds.isSrcId(pRefUri)) {
        vSrcUri = SrcFeatureIds.findUriById(fSrcBase, pRefUri);
      }
      return getNewSrcUri(vSrcUri) != null;
    } catch (Exception e) {
      LogMgr.publishException(e);
      return false;
    }
  }
}
