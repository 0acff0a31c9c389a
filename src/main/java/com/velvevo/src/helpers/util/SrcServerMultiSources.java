package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Le serveur est constitué de plusieurs sources distinctes, la résolution d'un uri va dépendre dynamiquement de la présence de ressources ayant le même uri.
 * <ul>
 * <li>1 source "base"</li>
 * <li>N sources "overwrite"</li>
 * <li>N sources "overlays"</li>
 * </ul>
 * Résolution d'un uri :
 * <ul>
 * <li>1- Si des sources overwrite ont un uri ancêtre (ou égal) de celui recherché, seule celle dont l'uri est le plus long est utilisée (à uri égal, la dernière déclarée).</li>
 * <li>2- Sinon les sources overlays sont parcourues de la plus récente à la plus ancienne, puis la source base. Les dossiers trouvés sont fusionnés ; un fichier n'est retenu que si aucun
 * dossier n'a été trouvé avant.</li>
 * <li>3- Les sources dont l'uri est descendant de celui recherché apparaissent comme des dossiers ancêtres virtuels.</li>
 * </ul>
 * A défaut de ressource, {@link ISrcContent#NULL} est renvoyée.
 */
public class SrcServerMultiSources implements ISrcServer {

  protected ServerEntry fBase = null;

  /**
   * Overwrites and overlays stay null until the first add, and every reader checks for null.
   */
  protected ArrayList<ServerEntry> fOverwrites = null;

  protected ArrayList<ServerEntry> fOverlays = null;

  /**
   * While false, getAspect asks callers to re-find contents on refresh.
   */
  protected boolean fOverlaysLocked = false;

  /* ISrcAspectAdapter */

  @Override
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    if (pAspectDef == ISrcServer.TYPE)
      return this;

    // Tant que les overlays ne sont pas verrouillés, les contenus doivent être recherchés à nouveau lors d'un rafraîchissement
    if (pAspectDef == SrcFeatureRefresh.REFIND_SRCCONTENT_FOR_REFRESH && !fOverlaysLocked) {
      return Boolean.TRUE;
    }

    // Every other aspect is delegated to the base source, so with no base the server exposes none.
    if (fBase != null)
      return fBase.fServer.getAspect(pAspectDef);

    return null;
  }

  /* MultiSrcServer */

  /**
   * Definition de la source de base. Remplace la source de base précédente.
   *
   * @param pUri
   *          qui sert de base.
   * @param pServer
   *          qui sert de base.
   */
  public void setBase(String pUri, ISrcServer pServer) {
    // A null uri is stored as "", so later prefix checks and substring calls never see null.
    if (pUri == null)
      pUri = "";
    fBase = new ServerEntry(pUri, pServer);
  }

  public void addOverwrite(String pUri, ISrcServer pServer) {
    if (pUri == null)
      pUri = "";
    if (fOverwrites == null)
      fOverwrites = new ArrayList<ServerEntry>();

    // Declaration order matters: among overwrites with equal uris, the later one wins.
    fOverwrites.add(new ServerEntry(pUri, pServer));
  }

  /**
   * Definition d'une source d'overlay.
   *
   * @param pUri
   *          de la source.
   * @param pServer
   *          qui sert d'overlay.
   */
  public void addOverlay(String pUri, ISrcServer pServer) {
    if (pUri == null)
      pUri = "";
    if (fOverlays == null)
      fOverlays = new ArrayList<ServerEntry>();

    // Overlays added later are searched first.
    fOverlays.add(new ServerEntry(pUri, pServer));
  }

  /**
   * Verrouille (ou non) les overlays. Au verrouillage, les listes de sources sont compactées. Par défaut le SrcServer n'est pas locked.
   *
   * @param pOverlaysLocked
   */
  public void setOverlaysLocked(boolean pOverlaysLocked) {
    fOverlaysLocked = pOverlaysLocked;
    // Lists are trimmed only when locking. Unlocking leaves them as they are.
    if (pOverlaysLocked) {
      if (fOverlays != null)
        fOverlays.trimToSize();
      if (fOverwrites != null)
        fOverwrites.trimToSize();
    }
  }

  /* ISrcServer */

  /*
   * Récupère la ressource associée à pUri en combinant les différentes sources.
   *
   **/
  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    assert pUri != null;
    if (pUri == null)
      return ISrcContent.NULL;

    ISrcContent result = null;
    ISrcContent other = null;

    ServerEntry found = null;
    if (fOverwrites != null) {
      // Keeps the deepest overwrite covering pUri, and on equal uris the later entry replaces the
      // earlier one. Overwrites mounted below pUri become virtual ancestor folders.
      for (int i = 0, n = fOverwrites.size(); i < n; i++) {
        ServerEntry entry = fOverwrites.get(i);
        if (SrcFeatureUris.isAncestorOrSameUri(entry.fUri, pUri)) {
          if (found == null)
            found = entry;
          else if (SrcFeatureUris.isAncestorOrSameUri(found.fUri, entry.fUri))
            found = entry;
        } else {
          if (SrcFeatureUris.isAncestorOrSameUri(pUri, entry.fUri))
            result = mergeAncestorFolder(entry, pUri, result);
        }
      }
      if (found != null)
        return found.fServer.findContentByUri(pUri.substring(found.fUri.length()));
    }

    // Index -1 stands for the base. The loop goes from the last overlay down to the base, or stops
    // at 0 when there is no base.
    int firstOverlayIndex = 0;
    if (fBase != null)
      firstOverlayIndex--;

    for (int i = fOverlays != null ? fOverlays.size() - 1 : -1; i >= firstOverlayIndex; i--) {
      ServerEntry entry = i == -1 ? fBase : fOverlays.get(i);
      if (SrcFeatureUris.isAncestorOrSameUri(entry.fUri, pUri)) {
        ISrcContent chg = entry.fServer.findContentByUri(pUri.substring(entry.fUri.length()));
        if (chg != null) {
          int status = chg.getContentStatus();
          // 2 : dossier
          if (status == 2) {
            // The folder met later in the loop (an older source) becomes the base side, so its
            // metadata and aspects take precedence over the folders merged before it.
            if (result == null)
              result = chg;
            else
              result = new FolderBiSrcContent(chg, result);
          } else
            // 1 : fichier
            if (status == 1) {
            // On a trouvé une resource qui n'est pas un folder
            if (result == null)
              return chg;
          } else {
            // Any other status is kept as a fallback, with the last one met winning. It is
            // returned only when nothing folder-like was found.
            other = chg;
          }
        }
      } else {
        if (SrcFeatureUris.isAncestorOrSameUri(pUri, entry.fUri))
          result = mergeAncestorFolder(entry, pUri, result);
      }
    }
    if (result != null)
      return result;
    if (other != null)
      return other;
    // Never null: callers always get an object.
    return ISrcContent.NULL;
  }

  /**
   * Builds the virtual folder for pUri holding only the next segment towards the mount uri. For
   * pUri "/a" and mount "/a/b/c", i=3 and j=4, giving child "b" with no direct server. For mount
   * "/a/b", the child is "b" and the source itself is the direct child.
   */
  protected ISrcContent mergeAncestorFolder(ServerEntry pAncestorEntry, String pUri, ISrcContent pFolder) throws Exception {
    int i = pUri.length() + 1;
    int j = pAncestorEntry.fUri.indexOf('/', i);
    FolderAncestorServer fa = new FolderAncestorServer(pAncestorEntry.fUri.substring(i, j < 0 ? pAncestorEntry.fUri.length() : j), j < 0 ? pAncestorEntry.fServer : null);
    return pFolder == null ? fa : new FolderBiSrcContent(fa, pFolder);
  }

  public static class ServerEntry {

    protected String fUri = null;

    protected ISrcServer fServer = null;

    public ServerEntry(String pUri, ISrcServer pServer) {
      fUri = pUri;
      fServer = pServer;
    }

    @Override
    public String toString() {
      return "<serverMultiSourceEntry uri='" + fUri + "'>" + fServer + "</serverMultiSourceEntry>";
    }
  }

  /**
   * Dossier dont les enfants sont la fusion des enfants de deux ressources. Les méta données sont celles de la ressource de base.
   */
  public static class FolderBiSrcContent extends SrcContentFolderBase implements IAccessRightsAspect {

    /** Ressource de base */
    protected ISrcContent fBase = null;

    /** Ressource d'overlay */
    protected ISrcContent fOverlay = null;

    public FolderBiSrcContent(ISrcContent pBase, ISrcContent pOverlay) {
      fBase = pBase;
      fOverlay = pOverlay;
    }

    /* ISrcAspectAdapter */

    @Override
    public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
      if (ISrcContent.TYPE == pAspectDef)
        return this;
      if (IAccessRightsAspect.TYPE == pAspectDef)
        return this;

      // Les aspects bijectifs ne sont pas résolus sur une ressource fusionnée
      if (pAspectDef.isBijection())
        return null;

      // The base side answers first. The overlay is asked only when the base returns null.
      Object result = fBase.getAspect(pAspectDef);
      if (result == null)
        result = fOverlay.getAspect(pAspectDef);
      return result;
    }

    /* SrcContentFolderBase */

    @Override
    public List listChildrenNames(List pList, int pStatus) throws Exception {
      List base = fBase.listChildrenNames(null, pStatus);
      List overlay = fOverlay.listChildrenNames(null, pStatus);
      // Base names come first, in base order, and overlay names are appended only if absent from
      // base. When pList is given, names are appended to it, and entries already there are not
      // deduplicated.
      List result = pList != null ? pList : new ArrayList(base);
      if (pList != null)
        result.addAll(base);
      for (int i = 0, n = overlay.size(); i < n; i++) {
        String ovly = (String) overlay.get(i);
        int j = base.indexOf(ovly);
        if (j < 0) {
          result.add(ovly);
        }
      }
      return result;
    }

    /**
     * @see com.velvevo.src.ISrcContent#getLastModif()
     */
    @Override
    public long getLastModif() throws Exception {
      // A -1 from a virtual ancestor side never wins over a real date.
      return Math.max(fBase.getLastModif(), fOverlay.getLastModif());
    }

    /**
     * @see com.velvevo.src.ISrcContent#getLastModifWithChildren()
     */
    @Override
    public long getLastModifWithChildren() throws Exception {
      return Math.max(fBase.getLastModifWithChildren(), fOverlay.getLastModifWithChildren());
    }

    /**
     * @see com.velvevo.src.feature.rights.IAccessRightsAspect#getRights()
     */
    @Override
    public int getRights() throws Exception {
      return 3;
    }

    /**
     * @see com.velvevo.src.ISrcContent#getContentType()
     */
    @Override
    public String getContentType() throws Exception {
      return fBase.getContentType();
    }
  }

  /**
   * Dossier ancêtre virtuel ne contenant qu'un unique enfant nommé {@link #fChildName}.
   */
  public static class FolderAncestorServer extends SrcContentFolderBase implements IAccessRightsAspect {

    protected String fChildName;

    protected ISrcServer fDirectChild;

    /**
     * pDirectChild is null when the named child is itself an intermediate virtual folder.
     */
    public FolderAncestorServer(String pChildName, ISrcServer pDirectChild) {
      fChildName = pChildName;
      fDirectChild = pDirectChild;
    }

    /* ISrcAspectAdapter */

    @Override
    public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
      if (ISrcContent.TYPE == pAspectDef)
        return this;
      if (IAccessRightsAspect.TYPE == pAspectDef)
        return this;
      return null;
    }

    /* SrcContentFolderBase */

    @Override
    public List listChildrenNames(List pDest, int pFilter) throws Exception {
      switch (pFilter) {
      // Tous les enfants
      case 0:
        return appendToList(pDest);
      // Fichiers uniquement
      case 1:
        // Lists the child only if the direct server's root is a file. An intermediate folder has
        // no direct server, so nothing is listed.
        if (fDirectChild != null && fDirectChild.findContentByUri("")
            .getContentStatus() == 1)
          return appendToList(pDest);
        return pDest != null ? pDest : Collections.emptyList();
      // Dossiers uniquement
      case 2:
        // Lists the child when there is no direct server (an intermediate folder) or when its root
        // is a folder.
        if (fDirectChild != null && fDirectChild.findContentByUri("")
            .getContentStatus() != 2)
          return pDest != null ? pDest : Collections.emptyList();
        return appendToList(pDest);
      default:
        throw new Exception("Status child unknown : " + pFilter);
      }
    }

    protected List appendToList(List pDest) throws Exception {
      if (pDest != null) {
        pDest.add(fChildName);
        return pDest;
      }
      // Returns an immutable singleton when no destination is given.
      return Collections.singletonList(fChildName);
    }

    /**
     * @see com.velvevo.src.ISrcContent#getLastModif()
     */
    @Override
    public long getLastModif() throws Exception {
      return -1;
    }

    /**
     * @see com.velvevo.src.ISrcContent#getLastModifWithChildren()
     */
    @Override
    public long getLastModifWithChildren() throws Exception {
      return -1;
    }

    /**
     * @see com.velvevo.src.feature.rights.IAccessRightsAspect#getRights()
     */
    @Override
    public int getRights() throws Exception {
      return 3;
    }
  }
}
