/*
 * Wraps an item's stored source node so that the item shows up both as a content and as a folder
 * for its own resources. Most aspect lookups are answered by this object, while storage, history,
 * versions, tasks and life cycle are forwarded to the wrapped node. Two pieces of state are shared
 * by nearly every method: the item cache data and the inherited wrapped content. refresh,
 * deleteMutation and injectMutation can replace either of them, so neither is kept in a local
 * copy. Item cache reads take the workspace lock in try/finally. Writes follow one pattern: open a
 * transaction, start field updates, save or rename through the item type's module, then commit
 * with endUpdateFields as the callback, or cancel and roll back on failure. Copy and move share a
 * thread-wide renaming plan; it is created only when none is current and is cleared in a finally
 * block.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ClientId;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IItemCache;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.act.IModuleActExecutor;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSpace;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.StreamHandler;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActExecutable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.drf.IDrfAspect;
import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.IRestorableNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.ICtIdAspect;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByCtIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleData;
import com.velvevo.src.feature.lifecycle.ILifeCycleInProgressAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.IWriteFromInputAspect;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.feature.transform.ITransformAsNodeAspect;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.feature.versions.IVersionableNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;
import com.velvevo.src.helpers.base.SrcContentWrapper;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParents;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.bytes.BlobFile;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.InputStreamByteStream;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import eu.velvevo.fw.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.kdo.material.MaterialKt;
import eu.velvevo.src.transform.TfmParams;
import com.velvevo.s.co.transform.TransformContentException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.lifecycle.ILifeCycle;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtId;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle;
import eu.velvevo.wsp.wspsvc.responsibility.WspSvcResp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cet objet sert d'enveloppe de {@link ISrcNode} pour un contenu d'item. Il apparaît donc : 
 * - comme contenu d'un item. 
 * - comme dossier pour les contenus de l'item. 
 */
public class WspSrcNodeItem extends SrcContentWrapper implements
    ISrcNode,
    IWspSrc,
    IRefreshAspect,
    ICachedObjectAspect,
    IWriteFromInputAspect,
    ICopyMoveAspect,
    IAccessRightsAspect,
    IFieldsProviderAspect,
    IFindUriByIdAspect,
    IFindContentByIdAspect,
    IFindNodeByIdAspect,
    ITransformAspect,
    ITransformAsNodeAspect,
    IHistoryNodeAspect,
    IVersionableNodeAspect,
    IRolesCurrentUser,
    ISrcTask,
    ISrcTaskHandler,
    IActExecutable,
    ITrashedNodesAspect,
    ILifeCycleAspect,
    ILifeCycleInProgressAspect,
    IRespAspect,
    IFieldsUpdaterAspect,
    IFindNodeByCtIdAspect,
    ICtIdAspect {

  /**
   * Item cache data behind this node. Methods read it through the field on every call rather than
   * holding a local copy, because refresh may swap it for the data of a freshly created cache.
   */
  protected XItemCacheData fItemCacheData;

  /**
   * pSubSource becomes the wrapped content through the superclass. pItemCache supplies the item
   * cache, the workspace and the resource-node conversion used throughout the class.
   */
  public WspSrcNodeItem(ISrcContent pSubSource, XItemCacheData pItemCache) {
    super(pSubSource);
    fItemCacheData = pItemCache;
  }

  /**
   * Definitions are compared by identity and the first match wins. Many branches return this
   * because the class implements the interface itself. History, versions, task, trashed nodes and
   * both life-cycle aspects return this only when the wrapped node also has that aspect, so a
   * caller gets null rather than a wrapper whose forwarded calls have nothing to reach.
   */
  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {

    if (pDefinition == ITEMCACHE_ASPECT_TYPE)
      return fItemCacheData.getItemCache();
    if (pDefinition == IWriteFromInputAspect.TYPE)
      return this;
    if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT)
      return this;
    if (pDefinition == IAccessRightsAspect.TYPE)
      return this;
    // A new item definition is built from the cache under the workspace lock on each lookup;
    // nothing is memoised here, and the same holds for the item aspect below.
    if (pDefinition == ITEMDEF_ASPECT_TYPE)
      return createItemDef();
    if (pDefinition == ITEM_ASPECT_TYPE)
      return createItem();
    // Search is served by the workspace object itself, the same instance that the workspace aspect
    // returns.
    if (pDefinition == ISearchAspect.TYPE)
      return fItemCacheData.getItemCache().getWsp();
    if (pDefinition == IWspSrc.WORKSPACE_ASPECT_TYPE)
      return fItemCacheData.getItemCache().getWsp();
    if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT)
      return fItemCacheData.getItemCache().getWsp().getExtPoints();
    if (pDefinition == ITEMTYPE_ASPECT_TYPE)
      return getItemType();
    if (pDefinition == IWspSrc.WSPSRC_ASPECT_TYPE)
      return this;
    if (pDefinition == ICopyMoveAspect.TYPE)
      return this;
    if (pDefinition == IFieldsProviderAspect.TYPE)
      return this;
    if (pDefinition == IFindUriByIdAspect.TYPE)
      return this;
    if (pDefinition == IFindContentByIdAspect.TYPE)
      return this;
    if (pDefinition == IFindNodeByIdAspect.TYPE)
      return this;
    if (pDefinition == ITransformAspect.TYPE)
      return this;
    if (pDefinition == ITransformAsNodeAspect.TYPE)
      return this;
    // When the wrapped node lacks the aspect, this condition fails and the lookup continues down
    // the list, ending in the superclass.
    if (pDefinition == IHistoryNodeAspect.TYPE && (getSubSrcNode().getAspect(IHistoryNodeAspect.TYPE) != null))
      return this;
    if (pDefinition == IVersionableNodeAspect.TYPE && (getSubSrcNode().getAspect(IVersionableNodeAspect.TYPE) != null))
      return this;
    if (pDefinition == IAgtProvider.AGTPROVIDER_ASPECT_TYPE)
      return fItemCacheData.getItemCache().getWsp().getAgtProvider();
    if (pDefinition == ISrcTask.TYPE && (getSubSrcNode().getAspect(ISrcTask.TYPE) != null))
      return this;
    if (pDefinition == ISrcTaskHandler.TYPE)
      return this;
    // These three aspects are returned straight from the wrapped node, not wrapped, so anything
    // they produce refers to the raw stored node rather than to this item.
    if (pDefinition == IRestorableNodeAspect.TYPE)
      return getSubSrcNode().getAspect(IRestorableNodeAspect.TYPE);
    if (pDefinition == IDrvAspect.TYPE)
      return getSubSrcNode().getAspect(IDrvAspect.TYPE);
    if (pDefinition == IDrfAspect.TYPE)
      return getSubSrcNode().getAspect(IDrfAspect.TYPE);
    if (pDefinition == IActExecutable.TYPE)
      return this;
    if (pDefinition == ITrashedNodesAspect.TYPE && (getSubSrcNode().getAspect(ITrashedNodesAspect.TYPE) != null))
      return this;
    if (pDefinition == ILifeCycleAspect.TYPE && (getSubSrcNode().getAspect(ILifeCycleAspect.TYPE) != null))
      return this;
    if (pDefinition == ILifeCycleInProgressAspect.TYPE && (getSubSrcNode().getAspect(ILifeCycleInProgressAspect.TYPE) != null))
      return this;
    // Cached-object aspects are matched by aspect class instead of identity, and isCachedObject
    // then decides. For example, the DOM definition returns this, while a cached-object definition
    // not listed there falls through to the next checks.
    if (pDefinition.getAspectClass() == ICachedObjectAspect.class && this.isCachedObject(pDefinition))
      return this;
    // Field updating is advertised only when the wrapped content supports it, because updateField
    // and its siblings forward to that content through WspSrcUtil.
    if (pDefinition == IFieldsUpdaterAspect.TYPE)
      return fSubSrcContent.getAspect(pDefinition) != null ? this : null;
    if (pDefinition == ISrcNode.TYPE)
      return this;
    if (pDefinition == ISrcServer.TYPE)
      return this;
    if (pDefinition == ICtIdAspect.TYPE)
      return this;
    // Unmatched definitions go to the superclass, which may take them from the wrapped content,
    // subject to isAspectFromSubSourceAllowed.
    return super.getAspectForThis(pDefinition);
  }

  /**
   * Refuses any aspect able to write content from the wrapped content, so writes cannot bypass
   * this class's save path (writeFrom with its transaction and field updates). Read-only aspects
   * follow the superclass rule.
   */
  @Override
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
    if (pDefinition.canWriteContent())
      return false;
    return super.isAspectFromSubSourceAllowed(pDefinition);
  }

  /**
   * Returns null for every interface.
   */
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  /**
   * Builds the item definition from the cache while holding the workspace lock; the lock is
   * released in finally even when the build throws.
   */
  protected ItemDef createItemDef() {
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    vWsp.acquireLock();
    try {
      return fItemCacheData.getItemCache().hCreateItemDefFromCache();
    } finally {
      vWsp.releaseLock();
    }
  }

  /**
   * Same locking pattern as createItemDef, but produces the item object.
   */
  protected IItem createItem() {
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    vWsp.acquireLock();
    try {
      return fItemCacheData.getItemCache().hCreateItemFromCache();
    } finally {
      vWsp.releaseLock();
    }
  }

  @Override
  public String toString() {
    return "<wspSrcNodeItem uri='" + getSrcUri() + "'/>";
  }

  /**
   * This class always reports the item node type.
   */
  @Override
  public IWspSrc.WspNodeType getWspNodeType() {
    return IWspSrc.WspNodeType.item;
  }

  /**
   * The wrapped content cast to a node. After injectMutation it may be a WspSrcNodeMutation rather
   * than the stored node.
   */
  @Override
  public ISrcNode getSubSrcNode() {
    return (ISrcNode) fSubSrcContent;
  }

  /**
   * Strips a single mutation layer when present, giving the stored node instead of the rewritten
   * view that getSubSrcNode returns.
   */
  @Override
  public ISrcNode getOriginalSubSrcNode() {
    if (fSubSrcContent instanceof WspSrcNodeMutation)
      return ((WspSrcNodeMutation) fSubSrcContent).getSubSrcNode();
    return (ISrcNode) fSubSrcContent;
  }

  @Override
  public IHWorkspace.IWorkspaceInternal getWorkspace() {
    return fItemCacheData.fItemCache.getWsp();
  }

  /**
   * Returns the current cache data; after a refresh it may be a different object from the one
   * given to the constructor.
   */
  public XItemCacheData xGetItemCacheData() {
    return fItemCacheData;
  }

  /**
   * The child is looked up on the wrapped node and then converted by the cache data into its
   * workspace resource node.
   */
  @Override
  public ISrcNode findNodeChild(String pChildName) {
    return fItemCacheData.getWspSrcNodeRes(getSubSrcNode().findNodeChild(pChildName));
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return findNodeByUri(pUri);
  }

  /**
   * There are three cases. For a uri equal to this node's uri, this is returned. A same-length
   * match can only be identical, so the length test is enough to detect it. A uri below this item
   * is resolved on the wrapped node and converted to a resource node. Any other uri is resolved
   * across the whole workspace.
   */
  @Override
  public ISrcNode findNodeByUri(String pUri) {
    if (SrcFeatureUris.isAncestorOrSameUri(getSrcUri(), pUri)) {
      if (getSrcUri().length() == pUri.length()) {
        return this;
      }
      return fItemCacheData.getWspSrcNodeRes(getSubSrcNode().findNodeByUri(pUri));
    }
    return WspSrcUtil.findWspNodeByUri(fItemCacheData.getItemCache().getWsp(), pUri);
  }

  /**
   * Id lookups use the whole workspace, not this item, so an id belonging to any node of the
   * workspace can be resolved from here.
   */
  @Override
  public String findUriById(String pSrcId) {
    return WspSrcUtil.findUriById(fItemCacheData.getItemCache().getWsp(), pSrcId);
  }

  public ISrcContent findContentById(String pSrcId) {
    return WspSrcUtil.findWspNodeById(fItemCacheData.getItemCache().getWsp(), pSrcId);
  }

  public ISrcNode findNodeById(String pSrcId) {
    return WspSrcUtil.findWspNodeById(fItemCacheData.getItemCache().getWsp(), pSrcId);
  }

  /**
   * The name comes from the wrapped node's content name.
   */
  public String getSrcName() {
    return getSubSrcNode().getContentName();
  }

  @Override
  public String getSrcUri() {
    return getSubSrcNode().getSrcUri();
  }

  /**
   * Both modification times come from the item cache's in-memory stamp, not from the wrapped node,
   * so the tree time always equals the item time.
   */
  @Override
  public long getLastModif() {
    return fItemCacheData.fItemCache.fMemLastModif;
  }

  @Override
  public long getTreeLastModif() {
    return fItemCacheData.fItemCache.fMemLastModif;
  }

  /**
   * Appends the wrapped node's child names to pListToAppend, allocating that list when it is null.
   * A special case applies when the wrapped node has no child list, the type forces a folder and
   * the wrapped node is a file (status 1). The item then lists its own content name as its single
   * child, exposing the file content as a resource inside the folder. The getClass test limits
   * this to exact instances of this class. Otherwise null is returned when there are no children.
   */
  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    List<String> vChList = getSubSrcNode().listChildrenNames(null, pStatusChilds);
    if (vChList == null) {
      if (this.getClass() == WspSrcNodeItem.class && isForcedAsFolder() && getSubSrcNode().getContentStatus() == 1) {
        if (pListToAppend == null) {
          pListToAppend = new ArrayList<>(1);
        }
        pListToAppend.add(this.getContentName());
        return pListToAppend;
      }
      return null;
    }
    if (pListToAppend == null) {
      pListToAppend = new ArrayList<>(vChList.size());
    }
    // Copies the names in order. The wrapped node was passed null, so it allocated its own list
    // and the caller's list is never handed down.
    for (int i = 0; i < vChList.size(); i++) {
      pListToAppend.add(vChList.get(i));
    }
    return pListToAppend;
  }

  /**
   * Follows the same rules as listChildrenNames, but each node is converted to its workspace
   * resource node. In the forced-folder case, the single child is the wrapped node's child that
   * carries this content's name.
   */
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<ISrcNode> vChList = getSubSrcNode().listChildrenNodes(null);
    if (vChList == null) {
      if (this.getClass() == WspSrcNodeItem.class && isForcedAsFolder() && getSubSrcNode().getContentStatus() == 1) {
        if (pListToAppend == null) {
          pListToAppend = new ArrayList<>(1);
        }
        pListToAppend.add(fItemCacheData.getWspSrcNodeRes(getSubSrcNode().findNodeChild(getContentName())));
        return pListToAppend;
      }
      return null;
    }
    if (pListToAppend == null) {
      pListToAppend = new ArrayList<>(vChList.size());
    }
    for (int i = 0; i < vChList.size(); i++) {
      pListToAppend.add(fItemCacheData.getWspSrcNodeRes(vChList.get(i)));
    }
    return pListToAppend;
  }

  /**
   * A forced-folder type (content status 2) never opens the wrapped stream. When there is no
   * stream and this node reports status 2, the type's "folderRenderer" module, if it is a facet,
   * renders a stream for this node. In every other case the result may be null.
   */
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    IItemType vItemType = getItemType();
    InputStream vIn = (vItemType != null && vItemType.getItemContentStatus() == 2) ? null : getSubSrcNode().newInputStream(pEnsureBuffered);
    if (vIn == null && this.getContentStatus() == 2) {
      // Défaut basique pour le rendu des dossiers : module "folderRenderer".
      IHModule vModule = (vItemType != null) ? vItemType.getModule("folderRenderer") : null;
      if (vModule instanceof IFacet)
        vIn = ((IFacet) vModule).getFacet(this, null, null).newInputStream(true);
    }
    return vIn;
  }

  /**
   * A stored file (1) is reported as a folder (2) when the type forces a folder. For example, a
   * forced type over a stored file turns 1 into 2. Any other status, including zero and negative
   * ones, passes through unchanged.
   */
  @Override
  public int getContentStatus() {
    int vSt = getSubSrcNode().getContentStatus();
    if (vSt == 1 && isForcedAsFolder())
      return 2;
    return vSt;
  }

  /**
   * Forced folders report no content type and, below, a size of 0, in line with the status of 2
   * they report.
   */
  @Override
  public String getContentType() {
    if (isForcedAsFolder())
      return null;
    return super.getContentType();
  }

  @Override
  public long getContentSize() {
    if (isForcedAsFolder())
      return 0l;
    return super.getContentSize();
  }

  /**
   * Rights are computed on the wrapped node, so the item grants what its stored node allows.
   */
  public int getRights() {
    return SrcFeatureRights.getAllowedRights(getSubSrcNode());
  }

  /**
   * When the workspace's hot update check is off, this does nothing. Otherwise, under the lock, a
   * cache whose internal status is -22 is replaced. The cache is fetched or created again for the
   * same uri, and its data and wrapped content are adopted. Any other status just refreshes the
   * existing cache. Every normal return yields true.
   */
  public boolean refresh() {
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    // On synchronise uniquement si le contrôle à chaud est actif
    if (!vWsp.fCheckUpdateItems)
      return true;

    vWsp.acquireLock();
    try {
      XItemCache vItemCache = fItemCacheData.getItemCache();
      if (vItemCache.getInternalStatus() == -22) {
        fItemCacheData = vItemCache.getWsp().xGetOrCreateItemCache(vItemCache.getUri(), true).getDatas();
        // Takes the wrapped content from the new cache's item node so that a mutation held there
        // carries over to this wrapper.
        fSubSrcContent = fItemCacheData.getWspSrcNodeItem().fSubSrcContent; // Mutation à conserver.
      } else {
        vItemCache.refresh();
      }
    } finally {
      vWsp.releaseLock();
    }
    return true;
  }

  /**
   * Lists exactly the four definitions that getCachedObject can build. The two methods must stay
   * in step, because getCachedObject throws for any other definition.
   */
  protected boolean isCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef) {
    if (pCacheDef == SrcFeatureCachedObjects.DOM_ASPECT_TYPE)
      return true;
    if (pCacheDef == IAgtBag.AGTBAG_ASPECT_TYPE)
      return true;
    if (pCacheDef == IBehaviorSheet.BS_ASPECT_TYPE)
      return true;
    if (pCacheDef == MaterialKt.MATERIALROOT_ASPECT_TYPE)
      return true;
    return false;
  }

  /**
   * Works under the workspace lock. It optionally refreshes first, so both the object and its
   * timestamp reflect the current cache data. Each object is built by the cache data for this
   * node, and getLastModif serves as its stamp. The behaviour sheet is built from this node, and
   * the agent bag from this node and its resource uri.
   */
  public <T> SrcFeatureCachedObjects.CachedObject<T> getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) {
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    vWsp.acquireLock();
    try {
      if (pCheckUpdates) {
        this.refresh();
      }
      if (pCacheDef == SrcFeatureCachedObjects.DOM_ASPECT_TYPE)
        return new SrcFeatureCachedObjects.CachedObject(fItemCacheData.getDom(this), getLastModif());
      else if (pCacheDef == IAgtBag.AGTBAG_ASPECT_TYPE)
        return new SrcFeatureCachedObjects.CachedObject(fItemCacheData.getAgtBag(this, xGetUriRes()), getLastModif());
      else if (pCacheDef == IBehaviorSheet.BS_ASPECT_TYPE)
        return new SrcFeatureCachedObjects.CachedObject(fItemCacheData.getBs(this), getLastModif());
      else if (pCacheDef == MaterialKt.MATERIALROOT_ASPECT_TYPE)
        return new SrcFeatureCachedObjects.CachedObject(fItemCacheData.getMaterial(this), getLastModif());
      // Reached only for a definition outside the four that isCachedObject accepts.
      throw new ScException("CacheDef unknown.");
    } finally {
      vWsp.releaseLock();
    }
  }

  /**
   * The stored node is removed first. Then, under the lock and with the workspace flagged as in
   * update, the cache is either dropped (on success) or refreshed to resynchronise (on failure).
   * The flag is reset in the inner finally, before the lock is released. The returned value is the
   * result of the wrapped removal.
   */
  @Override
  public boolean removeSrc() {
    boolean vResult = getSubSrcNode().removeSrc();
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    vWsp.acquireLock();
    try {
      try {
        vWsp.fInUpdate = true;
        if (vResult) {
          fItemCacheData.getItemCache().hRemove(true, ClientId.getThreadClient());
        } else {
          fItemCacheData.getItemCache().refresh();
        }
      } finally {
        vWsp.fInUpdate = false;
      }
    } finally {
      vWsp.releaseLock();
    }
    // After a successful removal with IISpace enabled, the matching IISpace node is removed too,
    // but only when it exists as a folder.
    if (vResult && WspSrcUtil.sEnableIISpace) {
      ISrcNode vIISpaceTarget = findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri()));
      if (vIISpaceTarget.getContentStatus() == 2)
        vIISpaceTarget.removeSrc();
    }
    return vResult;
  }

  /**
   * Bytes written to this stream end up in writeFrom, so they pass through the module save and its
   * transaction instead of going straight to the stored node.
   */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return new SrcFeatureStreams.RedirectOutpuStreamToWriteFrom(this);
  }

  /**
   * Wraps the raw input with the workspace definition's XML canonizer mode before saving.
   */
  public void writeFrom(InputStream pIn) throws Exception {
    this.writeFromStream(new StreamHandler(pIn, getWorkspace().getWspDefinition().getXmlCanonizerMode()));
  }

  /**
   * Runs inside a workspace transaction. The item definition is snapshotted under the lock, and
   * the item type is identified, which may mutate the stream. Field updates are started, the item
   * is saved through the type's save module, and the transaction is committed. A failure during
   * save cancels the field updates and rethrows; the outer catch then rolls back. The stream is
   * closed and its cache purged in every case.
   */
  public void writeFromStream(StreamHandler pIn) throws Exception {
    HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
    IHTransaction vTrans = vWsp.hTransactionOpen();
    try {

      // Détermination du comportement
      boolean vIsItem = (xGetUriRes() == null);
      vWsp.acquireLock();
      IItemDef vItemDef;
      try {
        vItemDef = fItemCacheData.getItemCache().hCreateItemDefFromCache();
      } finally {
        vWsp.releaseLock();
      }
      // Type identification runs outside the lock and may mutate the stream; the trace below
      // reports such mutations.
      IItemType vItemType = HTreatIdentif.findItemTypeAndMutate(vWsp, getSrcUri(), pIn, true);

      // Without an identified type there is no save module, so the write fails before any field
      // update starts.
      if (vItemType == null)
        throw new NoItemTypeFoundException(getSrcUri());

      // Les champs sont mis à jour sur le noeud de l'item
      IFieldsUpdaterAspect vFieldsUpdater = vIsItem
          ? (IFieldsUpdaterAspect) getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE)
          : (IFieldsUpdaterAspect) fItemCacheData.getWspSrcNodeItem().getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
      if (vFieldsUpdater != null) {
        vFieldsUpdater.startUpdateFields();
      }

      try {
        // On note qu'il faut mettre à jour la date, mais pas ce qu'il y a dedans.
        if (vFieldsUpdater != null && (!vIsItem || vItemType.getItemContentStatus() == 2)) {
          vFieldsUpdater.updateField(SrcFeatureFields.DATAKEY_LASTMODIF, null);
        }
        vItemType.getModuleSave().saveItem(vItemDef, xGetUriRes(), pIn, ClientId.getThreadClient(), vTrans);
      } catch (Exception | Error e) {
        if (vFieldsUpdater != null)
          vFieldsUpdater.cancelUpdateFields();
        throw e;
      }
      // endUpdateFields is handed to the commit as a callback, so the field flush is part of the
      // commit. If the commit throws, the outer catch rolls back.
      vWsp.hTransactionCommit(vTrans, vFieldsUpdater != null ? vFieldsUpdater::endUpdateFields : null);
      // Traces
      if (pIn.isMutated() && WspSrcNodeMutation.sTrace.isEnabled()) {
        StringBuilder vSb = PoolBuffers.popStringBuilder();
        vSb.append("Mutations on save applied, srcUri: ").append(getSrcUri()).append("\n");
        pIn.getMutator().toLogInfo(vSb);
        WspSrcNodeMutation.sTrace.publishDebug(PoolBuffers.getStringAndFreeStringBuilder(vSb));
      }
    } catch (Exception | Error e) {
      vWsp.hTransactionRollback(vTrans);
      throw e;
    } finally {
      pIn.closeAndPurgeCache();
    }
  }

  /**
   * Creates the file on the wrapped node. For a resource it also touches the owning item's
   * last-modified field, then reloads the cache for the current client. A failed creation returns
   * false without reloading.
   */
  @Override
  public boolean createAsFile(Object... pOptions) {
    if (getSubSrcNode().createAsFile()) {
      if (xGetUriRes() != null) { // On met à jour l'utilisateur courant
        this.forceUpdateUserOnItem();
      }
      fItemCacheData.getItemCache().reloadAfterUpdate(ClientId.getThreadClient());
      return true;
    }
    return false;
  }

  /**
   * Flags last-modified on the owning item's wrapped node and then ends the field update. On
   * failure the update is cancelled and the exception is rethrown unchecked through
   * TunneledException. Without a fields updater nothing happens.
   */
  protected void forceUpdateUserOnItem() {
    IFieldsUpdaterAspect vFieldsUpdater = (IFieldsUpdaterAspect) fItemCacheData.getWspSrcNodeItem().getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
    if (vFieldsUpdater != null) {
      vFieldsUpdater.startUpdateFields();
      try {
        vFieldsUpdater.updateField(SrcFeatureFields.DATAKEY_LASTMODIF, null);
        vFieldsUpdater.endUpdateFields();
      } catch (Exception e) {
        vFieldsUpdater.cancelUpdateFields();
        throw TunneledException.wrap(e);
      }
    }
  }

  /**
   * An item type must be identifiable for the uri (without content); otherwise
   * NoItemTypeFoundException is thrown before anything is created. The steps after creation are
   * the same as in createAsFile.
   */
  @Override
  public boolean createAsFolder(Object... pOptions) {
    HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
    IItemType vItemType = HTreatIdentif.findItemTypeAndMutate(vWsp, getSrcUri(), null, false);
    if (vItemType != null) {
      if (getSubSrcNode().createAsFolder(pOptions)) {
        if (xGetUriRes() != null) { // On met à jour l'utilisateur courant
          forceUpdateUserOnItem();
        }
        fItemCacheData.getItemCache().reloadAfterUpdate(ClientId.getThreadClient());
        return true;
      }
      return false;
    }
    throw new NoItemTypeFoundException(getSrcUri());
  }

  /**
   * Resolves the IISpace nodes of source and target when IISpace is enabled. It then either reuses
   * the thread's current renaming plan or installs a temporary one. A same-workspace item whose
   * type has a rename module is copied by that module inside a transaction; anything else uses the
   * default copy. The IISpace folder is copied afterwards.
   */
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ISrcNode vIISpaceFrom = WspSrcUtil.sEnableIISpace ? pFrom.findNodeByUri(WspSrcUtil.getIISpaceUri(pFrom.getSrcUri())) : null;
    ISrcNode vIISpaceTarget = WspSrcUtil.sEnableIISpace ? this.findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri())) : null;
    IHRenamingPlan vPreviousRenamingPlan = WspSrcUtil.getCurrentRenamingPlan();
    IHRenamingPlan vRenamingPlan = vPreviousRenamingPlan;
    // Workspaces are compared by object identity. A different workspace always forces the default
    // copy further down.
    boolean vSameWsp = pFrom.getAspect(WORKSPACE_ASPECT_TYPE) == getWorkspace();
    // Aucun plan courant : aucun appelant ne l'a initialisé
    if (vPreviousRenamingPlan == null) {
      // Dans ce cas créer un plan temporaire, en renseignant la source, qui nous est connue à ce stade
      if (((vSameWsp) && SrcFeatureUris.isAncestorOrSameUri(pFrom.getSrcUri(), getSrcUri()))) {
        throw new ScException("Can't move path '" + pFrom.getSrcUri() + "' in one of its descendants: " + getSrcUri());
      }
      // The temporary plan records the source uri, a resolver for source ids, the target uri and
      // the target id (created if missing). It chains an IISpace plan when enabled, asks for ids
      // to be changed and binds the plan to this workspace.
      vRenamingPlan = (new HRenamingPlanItem(pFrom.getSrcUri(), (IFindUriByIdAspect) pFrom.getAspect(IFindUriByIdAspect.TYPE), getSrcUri(), SrcFeatureIds.getOrCreateSrcId(getSubSrcNode()), WspSrcUtil.sEnableIISpace ? new HRenamingPlanSpace(vIISpaceFrom, vIISpaceTarget) : null)).setShouldChangeIds(true)
          .setWspContext(getWorkspace());
      WspSrcUtil.setCurrentRenamingPlan(vRenamingPlan);
    }
    try {
      // The source item definition is read only within the same workspace; a null definition means
      // a plain folder or file copy.
      IItemDef vItemDefFrom = vSameWsp ? (IItemDef) pFrom.getAspect(ITEMDEF_ASPECT_TYPE) : null;
      if (vItemDefFrom == null) {
        // Copie dossier ou fichier
        SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
      } else {
        IItemType vItemTypeFrom = vItemDefFrom.getItemType();
        IHModuleRename vRenameModuleFrom = vItemTypeFrom != null ? vItemTypeFrom.getModuleRename() : null;
        if (vRenameModuleFrom != null) {
          // Si la cible existe
          int vTargetStatus = getContentStatus();
          if (vTargetStatus > 0) { // exists
            switch (pIfTargetExist.onTargetExist(pFrom, this, vTargetStatus)) {
            case skip:
              return;
            case changeTarget:
              SrcFeatureCopyMove.copy(pFrom, pIfTargetExist.getNewTarget(pFrom, this, vTargetStatus), pIfTargetExist, pOptions);
              return;
            default: {
            }
            }
          }
          // Cible en conflit
          if (vTargetStatus == -2) {
            throw new ScException("conflictUri");
          }
          IUser vUser = ThreadUser.getUser();
          IItemDef vItemDefTo = (IItemDef) this.getAspect(ITEMDEF_ASPECT_TYPE);
          HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
          IHTransaction vTrans = vWsp.hTransactionOpen();
          try {
            IFieldsUpdaterAspect vFieldsUpdater = (IFieldsUpdaterAspect) getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
            if (vFieldsUpdater != null) {
              vFieldsUpdater.startUpdateFields();
            }
            try {
              // The rename module rewrites the source item into this target's definition according
              // to the plan. The target wrapped node's field updates are flushed as part of the
              // commit.
              vRenameModuleFrom.applyRenamingPlanOnItem(vRenamingPlan, vItemDefFrom, vItemDefTo, vUser, ClientId.getThreadClient(), vTrans);
              vWsp.hTransactionCommit(vTrans, vFieldsUpdater != null ? vFieldsUpdater::endUpdateFields : null);
            } catch (Exception | Error e) {
              if (vFieldsUpdater != null)
                vFieldsUpdater.cancelUpdateFields();
              throw e;
            }
          } catch (Exception | Error e) {
            vWsp.hTransactionRollback(vTrans);
            throw e;
          }
        } else {
          SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
        }
      }
      // The IISpace copy runs only when the source has an IISpace folder. The target node is then
      // used as a WspSrcNodeSpace.
      if (WspSrcUtil.sEnableIISpace && vIISpaceFrom.getContentStatus() == 2) {
        ((WspSrcNodeSpace) vIISpaceTarget).copySpaceFrom(vIISpaceFrom, pIfTargetExist, pOptions);
      }
    } finally {
      // Si le plan est temporaire, le détruire
      if (vPreviousRenamingPlan == null)
        WspSrcUtil.setCurrentRenamingPlan(null);
    }
  }

  /**
   * Renommage de l'url à gérer si déplacement d'un item, par le IRenamingPlan
   */
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // There are three paths. The fast path hands the move to the wrapped node's own copy-move. A
    // move from another workspace uses the default move. Within the same workspace the item is
    // copied, pointers to the old uri are rewritten, and the source is removed.
    IHWorkspace vWspFrom = (IHWorkspace) pFrom.getAspect(WORKSPACE_ASPECT_TYPE);
    boolean vIsSameWsp = (vWspFrom != null && vWspFrom == this.getWorkspace());
    String vIdFrom = SrcFeatureIds.getSrcId(pFrom);
    // Without a source id the wrapped copy-move aspect is not even looked up, so the fast path is
    // skipped.
    ICopyMoveAspect vSubCopyMove = (vIdFrom != null) ? (ICopyMoveAspect) getSubSrcNode().getAspect(ICopyMoveAspect.TYPE) : null;
    // Optimisation du déplacement, si les deux items sont dans le même espace de travail, et le nodeId disponible
    if ((vSubCopyMove != null) && (vIsSameWsp) && WspSrcUtil.getWspNodeType(pFrom.getSrcUri()) == IWspSrc.WspNodeType.item) {
      vSubCopyMove.moveFrom(pFrom, pIfTargetExist, pOptions);
    } else {
      // Copie de l'arborescence + suppression de la source
      if (!vIsSameWsp) {
        SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
      } else {
        // Moving a node into itself or a descendant is refused, for example "/a" into "/a/b/c".
        if (SrcFeatureUris.isAncestorOrSameUri(pFrom.getSrcUri(), getSrcUri())) {
          throw new ScException("Can't move path '" + pFrom.getSrcUri() + "' in one of its descendants: " + getSrcUri());
        }
        IHRenamingPlan vPreviousRenamingPlan = WspSrcUtil.getCurrentRenamingPlan();
        try {
          if (vPreviousRenamingPlan == null) {
            // The temporary plan is flagged as a move, and its chained IISpace plan is flagged as
            // a move as well.
            HRenamingPlanItem vPlan = new HRenamingPlanItem(pFrom.getSrcUri(), (IFindUriByIdAspect) pFrom.getAspect(IFindUriByIdAspect.TYPE), getSrcUri(), SrcFeatureIds.getOrCreateSrcId(getSubSrcNode()));
            vPlan.setIsMove(true);
            if (WspSrcUtil.sEnableIISpace) {
              ISrcNode vIISpaceFrom = pFrom.findNodeByUri(WspSrcUtil.getIISpaceUri(pFrom.getSrcUri()));
              ISrcNode vIISpaceTarget = this.findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri()));
              vPlan.setChainedRenamingPlan((new HRenamingPlanSpace(vIISpaceFrom, vIISpaceTarget)).setIsMove(true));
            }
            WspSrcUtil.setCurrentRenamingPlan(vPlan);
          }
          // The order matters. If the copy throws, pointers are not touched and the source stays
          // in place. Pointers are rewritten while the source still exists, and removal comes
          // last.
          copyFrom(pFrom, pIfTargetExist, pOptions);
          xRenamePointers(pFrom.getSrcUri());
          pFrom.removeSrc();
        } finally {
          if (vPreviousRenamingPlan == null)
            WspSrcUtil.setCurrentRenamingPlan(null);
        }
      }
    }
  }

  /**
   * Redirects every pointer to pFrom's uri so that it targets this node. When pRemoveFrom is set,
   * pFrom and its orphaned descendants are also removed. The method returns true on every normal
   * return.
   */
  public boolean substituteFrom(ISrcNode pFrom, boolean pRemoveFrom) {
    xRenamePointers(pFrom.getSrcUri());
    if (pRemoveFrom) {
      WspSrcUtil.removeNodeAndOrphanDesc(pFrom, this.getWorkspace(), new HashSet<ISrcNode>());
    }
    return true;
  }

  /**
   * Searches from the workspace root for nodes that link under pUriFrom. For each new match, the
   * match's rename module is reapplied in its own transaction, with the same definition as both
   * source and target. A failure on one node is logged, and the loop moves on to the remaining
   * nodes.
   */
  protected void xRenamePointers(String pUriFrom) {
    ISearchRequestEditable vReq = SrcFeatureSearch.newRequest();

    vReq.setMainExpression(new LinkParents().setStartPath(pUriFrom));
    Iterator<ISearchResultRow> vIt = SrcFeatureSearch.executeSearch(vReq, this.getWorkspace().findNodeByUri(""));
    if (vIt.hasNext()) {
      IUser vUser = ThreadUser.getUser();
      IHRenamingPlan vRenamingPlan = WspSrcUtil.getCurrentRenamingPlan();
      // When no plan is current, one is built from pUriFrom to this uri using the existing id,
      // which is not created here.
      if (vRenamingPlan == null)
        vRenamingPlan = new HRenamingPlanItem(pUriFrom, (IFindUriByIdAspect) getAspect(IFindUriByIdAspect.TYPE), getSrcUri(), SrcFeatureIds.getSrcId(getSubSrcNode()));
      do {
        ISrcNode vSrcNode = vIt.next().getSrcNode();
        // On vérifie que l'item n'a pas déjà été renommé, on ajoute l'uri pour éviter d'avoir à tester le contenu la prochaine fois
        if (!vRenamingPlan.isInPlan(vSrcNode.getSrcUri()) && vRenamingPlan.addUriDone(vSrcNode.getSrcUri())) {
          try {
            IItemDef vItemDef = (IItemDef) vSrcNode.getAspect(ITEMDEF_ASPECT_TYPE);
            IItemType vItemType = vItemDef.getItemType();
            if (vItemType != null) {
              IHModuleRename vModuleRename = vItemType.getModuleRename();
              if (vModuleRename != null) {
                HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
                IHTransaction vTrans = vWsp.hTransactionOpen();
                try {
                  // The found node is used as an IWspSrc to reach its wrapped node's fields
                  // updater.
                  IFieldsUpdaterAspect vFieldsUpdater = (IFieldsUpdaterAspect) ((IWspSrc) vSrcNode).getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
                  if (vFieldsUpdater != null) {
                    vFieldsUpdater.startUpdateFields();
                  }
                  try {
                    // An empty client id is passed here, whereas copyFrom passes the thread's
                    // client id.
                    vModuleRename.applyRenamingPlanOnItem(vRenamingPlan, vItemDef, vItemDef, vUser, "", vTrans);
                    vWsp.hTransactionCommit(vTrans, vFieldsUpdater != null ? vFieldsUpdater::endUpdateFields : null);
                  } catch (Exception | Error e) {
                    if (vFieldsUpdater != null)
                      vFieldsUpdater.cancelUpdateFields();
                    throw e;
                  }
                } catch (Exception | Error e) {
                  vWsp.hTransactionRollback(vTrans);
                  throw e;
                }
              }
            }
          } catch (Exception e) {
            LogMgr.publishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renomm\u00e9.");
          }
        }
      } while (vIt.hasNext());
    }
  }

  /**
   * Walks the keys the collector still lacks and fills the item-level ones from the item cache,
   * some of them under the lock. Keys are matched by reference against the constants, except for
   * the two attribute prefixes. Afterwards the wrapped node's fields provider receives the same
   * collector.
   */
  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) {
    pFieldsToCollect.startIterate();
    for (String vDataKey = pFieldsToCollect.nextUnfilledDataKey(); vDataKey != null; vDataKey = pFieldsToCollect.nextUnfilledDataKey()) {
      if (vDataKey == IItemDataKeys.DATAKEY_TITLE) {
        pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().getTitle());
      } else if (vDataKey == IItemDataKeys.DATAKEY_ITEMSTATUS) {
        HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
        vWsp.acquireLock();
        try {
          pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().getPublicStatus());
        } finally {
          vWsp.releaseLock();
        }
      } else if (vDataKey == IItemDataKeys.DATAKEY_ITEMSGN) {
        pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().getSignature());
      } else if (vDataKey == IItemDataKeys.DATAKEY_itModel) {
        HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
        vWsp.acquireLock();
        try {
          IItemType vItemType = fItemCacheData.getItemCache().getItemType();
          pFieldsToCollect.setData(vDataKey, vItemType != null ? vItemType.getCodeType() : "");
        } finally {
          vWsp.releaseLock();
        }
      } else if (vDataKey == IItemDataKeys.DATAKEY_ITEMCONTENTTYPE) {
        pFieldsToCollect.setData(vDataKey, MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(fItemCacheData.getItemCache().fUri));
      } else if (vDataKey == SrcFeatureLifeCycle.DATAKEY_LCSTATE) {
        pFieldsToCollect.setData(vDataKey, getLcState());
      } else if (vDataKey == SrcFeatureLifeCycle.DATAKEY_LCTRANSITIONPENDING) {
        // The pending flag is set only when true; otherwise the key is left unfilled.
        if (isTransitionInProgress()) {
          pFieldsToCollect.setData(vDataKey, true);
        }
      } else if (vDataKey == SrcFeatureLifeCycle.DATAKEY_LCBY) {
        pFieldsToCollect.setData(vDataKey, getLcBy());
      } else if (vDataKey == SrcFeatureLifeCycle.DATAKEY_LCDT) {
        pFieldsToCollect.setData(vDataKey, getLcDate());
      } else if (vDataKey == SrcFeatureResponsibility.DATAKEY_rspSt) {
        IRespAspect.SrcRespSt status = getRespStatus();
        // A missing responsibility status is reported as the level of undefined.
        pFieldsToCollect.setData(vDataKey, status != null ? status.getLevel() : IRespAspect.SrcRespSt.undefined.getLevel());
      } else if (vDataKey == IItemDataKeys.DATAKEY_ITEMOBJECT) {
        HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
        vWsp.acquireLock();
        try {
          pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().hCreateItemFromCache());
        } finally {
          vWsp.releaseLock();
        }
      } else if (vDataKey == IItemDataKeys.DATAKEY_itSubItems) {
        pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().getSubItems());
      } else if (vDataKey.startsWith(IItemDataKeys.DATAKEYPREFIX_ITATTR)) {
        HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
        vWsp.acquireLock();
        try {
          XItemCache vItem = fItemCacheData.getItemCache();
          Object vVal = vItem.getAttr(vDataKey.substring(IItemDataKeys.DATAKEYPREFIX_ITATTR.length()));
          if (vVal instanceof XItemCache.AttrSubItemValue) {
            XItemCache.AttrSubItemValue vSubVal = (XItemCache.AttrSubItemValue) vVal;
            if (vSubVal.fromSubItem.getSid().equals(vItem.getXmlRootId()))
              pFieldsToCollect.setData(vDataKey, vSubVal.attrValue);
            else
              pFieldsToCollect.setData(vDataKey, null);
          } else {
            pFieldsToCollect.setData(vDataKey, vVal);
          }
        } finally {
          vWsp.releaseLock();
        }
      } else if (vDataKey.startsWith(IItemDataKeys.DATAKEYPREFIX_ITATTRLIST)) {
        HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
        vWsp.acquireLock();
        try {
          pFieldsToCollect.setData(vDataKey, fItemCacheData.getItemCache().getAttrList(vDataKey.substring(IItemDataKeys.DATAKEYPREFIX_ITATTRLIST.length())));
        } finally {
          vWsp.releaseLock();
        }
      }
    }

    // The wrapped node's own provider runs after the item-level keys have been handled.
    IFieldsProviderAspect vFieldsProvider = (IFieldsProviderAspect) getSubSrcNode().getAspect(IFieldsProviderAspect.TYPE);
    if (vFieldsProvider != null) {
      vFieldsProvider.fillFields(pFieldsToCollect);
    }
  }

  /**
   * For a "facet" transform, the module named by the "facet" parameter is looked up under the
   * lock, using the item signature. When that module is a facet, the result is its node's stream
   * if it is a file, or an empty blob otherwise. Without a facet, a missing "opt" returns null, a
   * last step returns this content as a blob, and otherwise the next transform is cloned and the
   * chain continues below.
   */
  public IByteStream transform(TfmParams pParams) throws TransformContentException, Exception {
    if (pParams.getTransformType().equals("facet")) {
      ISgnModule vModule = null;
      HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();

      vWsp.acquireLock();
      try {
        XItemCache vItemCache = fItemCacheData.getItemCache();
        IItemType vItemType = vItemCache.getItemType();
        if (vItemType != null)
          vModule = vItemType.getSgnModule(pParams.getParamValue("facet"), vItemCache.getSignature());

      } finally {
        vWsp.releaseLock();
      }

      if (vModule != null && vModule instanceof IFacet) {
        ISrcNode vSrc = ((IFacet) vModule).getFacet(this, null, pParams);
        if (vSrc.getContentStatus() == 1) { // Certains contenus pourraient ne rien retourner.
          return new InputStreamByteStream(vSrc.newInputStream(false));
        } else {
          return IBlob.EMPTY;
        }
      }

      // Sans option "opt", on n'essaie pas de transformer le contenu.
      if (pParams.getParamValue("opt") == null) {
        return null;
        // Si c'est la dernière transformation, on retourne le contenu en flux
      } else if (pParams.getNextTransform() == null) {
        return SrcFeatureStreams.wrapSrcAsBlob(this);
      } else {
        // Sinon on lit le transform suivant
        pParams = pParams.getNextTransform().cloneTfmParams(true);
      }
    }
    // Utilisation d'un outil global
    File vResult = xGetItemCacheData().transformAsStream(this, getContentStatus() == 2, pParams, null);
    if (vResult == null)
      return null;
    return new BlobFile(vResult);
  }

  /**
   * Follows the same decisions as transform but returns nodes. With no facet, a missing "opt"
   * gives null, a last step gives this node, and otherwise the chain continues with the cloned
   * next transform.
   */
  public ISrcNode transformAsNode(TfmParams pParams) throws TransformContentException, Exception {
    if (pParams.getTransformType().equals("facet")) {
      ISgnModule vModule = null;
      HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
      vWsp.acquireLock();
      try {
        XItemCache vItemCache = fItemCacheData.getItemCache();
        IItemType vItemType = vItemCache.getItemType();
        if (vItemType != null)
          vModule = vItemType.getSgnModule(pParams.getParamValue("facet"), vItemCache.getSignature());
      } finally {
        vWsp.releaseLock();
      }

      if (vModule != null && vModule instanceof IFacet) {
        return ((IFacet) vModule).getFacet(this, null, pParams);
      } else {
        if (!pParams.hasParamValue("opt"))
          return null;
        // Si c'est la dernière transformation, on retourne l'item
        if (pParams.getNextTransform() == null)
          return this;
        // Sinon on lit le transform suivant
        else
          pParams = pParams.getNextTransform().cloneTfmParams(true);
      }
    }
    // Utilisation d'un outil global
    return xGetItemCacheData().transformAsNode(this, getContentStatus() == 2, pParams, null);
  }
  
  /**
   * In the wrapped node's history list, the first entry is replaced by this node. Later entries
   * stay as the wrapped node returned them, and a null or empty list is passed through.
   */
  public List<ISrcNode> getHistoryNodes() throws Exception {
    List<ISrcNode> vResult = SrcFeatureHistory.getHistoryNodes(getSubSrcNode());
    if (vResult != null && !vResult.isEmpty()) {
      vResult.set(0, this);
    }
    return vResult;
  }

  /**
   * Unlike getHistoryNodes, this returns the wrapped node's history node without wrapping it.
   */
  public ISrcNode getHistoryNode(String pRefUri) throws Exception {
    return SrcFeatureHistory.getHistoryNode(getSubSrcNode(), pRefUri);
  }

  /**
   * Version listing and creation operate directly on the wrapped node.
   */
  public List<ISrcNode> getNetVersionNodes() throws Exception {
    return SrcFeatureVersions.getNetVersionNodes(this.getSubSrcNode());
  }

  @Override
  public void createNetVersion(Object... pOptions) throws Exception {
    SrcFeatureVersions.createNetVersion(getSubSrcNode(), pOptions);
  }

  /**
   * Null identifies an item node. writeFromStream, createAsFile, createAsFolder and the agent-bag
   * cache object all depend on this value.
   */
  protected String xGetUriRes() {
    return null;
  }

  /**
   * Reads the type under the lock. The result may be null, and every caller in this class that
   * uses it checks for null before use except executeAct and optimize, which read the type or its
   * module directly.
   */
  protected IItemType getItemType() {
    HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
    vWsp.acquireLock();
    try {
      return fItemCacheData.getItemCache().getItemType();
    } finally {
      vWsp.releaseLock();
    }
  }

  /**
   * A type with content status 2 forces folder behaviour; with no type, the node is not forced.
   */
  protected boolean isForcedAsFolder() {
    IItemType vItemType = getItemType();
    return vItemType != null ? vItemType.getItemContentStatus() == 2 : false;
  }

  /**
   * Roles are applied in order: the wrapped node, then workspace hooks, then the save module if it
   * is a hook, then the type's own hook. Each step edits pSetToUpdate in place, so later steps see
   * the earlier changes.
   */
  public void overrideRoles(RolesSet pSetToUpdate) {
    // Le courant
    SrcFeatureRoles.overrideRoles(getSubSrcNode(), pSetToUpdate);
    // Les hooks éventuels du workspace
    List<IUserRolesHook> vHooks = (List<IUserRolesHook>) (List) getWorkspace().getHooks(IUserRolesHook.class);
    if (vHooks != null) {
      for (int i = 0; i < vHooks.size(); i++) {
        vHooks.get(i).overrideRoles(this, pSetToUpdate);
      }
    }
    IItemType vItemType = getItemType();
    if (vItemType != null) {
      IHModule vModule = vItemType.getModuleSave();
      if (vModule instanceof IUserRolesHook) {
        ((IUserRolesHook) vModule).overrideRoles(this, pSetToUpdate);
      }
      IUserRolesHook vRolesHook = vItemType.getUserRolesHook();
      if (vRolesHook != null) {
        vRolesHook.overrideRoles(this, pSetToUpdate);
      }
    }
  }

  /**
   * Inherited roles, read-only or for editing, are computed on the wrapped node.
   */
  public RolesSet getInheritedRoles() {
    return SrcFeatureRoles.getInheritedRoles(getSubSrcNode());
  }

  public RolesSet getInheritedRolesForEdit() {
    return SrcFeatureRoles.getInheritedRolesForEdit(getSubSrcNode());
  }

  
  //---------------------------------------  
  // TASKS
  //---------------------------------------  

  /**
   * La task sur les node d'item est redirigée directement vers le subSrcNode.
   */
  protected ISrcTask getSubTask() {
    // Returns the wrapped content's task aspect, or null when it has none. getAspectForThis
    // exposes ISrcTask only when this aspect exists.
    return (ISrcTask) fSubSrcContent.getAspect(ISrcTask.TYPE);
  }

  /**
   * This and the task accessors below forward unchanged to the wrapped task aspect.
   */
  @Override
  public void setActStage(IAct.ActStage pStage) {
    getSubTask().setActStage(pStage);
  }

  @Override
  public void setActTitle(String pTitle) {
    getSubTask().setActTitle(pTitle);
  }

  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) {
    getSubTask().updateInvolvedUser(pUser, pRespToAdd, pRespToRemove);
  }

  @Override
  public void removeInvolvedUser(String pAccountUser) {
    getSubTask().removeInvolvedUser(pAccountUser);
  }

  /**
   * Returns null when the wrapped content has no responsibility aspect. When that aspect reports
   * no status, the "responsibilities" service, if present, computes one for this node.
   */
  @Override
  public IRespAspect.SrcRespSt getRespStatus() {
    IRespAspect vSubAspect = (IRespAspect) fSubSrcContent.getAspect(IRespAspect.TYPE);
    if (vSubAspect == null)
      return null;
    IRespAspect.SrcRespSt vSt = vSubAspect.getRespStatus();
    if (vSt == null) {
      WspSvcResp vSvc = (WspSvcResp) fItemCacheData.getItemCache().getWsp().getService("responsibilities");
      if (vSvc != null)
        vSt = vSvc.getSrcRespStatus(this);
    }
    return vSt;
  }

  @Override
  public void putActTouchedContent(ISrcContent pContent) {
    getSubTask().putActTouchedContent(pContent);
  }

  @Override
  public void removeActTouchedContent(String pContentId) {
    getSubTask().removeActTouchedContent(pContentId);
  }

  @Override
  public String getActId() {
    return getSubTask().getActId();
  }

  @Override
  public String getActTitle() {
    return getSubTask().getActTitle();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getSubTask().getActStage();
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() {
    return getSubTask().getInvolvedUsers();
  }

  @Override
  public IInvolvedUser getInvolvedUser(String pAccount) {
    return getSubTask().getInvolvedUser(pAccount);
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    return getSubTask().getActTouchedContents();
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pContentId) {
    return getSubTask().getActTouchedContent(pContentId);
  }

  @Override
  public long getActSortingDt() {
    return getSubTask().getActSortingDt();
  }

  @Override
  public long getDeadline() {
    return getSubTask().getDeadline();
  }

  @Override
  public void setDeadline(long pDt) {
    getSubTask().setDeadline(pDt);
  }

  @Override
  public long getCompletedDt() {
    return getSubTask().getCompletedDt();
  }

  @Override
  public void setCompletedDt(long pDt) {
    getSubTask().setCompletedDt(pDt);
  }

  @Override
  public String getCompletedBy() {
    return getSubTask().getCompletedBy();
  }

  @Override
  public void setCompletedBy(String pBy) {
    getSubTask().setCompletedBy(pBy);
  }

  /**
   * The count comes from the wrapped content's task handler.
   */
  @Override
  public int countTasks(Object... pOptions) {
    return ((ISrcTaskHandler) fSubSrcContent.getAspect(ISrcTaskHandler.TYPE)).countTasks(pOptions);
  }

  /**
   * Each task produced by the wrapped handler is mapped, under the lock, to the source node of its
   * item cache; a null element passes through as null. A null iterator becomes the empty iterator.
   */
  @Override
  public Iterator<ISrcTask> scanTasks(Object... pOptions) {
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    Iterator<ISrcTask> vSubIt = ((ISrcTaskHandler) fSubSrcContent.getAspect(ISrcTaskHandler.TYPE)).scanTasks(pOptions);
    if (vSubIt == null) {
      return CollectionUtil.EMPTY_ITERATOR;
    }
    return new IteratorWrapperBase<ISrcTask>(vSubIt) {
      @Override
      public ISrcTask next() {
        ISrcTask vTask = (ISrcTask) fSub.next();
        if (vTask == null)
          return null;
        vWsp.acquireLock();
        try {
          return vWsp.xGetOrCreateItemCache((ISrcNode) vTask).getSource();
        } finally {
          vWsp.releaseLock();
        }
      }
    };
  }

  //---------------------------------------
  // ACT
  //---------------------------------------

  public void executeAct(Object... pOptions) {
    // The item definition and save module are read under the lock. The act then runs outside the
    // lock on the save module as an act executor.
    IHModule vModule = null;
    IItemDef vItemDef = null;
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    vWsp.acquireLock();
    try {
      vItemDef = fItemCacheData.getItemCache().hCreateItemDefFromCache();
      IItemType vItemType = fItemCacheData.getItemCache().getItemType();
      if (vItemType != null) {
        vModule = vItemType.getModuleSave();
      }
    } finally {
      vWsp.releaseLock();
    }
    ((IModuleActExecutor) vModule).executeAct(vItemDef, pOptions);
  }

  /**
   * Builds a new list in which each trashed node is converted to a workspace resource node; null
   * is passed through.
   */
  public List<ISrcNode> getTrashedNodes() {
    List<ISrcNode> vList = SrcFeatureHistory.getTrashedNodes(getSubSrcNode());
    if (vList != null) {
      List<ISrcNode> vNewList = new ArrayList<>(vList.size());
      for (ISrcNode vSrcNode : vList) {
        vNewList.add(fItemCacheData.getWspSrcNodeRes(vSrcNode));
      }
      return vNewList;
    }
    return null;
  }

  /**
   * Unlike getTrashedNodes, the node is returned without conversion.
   */
  public ISrcNode getTrashedNode(String pRefUri) {
    return SrcFeatureHistory.getTrashedNode(getSubSrcNode(), pRefUri);
  }

  // Obtenir une ressource d'un item d'après son ctid
  public ISrcNode findNodeByCtId(String pSrcCtId) {
    // Resolved through the workspace's "ctId" service after stripping the source ctid down to its
    // value. A missing service or an unknown id gives null.
    HWorkspaceFs vWsp = fItemCacheData.fItemCache.getWsp();
    WspSvcCtId vCtIdSvc = (WspSvcCtId) vWsp.getService("ctId");
    if (vCtIdSvc == null) {
      return null;
    }
    IItemCache vItCache = vCtIdSvc.getItemCacheByCtId(SrcFeatureIds.extractCtIdValueFromSrcCtId(pSrcCtId));
    if (vItCache == null) {
      return null;
    }
    return vItCache.getSource();
  }

  /**
   * Reads the "scCtId" attribute under the lock and prefixes it with "ctid:". Without the
   * attribute, the result is null.
   */
  public String getSrcCtId() {
    HWorkspaceFs vWsp = fItemCacheData.getItemCache().getWsp();
    vWsp.acquireLock();
    try {
      Object vId = fItemCacheData.getItemCache().getAttr("scCtId");
      return vId != null ? "ctid:" + vId.toString() : null;
    } finally {
      vWsp.releaseLock();
    }
  }

  //---------------------------------------
  // LIFE CYCLE
  //---------------------------------------

  @Override
  public String getLcBy() {
    // Null when the wrapped content has no life-cycle aspect; the same rule gives 0 for the date
    // below.
    ILifeCycleAspect vSubAspect = (ILifeCycleAspect) fSubSrcContent.getAspect(ILifeCycleAspect.TYPE);
    if (vSubAspect == null)
      return null;
    return vSubAspect.getLcBy();
  }

  @Override
  public long getLcDate() {
    ILifeCycleAspect vSubAspect = (ILifeCycleAspect) fSubSrcContent.getAspect(ILifeCycleAspect.TYPE);
    if (vSubAspect == null)
      return 0;
    return vSubAspect.getLcDate();
  }

  /**
   * Null when the wrapped content has no life-cycle aspect. A null or empty stored state is
   * replaced by the default from the type's life cycle, or failing that by the "lifeCycle"
   * service. If neither exists, the stored value is returned unchanged.
   */
  @Override
  public String getLcState() {
    ILifeCycleAspect vSubAspect = (ILifeCycleAspect) fSubSrcContent.getAspect(ILifeCycleAspect.TYPE);
    if (vSubAspect == null)
      return null;
    String vSt = vSubAspect.getLcState();
    if (vSt == null || vSt.length() == 0) {
      IItemType vItemType = getItemType();
      if (vItemType != null) {
        ILifeCycle vLc = vItemType.getModuleSave().getLifeCycle();
        if (vLc != null) {
          return vLc.getDefaultState(this);
        }
      }
      WspSvcLifeCycle vSvc = (WspSvcLifeCycle) fItemCacheData.getItemCache().getWsp().getService("lifeCycle");
      if (vSvc != null) {
        return vSvc.getDefaultState(this);
      }
    }
    return vSt;
  }

  @NotNull
  @Override
  public List<ILifeCycleData> getHistory() {
    // Returns an empty list when the aspect is absent, so the result is never null here.
    ILifeCycleAspect vSubAspect = (ILifeCycleAspect) fSubSrcContent.getAspect(ILifeCycleAspect.TYPE);
    return vSubAspect != null ? vSubAspect.getHistory() : Collections.emptyList();
  }

  @Override
  public boolean isTransitionInProgress() {
    // Transition calls forward to the wrapped in-progress aspect. Without that aspect, the check
    // returns false and start and end do nothing.
    ILifeCycleInProgressAspect vSubAspect = (ILifeCycleInProgressAspect) fSubSrcContent.getAspect(ILifeCycleInProgressAspect.TYPE);
    if (vSubAspect == null)
      return false;
    return vSubAspect.isTransitionInProgress();
  }

  @Override
  public void startTransition() {
    ILifeCycleInProgressAspect vSubAspect = (ILifeCycleInProgressAspect) fSubSrcContent.getAspect(ILifeCycleInProgressAspect.TYPE);
    if (vSubAspect != null) {
      vSubAspect.startTransition();
    }
  }

  @Override
  public void endTransition() {
    ILifeCycleInProgressAspect vSubAspect = (ILifeCycleInProgressAspect) fSubSrcContent.getAspect(ILifeCycleInProgressAspect.TYPE);
    if (vSubAspect != null) {
      vSubAspect.endTransition();
    }
  }

  @Override
  public void updateLc(@NotNull String pNewState, long pDate, @NotNull String pBy, boolean pHistCurrent, @Nullable ILifeCycleAspect.ILcHistoController pHistoCtrl) {
    // Unlike the other life-cycle calls, the aspect is used directly, with no null check.
    ILifeCycleAspect vSubAspect = (ILifeCycleAspect) fSubSrcContent.getAspect(ILifeCycleAspect.TYPE);
    vSubAspect.updateLc(pNewState, pDate, pBy, pHistCurrent, pHistoCtrl);
  }

  /**
   * The field update calls forward to WspSrcUtil with the wrapped content, and those that change
   * state also pass the workspace. This is what the fields updater aspect exposes when the wrapped
   * content supports it.
   */
  @Override
  public void startUpdateFields() {
    WspSrcUtil.startUpdateFields(fItemCacheData.fItemCache.getWsp(), fSubSrcContent);
  }

  @Override
  public void updateField(String pDataKey, Object pValue) {
    WspSrcUtil.updateField(fSubSrcContent, pDataKey, pValue);
  }

  @Override
  public void endUpdateFields() {
    WspSrcUtil.endUpdateFields(fItemCacheData.fItemCache.getWsp(), fSubSrcContent);
  }

  @Override
  public boolean cancelUpdateFields() {
    return WspSrcUtil.cancelUpdateFields(fItemCacheData.fItemCache.getWsp(), fSubSrcContent);
  }

  @Override
  public boolean isUpdatesPending() {
    return WspSrcUtil.isUpdatesPending(fSubSrcContent);
  }

  /**
   * Removes one mutation layer, restoring the stored node as the wrapped content.
   */
  protected void deleteMutation() {
    if (fSubSrcContent instanceof WspSrcNodeMutation)
      fSubSrcContent = ((WspSrcNodeMutation) fSubSrcContent).getSubSrcNode();
  }

  /**
   * Removes any current mutation before setting the new one, so injecting replaces a mutation
   * instead of stacking a second layer.
   */
  protected void injectMutation(WspSrcNodeMutation pSrcMutated) {
    deleteMutation();
    fSubSrcContent = pSrcMutated;
  }

  /**
   * Runs two independent steps, each with its own try and log, so a failed save does not prevent
   * the rename. First, a mutated content is written back through writeFrom when right 4 is
   * allowed. Second, the identification module may ask for a new uri, and the item is then moved
   * there. The method returns this node in every case.
   */
  @Override
  public IWspSrc optimize(boolean pCanRename) {
    // 1. Si contenu réécrit : le sauver
    if (fSubSrcContent instanceof WspSrcNodeMutation && SrcFeatureRights.isAllowed(fSubSrcContent, 4)) {
      try {
        writeFrom(((WspSrcNodeMutation) fSubSrcContent).getBlob().getInputStream(false));
      } catch (Exception e) {
        LogMgr.publishException(e, "Optimize item failed: " + getSrcUri());
      }
    }
    // 2. Si renommage nécessaire, le faire.
    try {
      IItemType vItemType = getItemType();
      IHWorkspace vWsp = getWorkspace();
      if (vItemType.getModuleIdentif().shouldRenameSrcUri(getSrcUri(), vWsp)) {
        String vNewUri = vItemType.getModuleIdentif().renameSrcUri(getSrcUri(), vWsp);
        if (vNewUri != null) {
          ISrcNode vNewSrc = this.findNodeByUri(vNewUri);
          if (vNewSrc.getContentStatus() > 0) {
            int vCount = 0;
            // When the new uri is already taken, a counter is inserted before the first dot after
            // the last slash. For example, if "/a/b.xml" exists, "/a/b_1.xml" is tried, then
            // "/a/b_2.xml", until a status of 0 or below is found.
            int vPoint = vNewUri.indexOf('.', vNewUri.lastIndexOf('/'));
            String vPrefix = vNewUri.substring(0, vPoint) + '_';
            String vSuffix = vNewUri.substring(vPoint);
            do {
              vCount++;
              vNewSrc = this.findNodeByUri(vPrefix + vCount + vSuffix);
            } while (vNewSrc.getContentStatus() > 0);
          }
          final ISrcNode vTargetSrc = vNewSrc;
          // The move runs without a client id and uses the cancel-move behaviour for existing
          // targets. Checked exceptions leave the lambda tunneled and are logged by the outer
          // catch.
          ClientId.executeWithoutClId(
              () -> {
                try {
                  SrcFeatureCopyMove.move(this, vTargetSrc, SrcFeatureCopyMove.ITEB_CANCEL_MOVE);
                } catch (Exception e) {
                  throw TunneledException.wrap(e);
                }
              }
          );
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Optimize item with rename failed: " + getSrcUri());
    }
    return this;
  }

}
