package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.IRestorableNodeAspect;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Historique et corbeille des items d'un workspace du dépôt fichiers, rangés dans ses données
 * privées comme ses autres métadonnées : à chaque enregistrement d'un item, son contenu d'avant est
 * gardé sous /history&lt;uri de l'item&gt;/&lt;date&gt; ; à chaque suppression, sous
 * /trash&lt;uri de l'item&gt;/&lt;date&gt;. Ce noeud est l'un de ces contenus gardés (ou un descendant d'un item
 * dossier gardé), vu dans le workspace sous l'uri /~history... ou /~history~trash... (voir
 * {@link WspSrcUtil#HISTORY_URI_PREFIX}, {@link WspSrcUtil#TRASH_URI_PREFIX}) ; il se restaure sur son
 * item live ou se supprime définitivement.
 */
public class WspSrcNodeHist extends SrcNodeWrapper implements IWspSrc, IRestoreNodeAspect, IRestorableNodeAspect, IFieldsProviderAspect {

  public static final String PRIV_HISTORY = "/history";

  public static final String PRIV_TRASH = "/trash";

  protected HWorkspaceFs fWsp;

  /** Uri de ce noeud dans le workspace. */
  protected String fUri;

  protected WspSrcNodeHist(HWorkspaceFs pWsp, String pUri, ISrcNode pPrivNode) {
    super(pPrivNode);
    fWsp = pWsp;
    fUri = pUri;
  }

  // -------------------------------------------
  // Le magasin
  // -------------------------------------------

  /**
   * Garde le contenu actuel de l'item dans son historique avant qu'il ne soit réécrit ; rien si
   * l'item n'a pas encore de contenu.
   * @return le contenu gardé, null si rien n'a été gardé.
   */
  public static ISrcNode keepHistory(HWorkspaceFs pWsp, ISrcNode pItemSubNode) throws Exception {
    return xKeep(pWsp, PRIV_HISTORY, pItemSubNode);
  }

  /**
   * Met le contenu actuel de l'item dans la corbeille avant sa suppression ; son état de cycle de vie
   * et ses responsabilités (WspLifeCycle, WspRespHolder) ne passent pas à un nouvel item de même uri.
   */
  public static ISrcNode keepTrashed(HWorkspaceFs pWsp, ISrcNode pItemSubNode) throws Exception {
    // The state files are removed before xKeep runs, so they go even when xKeep keeps nothing.
    // Only plain files (status 1) are removed.
    if (pWsp.fPrivateData != null) {
      for (String vState : new String[] { "/lifeCycle", "/resps" }) {
        ISrcNode vFile = pWsp.fPrivateData.findNodeByUri(vState + pItemSubNode.getSrcUri() + ".properties");
        if (vFile.getContentStatus() == 1) vFile.removeSrc();
      }
    }
    return xKeep(pWsp, PRIV_TRASH, pItemSubNode);
  }

  protected static ISrcNode xKeep(HWorkspaceFs pWsp, String pPrivRoot, ISrcNode pItemSubNode) throws Exception {
    // Nothing is kept without private data or for an item with no content (status 0 or less);
    // callers then get null.
    if (pWsp.fPrivateData == null || pItemSubNode.getContentStatus() <= 0) return null;
    // One lock per workspace makes probing for a free stamp and copying into it a single step;
    // otherwise two saves of the same item could pick the same name. deletePermanently takes the
    // same lock.
    synchronized (pWsp) {
      // Le nom du contenu gardé est sa date ; deux enregistrements dans la même milliseconde
      // prennent la suivante.
      long vStamp = System.currentTimeMillis();
      // The kept content goes to root + item uri + "/" + milliseconds, e.g. "/history/a/b.x/1000"
      // for item "/a/b.x".
      ISrcNode vTarget = pWsp.fPrivateData.findNodeByUri(pPrivRoot + pItemSubNode.getSrcUri() + "/" + vStamp);
      // If a stamp is taken, the next one is tried: 1000 taken gives 1001.
      while (vTarget.getContentStatus() > 0) {
        vStamp++;
        vTarget = pWsp.fPrivateData.findNodeByUri(pPrivRoot + pItemSubNode.getSrcUri() + "/" + vStamp);
      }
      SrcFeatureCopyMove.defaultCopy(pItemSubNode, vTarget);
      return vTarget;
    }
  }

  /**
   * Met dans la corbeille les items d'un espace avant sa suppression.
   */
  public static void keepTrashedItems(HWorkspaceFs pWsp, ISrcNode pSpaceSubNode) throws Exception {
    // Only a node with children (status 2) is walked. Item children are trashed; any other child
    // is descended.
    if (pSpaceSubNode.getContentStatus() != 2) return;
    for (ISrcNode vChild : pSpaceSubNode.listChildrenNodes(null)) {
      if (WspSrcUtil.getWspNodeType(vChild.getSrcUri()) == IWspSrc.WspNodeType.item) keepTrashed(pWsp, vChild);
      else keepTrashedItems(pWsp, vChild);
    }
  }

  /**
   * Les versions passées de l'item, de la plus récente à la plus ancienne.
   */
  public static List<ISrcNode> getHistoryNodes(HWorkspaceFs pWsp, String pItemUri) throws Exception {
    List<ISrcNode> vResult = new ArrayList<ISrcNode>();
    if (pWsp.fPrivateData != null) xAddEntries(pWsp, pWsp.fPrivateData.findNodeByUri(PRIV_HISTORY + pItemUri), vResult);
    return vResult;
  }

  /**
   * @param pName nom (date) ou uri d'une version passée de l'item.
   */
  public static ISrcNode getHistoryNode(HWorkspaceFs pWsp, String pItemUri, String pName) throws Exception {
    return xGetEntry(pWsp, PRIV_HISTORY, pItemUri, pName);
  }

  /**
   * Les contenus en corbeille des items de l'uri pLiveUri (le workspace si vide, un espace, un item),
   * du plus récent au plus ancien pour chaque item.
   */
  public static List<ISrcNode> getTrashedNodes(HWorkspaceFs pWsp, String pLiveUri) throws Exception {
    List<ISrcNode> vResult = new ArrayList<ISrcNode>();
    if (pWsp.fPrivateData == null) return vResult;
    ISrcNode vBase = pWsp.fPrivateData.findNodeByUri(PRIV_TRASH + pLiveUri);
    // An empty uri (the workspace) or a space walks the trash tree. Any other uri is taken as an
    // item and lists its own entries directly.
    if (pLiveUri.length() > 0 && WspSrcUtil.getWspNodeType(pLiveUri) != IWspSrc.WspNodeType.space) xAddEntries(pWsp, vBase, vResult);
    else xAddTrashedItems(pWsp, vBase, vResult);
    return vResult;
  }

  public static ISrcNode getTrashedNode(HWorkspaceFs pWsp, String pItemUri, String pName) throws Exception {
    return xGetEntry(pWsp, PRIV_TRASH, pItemUri, pName);
  }

  /**
   * Le noeud d'une uri /~history... ou /~history~trash... du workspace.
   */
  public static IWspSrc findNode(HWorkspaceFs pWsp, String pUri) throws Exception {
    if (pWsp.fPrivateData == null) return new WspSrcNodeNull(pUri, pWsp);
    // The trash prefix is tested first because "/~history~trash" also starts with "/~history". The
    // -1 keeps the prefix's trailing '/', which starts the private uri. xWspUri performs the
    // reverse conversion, so the two must stay inverse.
    String vPrivUri = WspSrcUtil.isTrashUri(pUri) ? PRIV_TRASH + pUri.substring(WspSrcUtil.TRASH_URI_PREFIX.length() - 1)
        : PRIV_HISTORY + pUri.substring(WspSrcUtil.HISTORY_URI_PREFIX.length() - 1);
    return new WspSrcNodeHist(pWsp, pUri, pWsp.fPrivateData.findNodeByUri(vPrivUri));
  }

  /** Descend les espaces jusqu'aux dossiers des items (un nom avec un point), dont il ajoute les entrées. */
  protected static void xAddTrashedItems(HWorkspaceFs pWsp, ISrcNode pPrivFolder, List<ISrcNode> pResult) throws Exception {
    if (pPrivFolder.getContentStatus() != 2) return;
    for (ISrcNode vChild : pPrivFolder.listChildrenNodes(null)) {
      // An item folder is recognised by a '.' in its name; space names have none.
      if (vChild.getSrcName().indexOf('.') >= 0) xAddEntries(pWsp, vChild, pResult);
      else xAddTrashedItems(pWsp, vChild, pResult);
    }
  }

  protected static void xAddEntries(HWorkspaceFs pWsp, ISrcNode pPrivItemFolder, List<ISrcNode> pResult) throws Exception {
    if (pPrivItemFolder.getContentStatus() != 2) return;
    List<ISrcNode> vEntries = pPrivItemFolder.listChildrenNodes(null);
    // Newest first. A name that is not a number counts as 0 and sorts last.
    vEntries.sort((pA, pB) -> Long.compare(xStamp(pB.getSrcName()), xStamp(pA.getSrcName())));
    for (ISrcNode vEntry : vEntries) pResult.add(new WspSrcNodeHist(pWsp, xWspUri(vEntry.getSrcUri()), vEntry));
  }

  protected static ISrcNode xGetEntry(HWorkspaceFs pWsp, String pPrivRoot, String pItemUri, String pName) throws Exception {
    if (pWsp.fPrivateData == null || pName == null) return null;
    // Only the last segment is used, so "1000" and "/~history/a/b.x/1000" find the same entry. An
    // absent entry gives null.
    String vName = pName.substring(pName.lastIndexOf('/') + 1);
    ISrcNode vEntry = pWsp.fPrivateData.findNodeByUri(pPrivRoot + pItemUri + "/" + vName);
    return vEntry.getContentStatus() > 0 ? new WspSrcNodeHist(pWsp, xWspUri(vEntry.getSrcUri()), vEntry) : null;
  }

  protected static long xStamp(String pName) {
    try {
      return Long.parseLong(pName);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** Uri dans le workspace d'une uri des données privées. */
  protected static String xWspUri(String pPrivUri) {
    // Trash is tested first, as in findNode. For example, "/trash/a/b.x/1000" becomes
    // TRASH_URI_PREFIX + "a/b.x/1000".
    if (pPrivUri.startsWith(PRIV_TRASH + "/")) return WspSrcUtil.TRASH_URI_PREFIX + pPrivUri.substring(PRIV_TRASH.length() + 1);
    return WspSrcUtil.HISTORY_URI_PREFIX + pPrivUri.substring(PRIV_HISTORY.length() + 1);
  }

  // -------------------------------------------
  // Le noeud
  // -------------------------------------------

  @Override
  protected Object getAspectForThis(ISrcAspectDef pAspect) throws Exception {
    // Restore is offered only on entries, never on their descendants.
    if (pAspect == IRestoreNodeAspect.TYPE || pAspect == IRestorableNodeAspect.TYPE) return isEntry() ? this : null;
    if (pAspect == IFieldsProviderAspect.TYPE) return this;
    // Kept content has no history or trash of its own.
    if (pAspect == IHistoryNodeAspect.TYPE || pAspect == ITrashedNodesAspect.TYPE) return null;
    if (pAspect == WSPSRC_ASPECT_TYPE) return this;
    if (pAspect == WORKSPACE_ASPECT_TYPE) return fWsp;
    return super.getAspectForThis(pAspect);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSrcNode) throws Exception {
    // Children stay history nodes, and their workspace uri is rebuilt from their private uri.
    return new WspSrcNodeHist(fWsp, xWspUri(pSubSrcNode.getSrcUri()), pSubSrcNode);
  }

  /** L'uri sans son préfixe /~history ou /~history~trash. */
  protected String xRest() {
    return fUri.substring(WspSrcUtil.isTrashUri(fUri) ? WspSrcUtil.TRASH_URI_PREFIX.length() - 1 : WspSrcUtil.HISTORY_URI_PREFIX.length() - 1);
  }

  /** Fin de l'uri de l'item dans pRest, -1 si pRest s'arrête à l'item ou avant. */
  protected static int xEndItem(String pRest) {
    int vPoint = pRest.indexOf('.');
    // For example, "/a/b.x/1000/r": the first '.' is at 4 and the next '/' at 6, so the result is
    // 6. "/a/b.x" gives -1.
    return vPoint < 0 ? -1 : pRest.indexOf('/', vPoint + 1);
  }

  /**
   * Uri de l'item (ou de la ressource) dont ce noeud est un contenu gardé : l'uri sans son préfixe ni
   * le segment de la date.
   */
  public String getLiveUri() {
    String vRest = xRest();
    int vEndItem = xEndItem(vRest);
    if (vEndItem < 0) return vRest;
    // "/a/b.x/1000/r" gives "/a/b.x/r" and "/a/b.x/1000" gives "/a/b.x", which drops the stamp
    // segment.
    int vEndStamp = vRest.indexOf('/', vEndItem + 1);
    return vRest.substring(0, vEndItem) + (vEndStamp < 0 ? "" : vRest.substring(vEndStamp));
  }

  /** Vrai pour un contenu gardé (uri de l'item suivie de la date), faux pour l'un de ses descendants. */
  public boolean isEntry() {
    String vRest = xRest();
    int vEndItem = xEndItem(vRest);
    // An entry has exactly one segment, the stamp, after the item.
    return vEndItem >= 0 && vRest.indexOf('/', vEndItem + 1) < 0;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public String getSrcName() {
    return fUri.substring(fUri.lastIndexOf('/') + 1);
  }

  @Override
  public WspNodeType getWspNodeType() {
    return isEntry() ? WspNodeType.item : WspNodeType.resource;
  }

  /**
   * Réécrit l'item live avec ce contenu gardé (par son enregistrement, qui garde à son tour le
   * contenu remplacé dans l'historique) ; un contenu de la corbeille en est retiré.
   */
  @Override
  public ISrcNode restoreNode(Map<String, Object> pProperties) throws Exception {
    String vLiveUri = getLiveUri();
    ISrcNode vLive = fWsp.findNodeByUri(vLiveUri);
    // A single file (status 1) is streamed into the live node; anything else is copied as a tree.
    if (getContentStatus() == 1) {
      try (InputStream vIn = getSubSrcNode().newInputStream(false)) {
        SrcFeatureStreams.writeFrom(vLive, vIn);
      }
    } else {
      SrcFeatureCopyMove.defaultCopy(this, vLive);
    }
    // A trashed entry is removed only after the write succeeded. History entries are kept.
    if (WspSrcUtil.isTrashUri(fUri)) deletePermanently();
    // The live node is looked up again so the caller gets its state after the write.
    return fWsp.findNodeByUri(vLiveUri);
  }

  @Override
  public void deletePermanently() throws Exception {
    synchronized (fWsp) {
      getSubSrcNode().removeSrc();
    }
  }

  @Override
  public void fillFields(IFieldsCollector pCollector) throws Exception {
    pCollector.startIterate();
    for (String vKey = pCollector.nextUnfilledDataKey(); vKey != null; vKey = pCollector.nextUnfilledDataKey()) {
      // Keys are compared by reference, which requires the collector to return the same String
      // instances that declareDataKey returned.
      if (vKey == SrcFeatureHistory.DATAKEY_LIVEURI) pCollector.setData(vKey, getLiveUri());
    }
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public String toString() {
    return "<wspSrcNodeHist uri='" + fUri + "'/>";
  }
}
