package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Export des items d'un wsp.
 */
public class FacetExport {

  /**
   * Plan de renommage d'un export dont la racine est le noeud donné : l'archive porte ce noeud à sa
   * racine, les références vers les sources qu'il contient sont donc reprises à partir de son dossier
   * parent ; les autres références restent inchangées.
   * <br>Ex : pour la racine "/a/docs", "/a/docs/b.xml" devient "/docs/b.xml".
   */
  public static class UriReplacement implements IHRenamingPlan {

    protected String fRootUri;

    protected String fParentUri;

    protected ISrcNode fCurrentOldSrc = null;

    protected ISrcNode fCurrentNewSrc = null;

    protected Set<String> fUrisDone = new HashSet<String>();

    public UriReplacement(ISrcNode pRoot) {
      fRootUri = pRoot.getSrcUri();
      // The search starts before the last character so that a trailing '/' is ignored: "/a/docs/"
      // also gives "/a".
      int vIdx = fRootUri.lastIndexOf('/', fRootUri.length() - 2);
      // A top-level root such as "/docs" has its '/' at index 0 and gets "", which leaves its uris
      // unchanged.
      fParentUri = vIdx > 0 ? fRootUri.substring(0, vIdx) : "";
    }

    public boolean isInPlan(String pUri) {
      // Adding '/' before the prefix test keeps "/a/docs2" out of the plan of "/a/docs".
      return pUri.equals(fRootUri) || pUri.startsWith(fRootUri.endsWith("/") ? fRootUri : fRootUri + "/");
    }

    public String getNewRefUri(String pOldSrcRef) {
      return isInPlan(pOldSrcRef) ? pOldSrcRef.substring(fParentUri.length()) : pOldSrcRef;
    }

    public void setCurrentContext(ISrcNode pOldSrc, ISrcNode pNewSrc) {
      fCurrentOldSrc = pOldSrc;
      fCurrentNewSrc = pNewSrc;
    }

    /** @return false si l'uri avait déjà été traitée. */
    public boolean addUriDone(String pUri) {
      return fUrisDone.add(pUri);
    }
  }

}
