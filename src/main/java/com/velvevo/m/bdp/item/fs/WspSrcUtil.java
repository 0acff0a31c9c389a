/*
 * Static helpers for a file-system workspace that work on source URIs. They classify a URI by its
 * shape: empty is the workspace, no dot is a space, a dot with no later slash is an item, and a
 * dot followed by a slash is a resource. Reserved "/~" prefixes mark non-live areas. Lookups run
 * under the workspace monitor and go through its item cache, returning a null-node placeholder
 * instead of null. Field updates must be bracketed as startUpdateFields, then updateField calls,
 * then endUpdateFields or cancelUpdateFields, and each bracket step pairs a workspace call with
 * the content's fields aspect.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.stream.bytes.IByteStream;

import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class WspSrcUtil {

  public static boolean sEnableIISpace = false;

  public final static String IISPACE_NAME_PREFIX = "~i~";
  public final static String EXTERNAL_URI_PREFIX = "/~ext";
  public final static String AIR_URI_PREFIX = "/~air";
  /**
   * Both the history prefix "/~history/" and the trash prefix "/~history~trash/" start with this
   * string, so a test against it matches both areas.
   */
  public final static String HISTORY_TRASH_URI_PREFIX = "/~history";
  public final static String HISTORY_URI_PREFIX = "/~history/"; // l'historique des item effaces ou versionnes
  public final static String TRASH_URI_PREFIX = "/~history~trash/"; // la corbeille
  public final static String TRANSIENT_URI_PREFIX = "/~transient";
  /**
   * Matched anywhere in the URI with contains, not only as a prefix.
   */
  public final static String CONFLICT_URI_FRAGMENT = "~conflict.";

  /**
   * Retourne le plan de renommage courant, ie celui qui doit être appliqué à l'objet en cour de traitement. Il est donc valable dans le contexte d'un handler.
   */
  public static IHRenamingPlan getCurrentRenamingPlan() {
    return sCurrentRenamingPlan.get();
  }

  /**
   * Registre le plan de renommage courant dans le contexte d'un handler
   */
  public static void setCurrentRenamingPlan(IHRenamingPlan pCurrentRenamingPlan) {
    sCurrentRenamingPlan.set(pCurrentRenamingPlan);
  }

  /**
   * Being inheritable, a plan set on a thread is also seen by threads that thread creates
   * afterwards. The value stays on the thread until it is set again.
   */
  protected static InheritableThreadLocal<IHRenamingPlan> sCurrentRenamingPlan = new InheritableThreadLocal<>();

  /**
   * Retourne l'uri de l'item d'une re source. Ex /mondossier/monitem.ext/mares -> /mondossier/monitem.ext.
   */
  public static String extractItemUri(String pUriResource) {
    // Precondition is a resource URI: a slash must follow the first dot, otherwise substring(0,
    // -1) throws. For example, "/dir/item.ext/res" has its dot at 9 and the next slash at 13,
    // giving "/dir/item.ext".
    int vOffsetPoint = pUriResource.indexOf('.');
    int vOffsetSlash = pUriResource.indexOf('/', vOffsetPoint + 1);
    return pUriResource.substring(0, vOffsetSlash);
  }

  /**
   * Retourne la fin d'une re source. Ex /mondossier/monitem.ext/mares -> /mares. Retourne null si ce n'est pas une re source (ex : item ou space).
   */
  public static String extractItemUriRes(String pUriResource) {
    // The result keeps its leading slash, as in "/res". A URI with no dot, or with no slash after
    // the dot, returns null.
    int vOffsetPoint = pUriResource.indexOf('.');
    if (vOffsetPoint < 0)
      return null;
    int vOffsetSlash = pUriResource.indexOf('/', vOffsetPoint + 1);
    if (vOffsetSlash < 0)
      return null;
    return pUriResource.substring(vOffsetSlash);
  }

  /**
   * Retrouve le noeud d'une re source à partir de son uri relative à l'item.
   */
  public static ISrcNode findSrcNodeFromItemUriRes(ISrcNode pItemSrcNode, String pUriRes) throws Exception {
    // A null or empty value, ".", or "/" all denote the item itself, so the item node is returned
    // without any path lookup.
    if (isUriResRoot(pUriRes)) {
      return pItemSrcNode;
    } else {
      // lance la résolution standard par path pour les cas avec ou sans fragment
      String vPath;
      // The value is non-empty here because isUriResRoot already handled the empty case. One
      // leading slash is stripped so the path is resolved relative to the item node.
      if (pUriRes.charAt(0) == '/') {
        vPath = pUriRes.substring(1);
      } else {
        vPath = pUriRes;
      }
      return SrcFeaturePaths.findNodeByPath(pItemSrcNode, vPath, false);
    }
  }

  /**
   * Teste si l'uri resource est vide, càd pointe sur le root d'un item.
   */
  public static boolean isUriResRoot(String pUriRes) {
    if (pUriRes == null || pUriRes.length() == 0)
      return true;
    if (pUriRes.length() == 1) {
      char vC = pUriRes.charAt(0);
      if (vC == '.' || vC == '/')
        return true;
    }
    return false;
  }

  /**
   * Cherche un noeud du workspace à partir de son emplacement.
   */
  public static IWspSrc findWspNodeByUri(HWorkspaceFs pWsp, String pUri) throws Exception {
    try {
      // Uses the same monitor as findWspNodeById and findUriById, so cache creation and lookups on
      // one workspace do not interleave.
      synchronized (pWsp) {
        // Historique et corbeille : des contenus gardés dans les données privées du workspace.
        if (isHistoryOrTrashUri(pUri)) return WspSrcNodeHist.findNode(pWsp, pUri);
        switch (getWspNodeType(pUri)) {
          case wsp:
            return pWsp.findNodeByUri("");
          case space: {
            return new WspSrcNodeSpace(pWsp, pWsp.hGetFolderSource().findNodeByUri(pUri));
          }
          case item: {
            // When the cache has no entry, the caller gets a null-node carrying the URI rather
            // than null.
            XItemCache vItemCache = pWsp.xGetOrCreateItemCache(pUri, pWsp.fCheckUpdateItems);
            if (vItemCache != null) {
              return vItemCache.getSource();
            }
            return new WspSrcNodeNull(pUri, pWsp);
          }
          case resource: {
            // A resource is served through the cache of its enclosing item, whose datas wrap the
            // folder node found for the full resource URI.
            XItemCache vItemCache = pWsp.xGetOrCreateItemCache(extractItemUri(pUri), pWsp.fCheckUpdateItems);
            if (vItemCache == null) {
              return new WspSrcNodeNull(pUri, pWsp);
            }
            return vItemCache.getDatas().getWspSrcNodeRes(pWsp.hGetFolderSource().findNodeByUri(pUri));
          }
          // Any other node type leaves the lock and ends in the null-node below.
          default:
        }
      }
    } catch (RuntimeException e) {
      // Only runtime exceptions get the URI message attached before being rethrown. Checked
      // exceptions propagate unchanged.
      throw (RuntimeException) LogMgr.addMessage(e, "Impossible d'accéder à l'uri '%s'.", new Object[] { pUri });
    }
    return new WspSrcNodeNull(pUri, pWsp);
  }

  /**
   * Cherche un noeud du workspace à partir de son identifiant (si l'id est activé).
   */
  public static ISrcNode findWspNodeById(HWorkspaceFs pWsp, String pId) throws Exception {
    synchronized (pWsp) {
      // The in-memory cache is tried first. The refresh forces a check that the cached source is
      // still current before it is returned.
      XItemCache vItemCache = pWsp.xGetItemCacheByIdIfInMem(pId);
      if (vItemCache != null) {
        vItemCache.refresh(true); // On verifie que c'est pas une ancienne source avant de la renvoyer
        return vItemCache.getSource();
      } else {
        // Without id support, no folder lookup is attempted. The null-node then has no URI, since
        // only an id is known.
        if (!pWsp.isIdAware())
          return new WspSrcNodeNull(null, pWsp);
        ISrcNode vSubNode = SrcFeatureIds.findNodeById(pWsp.hGetFolderSource(), pId);
        if (vSubNode == null) {
          return new WspSrcNodeNull(null, pWsp);
        } else if (getWspNodeType(vSubNode.getSrcUri()) == IWspSrc.WspNodeType.item) {
          vItemCache = pWsp.xGetOrCreateItemCache(vSubNode);
          return vItemCache.getSource();
        } else {
          return pWsp.findNodeByUri(vSubNode.getSrcUri());
        }
      }
    }
  }

  /**
   * Resolves in the same order as findWspNodeById: an in-memory cache hit first, then the folder
   * id lookup. When the workspace is not id-aware, it returns null.
   */
  public static String findUriById(HWorkspaceFs pWsp, String pSrcId) throws Exception {
    synchronized (pWsp) {
      XItemCache vItemCache = pWsp.xGetItemCacheByIdIfInMem(pSrcId);
      if (vItemCache != null)
        return vItemCache.getUri();
      else {
        if (!pWsp.isIdAware())
          return null;
        return SrcFeatureIds.findUriById(pWsp.hGetFolderSource(), pSrcId);
      }
    }
  }

  /**
   * Supprime un noeud Src et ses descendants seulement s'ils ne sont pas référencés par des noeuds externes (et récursif).
   */
  public static void removeNodeAndOrphanDesc(ISrcNode pNode, IHWorkspace pWsp, Set<String> pReentranceGuard) throws Exception {
    // The net fetched with this request is walked for its pointer destinations, which the later
    // loop treats as children. Nothing is removed when that net is null.
    IHReqItNetBase vDesc = pWsp.hCreateReqItemNet(IHReqItNetBase.class);
    vDesc.hSetValues(1, null, null);
    HItemDefVersNet vChildren = pWsp.hGetItemDefVersNet(pNode, vDesc);
    if (vChildren != null) {
      // The node is removed before any child's parents are queried.
      pNode.removeSrc();
      IHReqItNetBase vAsc = pWsp.hCreateReqItemNet(IHReqItNetBase.class);
      // The net fetched with this second request is read per child, and an empty pointer list
      // means no parents remain.
      vAsc.hSetValues(-1, null, null);
      HItemDefVersNet.HPointer vPointer = vChildren.fFirstPointer;
      while (vPointer != null) {
        // Set.add returns false for a URI already seen, so each destination is visited at most
        // once across the whole recursion, which stops cycles. The caller must pass a mutable set.
        // A child whose parent net is null is kept.
        if (pReentranceGuard.add(vPointer.fUriDest)) {
          // bien pointé
          IWspSrc vChild = pWsp.findNodeByUri(vPointer.fUriDest);
          HItemDefVersNet vParents = pWsp.hGetItemDefVersNet(vChild, vAsc);
          if ((vParents != null) && (vParents.fFirstPointer == null)) {
            // plus de parents
            removeNodeAndOrphanDesc(vChild, pWsp, pReentranceGuard);
          }
        }
        vPointer = vPointer.fNextPointer;
      }
    }
  }

  /**
   * Examples: "" gives wsp, "/folder" gives space, "/folder/item.ext" gives item, and
   * "/folder/item.ext/res" gives resource. Only the first dot counts.
   */
  public static IWspSrc.WspNodeType getWspNodeType(String pUri) {
    if (pUri.isEmpty()) {
      return IWspSrc.WspNodeType.wsp;
    } else {
      int vOffsetPoint = pUri.indexOf('.');
      if (vOffsetPoint < 0) {
        return IWspSrc.WspNodeType.space;
      } else {
        int vOffsetSubRes = pUri.indexOf('/', vOffsetPoint + 1);
        if (vOffsetSubRes < 0) {
          return IWspSrc.WspNodeType.item;
        } else {
          return IWspSrc.WspNodeType.resource;
        }
      }
    }
  }

  /**
   * Teste si le dernier segment de l'uri est un espace d'item (préfixé par '~i~').
   */
  public static boolean isIISpaceUri(String pSrcUri) {
    // The last "~i~" must follow a '/', and offset 0 is rejected. After it there may be no slash
    // or dot. So "/dir/~i~item~ext" passes, while "/dir/~i~item~ext/res" fails.
    int vOffset = pSrcUri.lastIndexOf(IISPACE_NAME_PREFIX);
    if (vOffset <= 0)
      return false;
    if (pSrcUri.charAt(vOffset - 1) != '/')
      return false;
    // Ne contient pas de '/'
    if (pSrcUri.indexOf('/', vOffset + 1) >= 0)
      return false;
    // Dots are excluded because getIISpaceName turns every dot of the item name into '~'.
    if (pSrcUri.indexOf('.', vOffset + 1) >= 0)
      return false;
    return true;
  }

  /**
   * Trace for "/dir/item.ext/res": the dot is at 9, the name ends at 13, and it starts at 5. The
   * result is "/dir/" plus "~i~item~ext" plus "/res". A URI without a dot is returned unchanged,
   * and "item.ext" gives "~i~item~ext".
   */
  public static String getIISpaceUri(String pItemSrcUri) {
    int vOffsetPoint = pItemSrcUri.indexOf('.');
    if (vOffsetPoint == -1)
      return pItemSrcUri;
    int vOffsetEndName = pItemSrcUri.indexOf('/', vOffsetPoint + 1);
    if (vOffsetEndName < 0) {
      vOffsetEndName = pItemSrcUri.length();
    }
    int vOffsetStartName = pItemSrcUri.lastIndexOf('/', vOffsetPoint) + 1;
    // The pooled builder is handed back by getStringAndFreeStringBuilder, which also produces the
    // result.
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    if (vOffsetStartName > 0) {
      vBuf.append(pItemSrcUri, 0, vOffsetStartName);
    }
    vBuf.append(IISPACE_NAME_PREFIX);
    for (int i = vOffsetStartName; i < vOffsetEndName; i++) {
      char vC = pItemSrcUri.charAt(i);
      vBuf.append(vC == '.' ? '~' : vC);
    }
    if (vOffsetEndName < pItemSrcUri.length()) {
      vBuf.append(pItemSrcUri, vOffsetEndName, pItemSrcUri.length());
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
  }

  /**
   * {~i~ISpaceName}
   */
  public static String getIISpaceName(String pItemName) {
    // Every dot is replaced, so "a.b.c" gives "~i~a~b~c".
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    vBuf.append(IISPACE_NAME_PREFIX);
    int vLength = pItemName.length();
    for (int i = 0; i < vLength; i++) {
      char vC = pItemName.charAt(i);
      vBuf.append(vC == '.' ? '~' : vC);
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
  }

  /**
   * Les droits sur un noeud du workspace : ceux de la source qui le porte.
   */
  public static int getRights(IWspSrc pNode) throws Exception {
    // Rights come from the underlying source node of the workspace node.
    return SrcFeatureRights.getAllowedRights(pNode.getSubSrcNode());
  }

  public static boolean isExternalUri(String pSrcUri) {
    return pSrcUri.startsWith(EXTERNAL_URI_PREFIX);
  }

  public static boolean isAirUri(String pSrcUri) {
    return pSrcUri.startsWith(AIR_URI_PREFIX);
  }

  public static boolean isHistoryOrTrashUri(String pSrcUri) {
    return pSrcUri.startsWith(HISTORY_TRASH_URI_PREFIX);
  }

  public static boolean isTrashUri(String pSrcUri) {
    return pSrcUri.startsWith(TRASH_URI_PREFIX);
  }

  public static boolean isHistoryUri(String pSrcUri) {
    return pSrcUri.startsWith(HISTORY_URI_PREFIX);
  }

  public static boolean isTransientUri(String pSrcUri) {
    return pSrcUri.startsWith(TRANSIENT_URI_PREFIX);
  }

  public static boolean isConflictUri(String pSrcUri) {
    return pSrcUri.contains(CONFLICT_URI_FRAGMENT);
  }

  /**
   * Any "/~" URI is non-live, which covers external, air, history, trash and transient. A conflict
   * URI without that prefix still counts as live.
   */
  public static boolean isLiveUri(String pSrcUri) {
    return (!pSrcUri.startsWith("/~"));
  }

  /**
   * Appends child URIs relative to pFromItemUri, which must prefix each child URI, and returns how
   * many entries it added. Status 1 adds the bare relative URI. Status 2 adds it with a trailing
   * '/' and recurses with one less depth. Other statuses are skipped. Depth 0 adds nothing, and
   * depth 1 lists direct children only. For example, a status-2 child "/d/i.x/a" under "/d/i.x"
   * yields "/a/".
   */
  public static int listUriRes(List<String> pListToAppend, String pFromItemUri, ISrcNode pNode, int pDepth) throws Exception {
    int vNb = 0;
    if (pDepth > 0) {
      List<ISrcNode> vChildren = pNode.listChildrenNodes(null);
      if (vChildren != null) {
        for (ISrcNode vSrcChild : vChildren) {
          int vStatus = vSrcChild.getContentStatus();
          if (vStatus == 1) {
            pListToAppend.add(vSrcChild.getSrcUri().substring(pFromItemUri.length()));
            vNb++;
          } else if (vStatus == 2) {
            pListToAppend.add(vSrcChild.getSrcUri().substring(pFromItemUri.length()).concat("/"));
            vNb++;
            vNb += listUriRes(pListToAppend, pFromItemUri, vSrcChild, pDepth - 1);
          }
        }
      }
    }
    return vNb;
  }

  /**
   * Live URIs are shown whole, and any other URI is shown by its leaf name only.
   */
  public static String getUiUriFromSrcUri(ISrcNode pNode) throws Exception {
    String vUri = pNode.getSrcUri();
    if (isLiveUri(vUri)) {
      return vUri;
    } else {
      return SrcFeatureUris.extractLeafNameFromUri(vUri);
    }
  }

  /**
   * Unknown : le fichier peut être ou ne pas être pris en compte par le module de renommage, en fonction de son contenu.
   * 
   * @throws Exception
   */
  public static void tryResolvePathsOnUknownStream(IHItem pItem, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
    // Returns silently when the item type has no rename module or the stream is not renamable.
    // Rewriting failures are dropped from the log and the original stream is kept.
    IHModuleRename vRenameModule = pItem.hGetItemType().hGetModuleRename();
    if (vRenameModule == null)
      return;
    ISrcNode vSource = findSrcNodeFromItemUriRes(pItem.getSrcNode(), pUriRes);
    if (!vRenameModule.isStreamRenamable(vSource)) {
      return;
    }
    try {
      // La source est passée à la fois comme origine et comme cible du plan.
      IByteStream vStream = vRenameModule.applyRenamingPlanOnStream(new DynamicPathReplacement(pItem.hGetWorkspace()), vSource, pStreamHandler.hGetCachedInputStream(), vSource);
      // The stream is substituted only when the module returns one.
      if (vStream != null)
        pStreamHandler.substituteStream(vStream.getInputStream(true));
    } catch (Exception e) {
      LogMgr.removeException(e);
    }
  }

  /**
   * A plan that claims no reference yet rewrites every one passed to it. It first defers to the
   * renaming plan that was current on the constructing thread.
   */
  protected static class DynamicPathReplacement extends HRenamingPlan {

    protected boolean fIdAware;
    protected ISrcNode fSrcBase; // Le root du workspace

    protected IHRenamingPlan fSubPlan;

    public DynamicPathReplacement(IHWorkspace pWsp) throws Exception {
      fIdAware = pWsp.isIdAware();
      fSrcBase = pWsp.findNodeByUri("");
      // Captured at construction, so the object must be built on the thread where the handler's
      // plan was set.
      fSubPlan = getCurrentRenamingPlan();
    }

    @Override
    public boolean isInPlan(String pRefUri) {
      return false; // Le plan est dynamique et sadapte a tt (pour cet handler)
    }

    @Override
    public String getNewRefUri(String pOldRefUri) {
      try {
        if (pOldRefUri == null || pOldRefUri.isEmpty())
          return "";
        if (fSubPlan != null) {
          String vSubResult = fSubPlan.getNewRefUri(pOldRefUri);
          // Compared by reference: the sub plan signals "unchanged" by returning the same
          // instance, and any other instance is taken as its answer.
          if (vSubResult != pOldRefUri)
            return vSubResult;
        }
        // In id-aware mode, a path reference is resolved from the inherited fTargetSrc and
        // replaced by the node's id, with any fragment split off first and appended back. Values
        // already ids are kept.
        if (fIdAware) {
          if (!SrcFeatureIds.isSrcId(pOldRefUri)) {
            String vFrag = SrcFeaturePaths.extractFragment(pOldRefUri);
            String vOldRefUri = vFrag != null ? SrcFeaturePaths.extractPathWithoutFragment(pOldRefUri, vFrag) : pOldRefUri;

            ISrcNode vPointed = SrcFeaturePaths.findNodeByPath(fTargetSrc, vOldRefUri, true);
            String vId = SrcFeatureIds.getOrCreateSrcId(vPointed);
            if (vId != null) {
              return vFrag != null ? SrcFeaturePaths.appendFragment(vId, vFrag) : vId;
            }
          }
          return pOldRefUri;
        } else {
          // Without ids, absolute and id paths are kept. A relative path becomes a URI resolved
          // against the target's URI, or stays unchanged when it cannot be resolved.
          if (SrcFeaturePaths.isPathAbsolute(pOldRefUri) || SrcFeaturePaths.isPathId(pOldRefUri))
            return pOldRefUri; // l'id ne peut passer qu'avec un système identifiant
          String vUri = SrcFeaturePaths.resolvePath2Uri(pOldRefUri, fTargetSrc.getSrcUri(), true);
          if (vUri == null)
            return pOldRefUri;
          return vUri;
        }
      } catch (Exception e) {
        // A failure is logged as a warning and the reference kept, so one bad reference does not
        // abort rewriting the stream.
        LogMgr.publishException(e, "RefUri resolving failed on scaning unknown stream.", ILogMsg.LogType.Warning, new Object[0]);
        return pOldRefUri;
      }
    }

    @Override
    public void setCurrentContext(ISrcNode pFromSrc, ISrcNode pTargetSrc) {
      // Forwards the same origin and target to the sub plan so both resolve against the same
      // nodes.
      super.setCurrentContext(pFromSrc, pTargetSrc);
      if (fSubPlan != null)
        fSubPlan.setCurrentContext(pFromSrc, pTargetSrc);
    }
  }

  public static void startUpdateFields(HWorkspaceFs pWsp, ISrcContent pSubSrcContent) throws Exception {
    // The workspace bracket opens before the aspect's, and endUpdateFields closes them in reverse
    // order. The cast assumes the content exposes the fields aspect.
    pWsp.startUpdates();
    ((IFieldsUpdaterAspect) pSubSrcContent.getAspect(IFieldsUpdaterAspect.TYPE)).startUpdateFields();
  }

  /**
   * Does not touch the workspace, so it must be called between startUpdateFields and its matching
   * end or cancel.
   */
  public static void updateField(ISrcContent pSubSrcContent, String pDataKey, Object pValue) throws Exception {
    ((IFieldsUpdaterAspect) pSubSrcContent.getAspect(IFieldsUpdaterAspect.TYPE)).updateField(pDataKey, pValue);
  }

  public static boolean isUpdatesPending(ISrcContent pSubSrcContent) throws Exception {
    return ((IFieldsUpdaterAspect) pSubSrcContent.getAspect(IFieldsUpdaterAspect.TYPE)).isUpdatesPending();
  }

  public static void endUpdateFields(HWorkspaceFs pWsp, ISrcContent pSubSrcContent) throws Exception {
    ((IFieldsUpdaterAspect) pSubSrcContent.getAspect(IFieldsUpdaterAspect.TYPE)).endUpdateFields();
    // Runs only after the aspect's end succeeds. If that end throws, the workspace bracket stays
    // open.
    pWsp.endUpdates();
  }

  public static boolean cancelUpdateFields(HWorkspaceFs pWsp, ISrcContent pSubSrcContent) throws Exception {
    // The workspace cancel runs whatever the aspect returns, and the aspect's result is passed
    // back unchanged.
    boolean vRes = ((IFieldsUpdaterAspect) pSubSrcContent.getAspect(IFieldsUpdaterAspect.TYPE)).cancelUpdateFields();
    pWsp.cancelUpdates();
    return vRes;
  }
}
