package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextBdp;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.ItemDataKeys;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSpace;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleData;
import com.velvevo.src.feature.lifecycle.ILifeCycleInProgressAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.IWriteFromInputAspect;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.transform.ITransformAsNodeAspect;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.feature.versions.INetVersionNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.base.SrcContentWrapper;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParents;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.InputStreamByteStream;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.lifecycle.ILifeCycle;
import eu.velvevo.wsp.provider.IReposSrcNode;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WspSrcNodeItem extends SrcContentWrapper implements ISrcNode, IWspSrc, IRefreshAspect, ICachedObjectAspect, IWriteFromInputAspect, ICopyMoveAspect, IAccessRightsAspect,
  IFieldsProviderAspect, IFindUriByIdAspect, IFindContentByIdAspect, IFindNodeByIdAspect, ITransformAspect, ITransformAsNodeAspect, IHistoryNodeAspect, INetVersionNodeAspect,
  ITrashedNodesAspect, ILifeCycleAspect, ILifeCycleInProgressAspect {

  protected XItemCacheData fItemCacheData;

  public WspSrcNodeItem(ISrcNode pSubNode, XItemCacheData pItemCache) {
    super(pSubNode);
    fItemCacheData = pItemCache;
  }
  
  /**
   * Most aspects are served by this wrapper itself. Net version aspects are exposed
   * only when the sub node supports them; otherwise the superclass resolves them.
   */
  protected Object getAspectForThis(ISrcAspectDef pAspect) throws Exception {
    if(pAspect == ISrcNode.TYPE) return this;
    if(pAspect == ISrcServer.TYPE) return this;
    if(pAspect == IWriteFromInputAspect.TYPE) return this;
    // Droits d'accès
    if(pAspect == IAccessRightsAspect.TYPE)
      return this;
    // Rôles
    if(pAspect == SrcFeatureRoles.ROLESSPECIFIER_ASPECT || pAspect == SrcFeatureRoles.USERROLES_ASPECT) return new WspRolesSpecifier(fItemCacheData.getItemCache().getWsp(), getSrcUri());
    if(pAspect == SrcFeatureRoles.EXTPOINTS_ASPECT) return fItemCacheData.getItemCache().getWsp().getExtPoints();
    // Autres aspects
    if(pAspect == ITEMDEF_ASPECT_TYPE) return createItemDef();
    if(pAspect == eu.velvevo.wsp.item.IWspSrc.ITEMDEF_ASPECT_TYPE) return createWspItemDef();
    if(pAspect == IWspSrc.ITEM_ASPECT_TYPE) return createItem();
    if(pAspect == ISearchAspect.TYPE) return fItemCacheData.getItemCache().getWsp();
    if(pAspect == WORKSPACE_ASPECT_TYPE) return fItemCacheData.getItemCache().getWsp();
    if(pAspect == ITEMTYPE_ASPECT_TYPE) return getItemType();
    if(pAspect == eu.velvevo.wsp.item.IWspSrc.ITEMTYPE_ASPECT_TYPE) return getItemType();
    if(pAspect == WSPSRC_ASPECT_TYPE) return this;
    if(pAspect == ICopyMoveAspect.TYPE) return this;
    if(pAspect == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) return this;
    if(pAspect == IFieldsProviderAspect.TYPE) return this;
    if(pAspect == IFindUriByIdAspect.TYPE) return this;
    if(pAspect == IFindContentByIdAspect.TYPE) return this;
    if(pAspect == IFindNodeByIdAspect.TYPE) return this;
    if(pAspect == ITransformAspect.TYPE) return this;
    if(pAspect == ITransformAsNodeAspect.TYPE) return this;
    // Historique et corbeille : gardés dans les données privées du workspace (WspSrcNodeHist)
    if(pAspect == IHistoryNodeAspect.TYPE) return this;
    if(pAspect == ITrashedNodesAspect.TYPE) return this;
    // Responsabilités : gardées dans les données privées du workspace (WspRespHolder)
    if(pAspect == IRespAspect.TYPE) return new WspRespHolder(fItemCacheData.getItemCache().getWsp(), this);
    if((pAspect == INetVersionNodeAspect.TYPE) && (getSubSrcNode().getAspect(INetVersionNodeAspect.TYPE) != null)) return this;
    // Tâche : un item dont le contenu est un document stk:task
    if(pAspect == ISrcTask.TYPE) return WspSrcTask.readTask(this);
    if(pAspect == ILifeCycleAspect.TYPE) return this;
    if(pAspect == ILifeCycleInProgressAspect.TYPE) return this;
    if(pAspect == IReposSrcNode.WSPDEF_TYPE) return fItemCacheData.getItemCache().getWsp().getWspDefinition();
    return super.getAspectForThis(pAspect);
  }

  /**
   * Produit la définition de l'item pour ce ISrcNode item
   * 
   */
  protected HItemDef createItemDef() throws Exception {
    // Building the definition from the cache happens under the workspace lock, the lock used for
    // every item cache access in this class.
    synchronized (fItemCacheData.getItemCache().getWsp()) {
      return fItemCacheData.getItemCache().hCreateItemDefFromCache();
    }
  }
  /**
   * La définition de l'item pour les clients de eu.velvevo.wsp.item : uri, id, titre, statut et
   * signature du cache, ce noeud pour source.
   */
  protected ItemDef createWspItemDef() throws Exception {
    synchronized (fItemCacheData.getItemCache().getWsp()) {
      XItemCache vCache = fItemCacheData.getItemCache();
      ItemDef vDef = new ItemDef(vCache.getWsp(), vCache.getUri(), vCache.getId());
      vDef.setTitle(vCache.hGetTitle());
      vDef.setStatus(vCache.getPublicStatus());
      vDef.setSignature(vCache.hGetSignature());
      IHItemType vItemType = getItemType();
      if (vItemType instanceof eu.velvevo.wsp.objecttype.IItemType) vDef.setItemType((eu.velvevo.wsp.objecttype.IItemType) vItemType);
      vDef.setSrcNode(this);
      return vDef;
    }
  }

  /**
   * Produit une instance de l'item pour ce ISrcNode item, rappel : elle reste tjrs synchronisée, ne jamais la saver sans avoir validée si elle a été modifiée ...
   * 
   */
  protected IHItem createItem() throws Exception {
    synchronized (fItemCacheData.getItemCache().getWsp()) {
      return fItemCacheData.getItemCache().hCreateItemFromCache();
    }
  }

  @Override
  public String toString() {
    return "<wspSrcNodeItem uri='"+getSrcUri()+"'/>";
  }

  public WspNodeType getWspNodeType() {
    return WspNodeType.item;
  }

  public ISrcNode getSubSrcNode() {
    return (ISrcNode) fSubSrcContent;
  }
  
  public IHWorkspace getWorkspace() {
    return fItemCacheData.fItemCache.getWsp();
  }
  
  protected ISrcNode xCreateSrcNodeRes(ISrcNode pSubNode) {
    return new WspSrcNodeRes(pSubNode, fItemCacheData);
  }
  
  /**
   * Récupère l'objet cache contenant le status de l'item (à ne pas confondre avec le contenu de l'item)
   * 
   */
  public XItemCacheData xGetItemCacheData() {
    return fItemCacheData;
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // Children of an item are wrapped as resource nodes that share this item's cache data.
    return xCreateSrcNodeRes(getSubSrcNode().findNodeChild(pChildName));
  }
  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return findNodeByUri(pUri);
  }
  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    // A URI equal to this item's returns this. URIs below it resolve through the sub node as
    // resources. Any other URI is searched across the whole workspace.
    if(SrcFeatureUris.isAncestorOrSameUri(getSrcUri(), pUri)){
      if(getSrcUri().length() == pUri.length()) return this;
      return xCreateSrcNodeRes(getSubSrcNode().findNodeByUri(pUri));
    }
    else {
      return WspSrcUtil.findWspNodeByUri(fItemCacheData.getItemCache().getWsp(), pUri);
    }
  }
  @Override
  public String findUriById(String pIdValue) throws Exception {
    return WspSrcUtil.findUriById(fItemCacheData.getItemCache().getWsp(), pIdValue);
  }
  @Override
  public ISrcContent findContentById(String pIdValue) throws Exception {
    return WspSrcUtil.findWspNodeById(fItemCacheData.getItemCache().getWsp(), pIdValue);
  }
  @Override
  public ISrcNode findNodeById(String pIdValue) throws Exception {
    return WspSrcUtil.findWspNodeById(fItemCacheData.getItemCache().getWsp(), pIdValue);
  }

  @Override
  public String getSrcName() {
    return getSubSrcNode().getSrcName();
  }
  @Override
  public String getSrcUri() {
    return getSubSrcNode().getSrcUri();
  }
  /**
   * The modification time comes from the item cache, not from the file. With children it gives the
   * same value.
   */
  @Override
  public long getLastModif() throws Exception {
    return fItemCacheData.fItemCache.fMemLastModif;
  }
  @Override
  public long getLastModifWithChildren() throws Exception {
    return fItemCacheData.fItemCache.fMemLastModif;
  }
  @Override
  public List<String> listChildrenNames(List<String> pNames, int pTypeNode) throws Exception {
    // A null list from the sub node is returned as null even if the caller passed a list. A
    // caller's list is appended to, never cleared.
    List<String> subNameList = getSubSrcNode().listChildrenNames(null, pTypeNode);
    if(subNameList == null) return null;
    if(pNames == null) pNames = new ArrayList<>(subNameList.size());
    for(int i=0; i<subNameList.size(); i++){
      String subName = subNameList.get(i);
      if(xValidChildName(subName)) pNames.add(subName);
    }
    return pNames;
  }
  /**
   * Exclut les dossiers .svn des enfants listés.
   * 
   */
  protected boolean xValidChildName(String pSubName) throws Exception {
    return !pSubName.equals(".svn");
  }
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pNodes) throws Exception {
    List<ISrcNode> subNodeList = getSubSrcNode().listChildrenNodes(null);
    if(subNodeList == null) return null;
    if(pNodes == null) pNodes = new ArrayList<>(subNodeList.size());
    for(int i=0; i<subNodeList.size(); i++){
      ISrcNode subNode = subNodeList.get(i);
      if(xValidChildName(subNode.getSrcName())) pNodes.add(xCreateSrcNodeRes(subNode));
    }
    return pNodes;
  }

  /**
   * Reading goes to the sub node first. A null stream means the sub node has no file content; a
   * folder item with status 2 then gets rendered by its type's "folderRenderer" module. The result
   * stays null if that module is missing or is not an IFacet.
   */
  @Override
  public InputStream newInputStream(boolean pAllowSnapshot) throws Exception {
    InputStream is = super.newInputStream(pAllowSnapshot);
    if(is == null) {
      // Item dossier : rendu par le module "folderRenderer" de son type
      if(getContentStatus() == 2){
        IHModule facet = null;
        // The item type is read under the workspace lock, like every other read of the item cache.
        // The facet itself is rendered outside the lock.
        synchronized(fItemCacheData.getItemCache().getWsp()){ 
          IHItemType itemType = fItemCacheData.getItemCache().getItemType();
          if(itemType != null){
            facet = itemType.hGetModule("folderRenderer");
          }
        }
        if(facet != null && facet instanceof IFacet) {
          is = ((IFacet)facet).getFacet(this, null, null).newInputStream(true);
        }
      }
    }
    return is;
  }

  public int getRights() throws Exception {
    return WspSrcUtil.getRights(this);
  }

  /**
   * Re-synchronize les données de l'Item avec le disque
   * 
   */
  public boolean refresh() throws Exception {
    // When the workspace has fCheckUpdateItems off, refresh does nothing and still returns true.
    // Callers cannot tell whether anything was reloaded.
    HWorkspaceFs wsp = fItemCacheData.fItemCache.getWsp();
    if(!wsp.fCheckUpdateItems) return true;
    synchronized (wsp) {
      XItemCache cache = fItemCacheData.getItemCache();
      // A cache in STATUS_INTERNAL_REMOVED means the item was deleted and then recreated. This
      // wrapper is rebound to the new cache and to that cache's sub node. Both fields must be
      // swapped together, or later calls mix the old node with the new cache.
      if(cache.getInternalStatus() == XItemCache.STATUS_INTERNAL_REMOVED){
        // L'item a été supprimé puis recréé à la volée. Recherche de son cache associé.
        fItemCacheData = cache.getWsp().xGetOrCreateItemCache(cache.getUri(), true).getDatas();
        // On met à jour la référence au subnode qui a été modifié par la création du nouveau cache
        fSubSrcContent = fItemCacheData.getWspSrcNodeItem().fSubSrcContent;
      }
      else cache.refresh(true);
    }
    return true;
  }

  /**
   * Retourne une donnée calculée par l'item. rappel : cet objet ne doit pas être mis en cache côté client, ne pas utiliser ce résultat en dehors de la durée de vie élémentaire d'un
   * niveau de cache. Actuellement : uniquement un élément DOM
   * @param pCacheDef définition du DOM à récupérer (ici SrcFeatureCachedObjects.DOM_ASPECT_TYPE)
   * @param pRefresh true si mise à jour des données avec le node source
   */
  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pRefresh) throws Exception {
    // A refresh before reading ensures the DOM matches the disk when the caller asks for it. Any
    // other cache definition is rejected.
    if(pRefresh) this.refresh();
    // Récupère une arbo DOM pour le modèle de données associé à cet Item
    if(pCacheDef == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) {
      return fItemCacheData.getDom(this);
    }
    else{
      throw new Exception("CacheDef unknown.");
    }
  }

  /**
   * Supprime la ressource associée.
   * Le CacheData associé est automatiquement invalidé après cette suppression.
   * 
   * @return true si la ressource a été supprimée.
   */
  @Override
  public boolean removeSrc() throws Exception {
    // The cache is updated under the workspace lock only after the sub node removal has been
    // tried. On success it is marked removed; on failure it is reloaded from disk, so it follows
    // the real state either way.
    WspSrcNodeHist.keepTrashed(fItemCacheData.getItemCache().getWsp(), getSubSrcNode());
    boolean ok = getSubSrcNode().removeSrc();
    // Positionne le cacheData associé à cet objet sur removed
    synchronized (fItemCacheData.fItemCache.getWsp()) {
      if(ok) fItemCacheData.getItemCache().hRemove(true, ContextBdp.getThreadClientInt());
      else fItemCacheData.getItemCache().refresh(false);
    }
    // The resource space is looked up after the item is gone. It is removed only when it exists as
    // a folder (status 2).
    if(ok) {
      // Supprime également l'espace de ressources associé s'il s'agit d'un dossier
      ISrcNode monp = findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri()));
      if(monp.getContentStatus() == 2) monp.removeSrc();
    }
    return ok;
  }
  
  @Override
  public OutputStream newOutputStream(boolean pCompressed) throws Exception {
    return new SrcFeatureStreams.RedirectOutpuStreamToWriteFrom(this);
  }
  
  @Override
  public void writeFrom(InputStream pInput) throws Exception {
    // On émet une transaction avec le workspace tout entier
    HWorkspaceFs wsp = fItemCacheData.getItemCache().getWsp();
    // The whole save runs in one workspace transaction. Any exception, including one from
    // endUpdateFields being logged away, still reaches the rollback below; the exception is then
    // rethrown.
    IHTransaction ht = wsp.hTransactionOpen();
    ISrcNode vKept = null;
    try {   
      // Notifie le service de mise à jour des champs (qui peuvent avoir été trafiqué par le module save de l'item)
      IFieldsUpdaterAspect fieldUpdaterAspect = getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
      // endUpdateFields runs in a finally block so the fields updater is always closed, even when
      // type detection or the save fails. Its own errors are logged only, so they never hide the
      // save exception.
      try {
        if(fieldUpdaterAspect != null) fieldUpdaterAspect.startUpdateFields();
        HStreamHandler sh = new HStreamHandler(pInput);
        HItemDef currentIUid;
        // The item definition is taken from the cache before the new content is handled. The save
        // module therefore receives the item's previous state.
        synchronized (wsp) {
          currentIUid = fItemCacheData.getItemCache().hCreateItemDefFromCache();
        }
        // The item type is found from the incoming stream content, not from the cache. New content
        // can thus change the item's type. When no type matches, the save is refused.
        IHItemType itemType = HTreatIdentif.findItemType(wsp, getSrcUri(), null, sh);
        if(itemType == null) throw LogMgr.newException("L'item %s n'a pu être enregistré car il n'a pu être associé à aucun type d'item connu.", getSrcUri());
        IUser user = ThreadUser.getUser();
        int client = ContextBdp.getThreadClientInt();
        // Le contenu d'avant est gardé dans l'historique de l'item
        if(xGetUriRes() == null) vKept = WspSrcNodeHist.keepHistory(wsp, getSubSrcNode());
        itemType.hGetModuleSave().hSaveItem(currentIUid, xGetUriRes(), sh, user != null ? user.getAccount() : null, client, ht);
      }
      finally {
        if(fieldUpdaterAspect != null){
          try {
            fieldUpdaterAspect.endUpdateFields();
          }
          catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
      wsp.hTransactionCommit(ht);
    }
    catch (Exception e) {
      wsp.hTransactionRollback(ht);
      // Un enregistrement refusé ne laisse pas de version dans l'historique
      if(vKept != null) vKept.removeSrc();
      throw e;
    }
    // Les hooks de mise à jour du workspace (ex. règles des responsabilités), sur l'item enregistré
    List<IUpdateItemHook> vHooks = wsp.getHooks(IUpdateItemHook.class);
    if(!vHooks.isEmpty()) {
      refresh();
      Item vItem = new Item(wsp, getSrcUri(), SrcFeatureIds.getSrcId(this));
      vItem.setSrcNode(this);
      for(IUpdateItemHook vHook : vHooks) vHook.onBeforeUpdateItem(vItem, IUpdateItemHook.UpdateOrigin.contentUpdate);
    }
  }
  
  @Override
  public boolean createAsFile() throws Exception {
    boolean ok = getSubSrcNode().createAsFile();
    if(ok) {
      // On synchronise le cache suite à la création.
      fItemCacheData.getItemCache().reloadAfterUpdate(ContextBdp.getThreadClientInt());
    }
    return ok;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    boolean ok = getSubSrcNode().createAsFolder();
    if(ok) {
      // On synchronise le cache suite à la création.
      fItemCacheData.getItemCache().reloadAfterUpdate(ContextBdp.getThreadClientInt());
    }
    return ok;
  }

  /**
   * Fonction de copie entre items.
   * Le plus souvent, la requête de copie effective sera laissée au soin du module hGetModuleRename de l'ItemType propriétaire de l'objet source.
   * Cependant, si on est amené à copier un item hors d'un contexte d'itemType alors la copie se fera par défaut par le mécanisme générique de copie src.
   * 
   * @param pSrcItem Item source à copier
   */
  public void copyFrom(ISrcNode pSrcItem) throws Exception {
    // Both resource space nodes are resolved before copying. The renaming plan is reused if one is
    // already running on this thread. Otherwise a new plan covers the item and its space, with an
    // id created for the destination when it has none.
    ISrcNode sourceSpace = pSrcItem.findNodeByUri(WspSrcUtil.getIISpaceUri(pSrcItem.getSrcUri()));
    ISrcNode destSpace = findNodeByUri(WspSrcUtil.getIISpaceUri(getSrcUri()));
    IHRenamingPlan currentPlan = WspSrcUtil.getCurrentRenamingPlan();
    IHRenamingPlan plan = currentPlan;
    if(plan == null) {
      HRenamingPlanSpace planSpace = new HRenamingPlanSpace(sourceSpace, destSpace);
      plan = new HRenamingPlanItem(pSrcItem.getSrcUri(), SrcFeatureIds.getSrcId(pSrcItem), getSrcUri(), SrcFeatureIds.getOrCreateSrcId(getSubSrcNode()), planSpace);
    }
    //
    IHItemDef sourceItemDef = pSrcItem.getAspect(ITEMDEF_ASPECT_TYPE);
    // A source with no item definition, or whose type has no rename module, is copied with the
    // generic src copy.
    if(sourceItemDef == null) {
      // Copie src générique.
      SrcFeatureCopyMove.defaultCopy(pSrcItem, this);
    } else {
      IHWorkspace wsp = sourceItemDef.hGetWorkspace();
      IHItemType itemType = wsp.hGetItemType(sourceItemDef.getUriSs());
      IHModuleRename moduleRename = itemType.hGetModuleRename();
      if(moduleRename != null){
        //
        IUser user = ThreadUser.getUser();
        int client = ContextBdp.getThreadClientInt();
        IHItemDef destItemDef = getAspect(ITEMDEF_ASPECT_TYPE);
        //
        IFieldsUpdaterAspect fieldUpdaterAspect = getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
        try {
          if(fieldUpdaterAspect != null) fieldUpdaterAspect.startUpdateFields();
          moduleRename.hRenameItem(plan, sourceItemDef, destItemDef, user, client, null);
        }
        finally {
          if(fieldUpdaterAspect != null) fieldUpdaterAspect.endUpdateFields();
        }
      }
      else {
        // Copie src générique.
        SrcFeatureCopyMove.defaultCopy(pSrcItem, this);
      }
    }
    // Copie structurée de l'espace de ressources source vers l'espace de ressources cible
    if(sourceSpace.getContentStatus() == 2) {
      try {
        if(currentPlan == null) WspSrcUtil.setCurrentRenamingPlan(plan);
        ((WspSrcNodeSpace)destSpace).copySpaceFrom(sourceSpace);
      }
      finally {
        if(currentPlan == null) WspSrcUtil.setCurrentRenamingPlan(null);
      }
    }
  }

  /**
   * Déplacement d'un item. On délègue le déplacement src au sous-node s'il possède un ICopyMoveAspect et que la source a un Id. Sinon, si l'item source est dans le même workspace, on effectue une copie gérée par le module rename puis on supprime la source ; à défaut, déplacement src générique.
   */
  public void moveFrom(ISrcNode pSrcItem) throws Exception {
    String sourceIId = SrcFeatureIds.getSrcId(pSrcItem);
    // Delegating the move to the sub node needs a source id. Without one, subCopyMoveAspect stays
    // null and the move takes the copy-then-remove path.
    ICopyMoveAspect subCopyMoveAspect = (sourceIId != null) ? getSubSrcNode().getAspect(ICopyMoveAspect.TYPE) : null;
    if(subCopyMoveAspect != null) {
      // Notifie le service de mise à jour des champs (qui peuvent avoir été trafiqué par le module rename)
      IFieldsUpdaterAspect sourceSubFieldUpdaterAspect = pSrcItem.getAspect(IFieldsUpdaterAspect.TYPE);
      IFieldsUpdaterAspect destFieldUpdaterAspect = getAspect(IFieldsUpdaterAspect.TYPE);
      try {
        if(sourceSubFieldUpdaterAspect != null) sourceSubFieldUpdaterAspect.startUpdateFields();
        if(destFieldUpdaterAspect != null) destFieldUpdaterAspect.startUpdateFields();
        try {
          subCopyMoveAspect.moveFrom(pSrcItem);
        }
        finally {
          // On force la revalidation de l'item
          xValidateItem(pSrcItem);
          xValidateItem(this);
        }
      }
      finally {
        if(sourceSubFieldUpdaterAspect != null) sourceSubFieldUpdaterAspect.endUpdateFields();
        if(destFieldUpdaterAspect != null) destFieldUpdaterAspect.endUpdateFields();
      }
      // Si l'item cible a de nouveau le même ID, on peut juste mettre à jour les pointages, sinon, on doit effectuer les rename !
      String sourceIId2 = SrcFeatureIds.getSrcId(getSubSrcNode());
      if(sourceIId2 != null && sourceIId.equals(sourceIId2)) xRefreshPointers(pSrcItem.getSrcUri());
      else xRenamePointers(pSrcItem.getSrcUri(), sourceIId);
    }
    else {
      IHItemDef sourceItemDef = pSrcItem.getAspect(ITEMDEF_ASPECT_TYPE);
      // Moves across workspaces, or of non-item sources, use the generic src move. Within the same
      // workspace the steps run in this order: copy, then repoint links while the source still
      // exists, then remove the source.
      if(sourceItemDef == null || sourceItemDef.hGetWorkspace() != getWorkspace()) SrcFeatureCopyMove.defaultMove(pSrcItem, this);
      else {
        copyFrom(pSrcItem);
        xRenamePointers(pSrcItem.getSrcUri(), sourceIId);
        pSrcItem.removeSrc();
      }
    }
  }

  /**
   * @param pSrcNode item à valider
   */
  protected IHItem xValidateItem(ISrcNode pSrcNode) {
    try {
      // A node with status -1 or lower no longer exists. Its in-memory cache, if loaded, is marked
      // removed. Otherwise the node is revalidated by the save module of the type detected from
      // its content.
      if(pSrcNode.getContentStatus() <= -1) {
        IHWorkspace wsp = pSrcNode.getAspect(WORKSPACE_ASPECT_TYPE);
        if(wsp == null || !(wsp instanceof HWorkspaceFs)) return null;
        HWorkspaceFs wspFs = (HWorkspaceFs)wsp;
        XItemCache hIRes;
        synchronized (wspFs) {
          // xGetItemCacheIfInMem is used so that a cache is never created just to be removed.
          hIRes = wspFs.xGetItemCacheIfInMem(pSrcNode.getSrcUri());
          if(hIRes != null) hIRes.hRemove(true, ContextBdp.getThreadClientInt());
        }
      }
      else {
        IHItemDef iiuid = pSrcNode.getAspect(ITEMDEF_ASPECT_TYPE);
        if(iiuid == null){
          // On ne sait pas quel est le type, on ne peut rien y faire ...
          return null;
        }
        // A null stream, as for a folder, gives a null stream handler. The handler is closed and
        // its cache purged in the finally block.
        InputStream is = pSrcNode.newInputStream(false);
        HStreamHandler sh = (is != null) ? new HStreamHandler(is) : null;
        try {
          IHItemType itemType = HTreatIdentif.findItemType(iiuid.hGetWorkspace(), pSrcNode.getSrcUri(), null, sh);
          IUser user = ThreadUser.getUser();
          int client = ContextBdp.getThreadClientInt();
          return itemType.hGetModuleSave().hValidateItem(iiuid, sh, (user != null)?user.getAccount():null, client, null);
        }
        finally {
          if(sh != null) {
            sh.hCloseAndPurgeCache();
          }
        }
      }
    }
    catch (Exception e) {
      LogMgr.publishException(e);
    }
    return null;
  }

  /**
   * Fonction de mise à jour de tous les pointages vers un item qui a changé d'identité. Au niveau de cet Item on doit se poser la question : qui pointe sur moi ? Comment traiter les
   * liens qui vont être cassés par un rename ? Solution : parcourir les items qui pointent sur moi et les forcer à se recalculer.
   * 
   * @param sourceUri Ancien Uri de l'item
   * @param sourceIId IId associée à l'item s'il y a lieu
   */
  protected void xRenamePointers(String sourceUri, String sourceIId) throws Exception {
    // 1. Recherche des items qui pointent sur l'item source
    ISearchRequestEditable searchRequest = SrcFeatureSearch.newRequest();
    searchRequest.setMainExpression(new LinkParents().setStartPath(sourceUri));
    Iterator<ISearchResultRow> iterator = SrcFeatureSearch.executeSearch(searchRequest, getWorkspace().findNodeByUri(""));
    // A renaming plan is built only when at least one pointing item exists. The current thread's
    // plan is reused when present.
    if(iterator.hasNext()) {
      // 2. On va tous les mettre à jours
      IUser user = ThreadUser.getUser();
      IHRenamingPlan plan = WspSrcUtil.getCurrentRenamingPlan();
      if(plan == null) plan = new HRenamingPlanItem(sourceUri, sourceIId, getSrcUri(), SrcFeatureIds.getSrcId(getSubSrcNode()));
      do {
        ISrcNode searchItem = iterator.next().getSrcNode();
        // Evite d'updater si c'est déjà fait.
        if(!plan.isInPlan(searchItem.getSrcUri()) && plan.addUriDone(searchItem.getSrcUri())) {
          try {
            IHItemDef itemDef = searchItem.getAspect(ITEMDEF_ASPECT_TYPE);
            IHItemType itemType = getWorkspace().hGetItemType(itemDef.getUriSs());
            if(itemType != null) {
              IHModuleRename moduleRename = itemType.hGetModuleRename();
              if(moduleRename != null){
                // Notifie le service de mise à jour des champs (qui peuvent avoir été trafiqué par le module rename)
                IFieldsUpdaterAspect fieldUpdaterAspect = getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
                try {
                  if(fieldUpdaterAspect != null) fieldUpdaterAspect.startUpdateFields();
                  // The source and destination definitions are the same item: the pointing item is
                  // recomputed in place. Client -1 is passed instead of the thread client.
                  moduleRename.hRenameItem(plan, itemDef, itemDef, user, -1, null);
                }
                finally {
                  if(fieldUpdaterAspect != null) fieldUpdaterAspect.endUpdateFields();
                }
              }
            }
          }
          catch (Exception e) {
            // Il ne faut pas bloquer à cette étape.
            LogMgr.publishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renommé.");
          }
        }
      } while(iterator.hasNext());
    }
  }

  /**
   * Fonction de mise à jour de tous les pointages vers un item dans le cas d'un déplacement. Il est alors inutile de refaire la liste des items à renommer, il suffit de les mettre à jour.
   * 
   * @param sourceUri Ancien Uri de l'item
   */
  protected void xRefreshPointers(String sourceUri) throws Exception {
    // 1. Recherche des items qui pointent sur l'item source
    ISearchRequestEditable searchRequest = SrcFeatureSearch.newRequest();
    searchRequest.setMainExpression(new LinkParents().setStartPath(sourceUri));
    HWorkspaceFs wsp = (HWorkspaceFs)getWorkspace();
    Iterator<ISearchResultRow> iterator = SrcFeatureSearch.executeSearch(searchRequest, wsp.findNodeByUri(""));
    // The lock is taken for each row, so other threads can work between rows. Unlinking then
    // relinking rebuilds each pointing item's child links toward the new location.
    while(iterator.hasNext()) {
      // 2. On va tous les mettre à jours
      synchronized (wsp) {
        XItemCache hIRes = wsp.xGetOrCreateItemCache(iterator.next().getRowUri(), false);
        hIRes.xUnlinkChilds();
        hIRes.xLinkChilds();
      }
    }
  }

  // FIELDS
  @Override
  public void fillFields(IFieldsCollector pCollector) throws Exception {
    //Aspect des données du sous-node
    IFieldsProviderAspect subAspectFields = getSubSrcNode().getAspect(IFieldsProviderAspect.TYPE);
    if(subAspectFields != null) subAspectFields.fillFields(pCollector);
    SrcFeatureResponsibility.fillFields(this, pCollector);
    //
    pCollector.startIterate();
    HModuleXul moduleXul = null;
    for(String key = pCollector.nextUnfilledDataKey(); key != null; key = pCollector.nextUnfilledDataKey()) {
      // Keys are compared with == against the ItemDataKeys constants, so a key must be that exact
      // constant instance to match.
      if(key == ItemDataKeys.DATAKEY_TITLE) pCollector.setData(key, fItemCacheData.getItemCache().hGetTitle());
      else if(key == ItemDataKeys.DATAKEY_ITEMSTATUS) {
        synchronized(fItemCacheData.getItemCache().getWsp()) { 
          pCollector.setData(key, fItemCacheData.getItemCache().getPublicStatus());
        }
      }
      else if(key == ItemDataKeys.DATAKEY_ITEMSGN) pCollector.setData(key, fItemCacheData.getItemCache().hGetSignature());
      else if(key == SrcFeatureLifeCycle.DATAKEY_LCSTATE) pCollector.setData(key, getLcState());
      else if(key == SrcFeatureLifeCycle.DATAKEY_LCTRANSITIONPENDING) {
        // The key stays unfilled when no transition is in progress.
        if(isTransitionInProgress()) pCollector.setData(key, true);
      }
      else if(key == SrcFeatureLifeCycle.DATAKEY_LCBY) pCollector.setData(key, getLcBy());
      else if(key == SrcFeatureLifeCycle.DATAKEY_LCDT) pCollector.setData(key, getLcDate());
      else if(key == ItemDataKeys.DATAKEY_UIPACK || key == ItemDataKeys.DATAKEY_UIMODEL) {
        // The XUL module is looked up at most once per call, and only if a UI key is requested. If
        // there is no item type or no module, those keys stay unfilled.
        if(moduleXul == null){
          synchronized(fItemCacheData.getItemCache().getWsp()){
            IHItemType itemType = fItemCacheData.getItemCache().getItemType();
            if(itemType != null) moduleXul = (HModuleXul)itemType.hGetModuleByClass(HModuleXul.class);
          }
        }
        if(moduleXul != null) {
          if(key == ItemDataKeys.DATAKEY_UIPACK) pCollector.setData(key, moduleXul.hGetPackage(xGetUriRes()));
          else pCollector.setData(key, moduleXul.hGetModel(xGetUriRes()));
        }
      }
    }
  }

  /**
   * Null for the item itself. The resource wrapper's version gives the resource's URI to saves and
   * XUL lookups.
   */
  protected String xGetUriRes() {
    return null;
  }

  /****
   * OPERATIONS GERANT LA TRANSFORMATION
   ***/
  
  @Override
  public IByteStream transform(HTransformParams pParams) throws TransformContentException, Exception {
    // For a "facet" transform, the signature module is chosen by the facet parameter and the
    // current item signature. A stream is returned only for a facet node with file content (status
    // 1); otherwise the result is null.
    if(pParams.hGetTransformType().equals("facet")){
      ISgnModule sgnModule = null;
      synchronized (fItemCacheData.getItemCache().getWsp()) {
        XItemCache cache = fItemCacheData.getItemCache();
        sgnModule = cache.getItemType().hGetSgnModule(pParams.hGetValueParam("facet"), cache.hGetSignature());
      }
      if(sgnModule != null && sgnModule instanceof IFacet){
        ISrcNode facetdNode = ((IFacet)sgnModule).getFacet(this, null, pParams);
        if(facetdNode != null && facetdNode.getContentStatus() == 1) return new InputStreamByteStream(facetdNode.newInputStream(false));
      }
      return null;
    }
    else {
      // Fichier de sortie potentiellement temporaire
      File f = xGetItemCacheData().transformAsStream(this, (getContentStatus() == 2), pParams, null);
      if(f == null) return null;
      return new InputStreamByteStream(new FileInputStream(f));
    }
  }
  
  @Override
  public ISrcNode transformAsNode(HTransformParams pParams) throws TransformContentException, Exception{
    if(pParams.hGetTransformType().equals("facet")){
      ISgnModule sgnModule = null;
      synchronized (fItemCacheData.getItemCache().getWsp()) {
        XItemCache cache = fItemCacheData.getItemCache();
        sgnModule = cache.getItemType().hGetSgnModule(pParams.hGetValueParam("facet"), cache.hGetSignature());
      }
      if(sgnModule != null && sgnModule instanceof IFacet){
        return ((IFacet)sgnModule).getFacet(this, null, pParams);
      }
      return null;
    }
    else {
      // Fichier de sortie potentiellement temporaire
      File f = xGetItemCacheData().transformAsStream(this, (getContentStatus() == 2), pParams, null);
      if(f == null) return null;
      return FsMiniFactory.newNodeFromCanonicalFile(f, true);
    }    
  }

  @Override
  public List<ISrcNode> getHistoryNodes() throws Exception {
    return WspSrcNodeHist.getHistoryNodes(fItemCacheData.getItemCache().getWsp(), getSrcUri());
  }

  @Override
  public ISrcNode getHistoryNode(String pHistoryName) throws Exception {
    return WspSrcNodeHist.getHistoryNode(fItemCacheData.getItemCache().getWsp(), getSrcUri(), pHistoryName);
  }

  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    return WspSrcNodeHist.getTrashedNodes(fItemCacheData.getItemCache().getWsp(), getSrcUri());
  }

  @Override
  public ISrcNode getTrashedNode(String pTrashedName) throws Exception {
    return WspSrcNodeHist.getTrashedNode(fItemCacheData.getItemCache().getWsp(), getSrcUri(), pTrashedName);
  }

  @Override
  public List<ISrcNode> getNetVersionNodes() throws Exception {
    return SrcFeatureVersions.getNetVersionNodes(getSubSrcNode());
  }

  @Override
  public void createNetVersion(String pNetVersionName, Map<String, Object> pMetadata) throws Exception {
    SrcFeatureVersions.createNetVersion(getSubSrcNode(), pNetVersionName, pMetadata);    
  }

  //---------------------------------------
  // LIFE CYCLE
  //---------------------------------------

  /**
   * L'état, son auteur, sa date et son historique sont rangés à côté de l'item, dans les données
   * privées du workspace.
   */
  protected WspLifeCycle xGetLifeCycleData() {
    return new WspLifeCycle(fItemCacheData.getItemCache().getWsp(), getSrcUri());
  }

  @Override
  public String getLcBy() throws Exception {
    return xGetLifeCycleData().getLcBy();
  }

  @Override
  public long getLcDate() throws Exception {
    return xGetLifeCycleData().getLcDate();
  }

  @Override
  public String getLcState() throws Exception {
    String vSt = xGetLifeCycleData().getLcState();
    // A null or empty stored state falls back to the default state, first from the save module's
    // life cycle and then from the workspace "lifeCycle" service.
    if (vSt == null || vSt.length() == 0) {
      IHItemType vItemType = getItemType();
      if (vItemType != null) {
        ILifeCycle vLc = vItemType.hGetModuleSave().getLifeCycle();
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

  @Override
  public List<ILifeCycleData> getHistory() throws Exception {
    return xGetLifeCycleData().getHistory();
  }

  @Override
  public void updateLc(String pNewState, long pDate, String pBy, boolean pHistCurrent, ILifeCycleAspect.ILcHistoController pHistoCtrl) throws Exception {
    xGetLifeCycleData().updateLc(pNewState, pDate, pBy, pHistCurrent, pHistoCtrl);
  }

  @Override
  public boolean isTransitionInProgress() throws Exception {
    return xGetLifeCycleData().isTransitionInProgress();
  }

  @Override
  public void startTransition() throws Exception {
    xGetLifeCycleData().startTransition();
  }

  @Override
  public void endTransition() throws Exception {
    xGetLifeCycleData().endTransition();
  }

  /*****
   * Accesseurs
   ******/
  protected IHItemType getItemType() throws Exception {
    synchronized(fItemCacheData.getItemCache().getWsp()){
      return fItemCacheData.getItemCache().getItemType();
    }
  }
  

}
