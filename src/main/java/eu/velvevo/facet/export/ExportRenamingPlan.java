package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.HashSet;
import java.util.Set;

/**
 * Plan de renommage d'un export : les sources du wsp (sous fSrcBase) sont placées à de nouvelles
 * uris dans l'archive, et les références qu'elles portent sont réécrites vers ces uris.
 * <br>Les sous-classes disent quelles sources sont dans le plan et où elles vont.
 */
public abstract class ExportRenamingPlan implements IHRenamingPlan {

  /** Racine des sources exportées, d'où les ids et refUri sont résolus. */
  protected ISrcNode fSrcBase;

  /** Les références réécrites sont relatives à la source qui les porte (sinon absolues). */
  protected boolean fRelativeUri;

  /** Source d'origine dont les références sont en cours de réécriture (voir setCurrentContext). */
  protected ISrcNode fTargetSrc = null;

  /** Source produite pour fTargetSrc. */
  protected ISrcNode fNewSrc = null;

  /**
   * Uris already processed; addUriDone reports a repeat by returning false.
   */
  protected Set<String> fUrisDone = new HashSet<>();

  public ExportRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri) {
    fSrcBase = pSrcBase;
    fRelativeUri = pRelativeUri;
  }

  /**
   * Par défaut la référence reste telle quelle.
   */
  @Override
  public String getNewRefUri(String pOldRefUri) {
    return pOldRefUri;
  }

  @Override
  public void setCurrentContext(ISrcNode pOldSrc, ISrcNode pNewSrc) {
    // Replaced on each call, so the plan tracks only one source pair at a time.
    fTargetSrc = pOldSrc;
    fNewSrc = pNewSrc;
  }

  /** @return false si l'uri avait déjà été traitée. */
  @Override
  public boolean addUriDone(String pUri) {
    return fUrisDone.add(pUri);
  }

  /**
   * Uri de source désignée par une référence (uri ou id, avec ou sans fragment, gardé).
   *
   * @return null si la référence ne désigne pas une source du wsp (lien http, autre scheme...)
   */
  protected String getSrcUri(String pRefUri) throws Exception {
    if (pRefUri == null) return null;
    String vFrag = SrcFeaturePaths.extractFragment(pRefUri);
    // The fragment is split off so that the id lookup sees only the path; it is appended back to
    // the uri found.
    String vRef = vFrag != null ? SrcFeaturePaths.extractPathWithoutFragment(pRefUri, vFrag) : pRefUri;
    if (SrcFeatureIds.isSrcId(vRef)) {
      String vUri = SrcFeatureIds.findUriById(fSrcBase, vRef);
      // An id not found under fSrcBase gives null, just like an external link.
      return vUri != null ? SrcFeaturePaths.appendFragment(vUri, vFrag) : null;
    }
    // Un scheme (http:, mailto:...) avant tout '/' : ce n'est pas une source du wsp.
    int vColon = vRef.indexOf(':');
    if (vColon >= 0) {
      int vSlash = vRef.indexOf('/');
      if (vSlash < 0 || vColon < vSlash) return null;
    }
    // References that are not ids are returned whole, fragment included.
    return pRefUri;
  }
}
