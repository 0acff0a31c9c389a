/*
 * Holds one workspace item in memory: its type, status, title, signature, sub-items, attributes
 * and problem lists, with most strings packed into one shared character sequence that inner
 * XString views read by offset. Loading goes from the source node, through item-type
 * identification and the save module's hFillItem, into hSaveInCache, which fills the compact
 * arrays and leaves the status at NOTLINKED. xLinkChilds then resolves each Ref or Link attribute
 * to a target XItemCache and threads the XLink into that target's intrusive pointer list, and
 * xComputeItemStatus derives status 1, 2 or 3 from the problems. When this item changes,
 * xValidPointers revalidates the links that point at it, and most methods expect the workspace
 * lock to be held. A status of -99 means nothing is loaded yet, and the first status, type or
 * attribute read loads the item from its source, while the source node and transform cache sit
 * behind a soft reference that is rebuilt on demand.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IItemCache;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.ItemDataKeys;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.itemtype.fs.HItemTypeFs;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.repos.hooks.IChangeItemCache;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XItemCache implements IItemCache{

  //Elapse time between 2 refresh
  static public long sElapseBetweenRefresh = 1500;

  /**
   * Internal status codes next to the public 1 (no problem), 2 (warnings) and 3 (errors) that
   * xComputeItemStatus sets: 21 means attributes are stored but links are not resolved yet, 22
   * marks a failed store that getInternalStatus retries once, and -22 marks an item dropped from
   * the workspace cache; hIsNull counts -22 as non-existent because it is <= -1.
   */
  static public short STATUS_INTERNAL_NOTLINKED = 21;
  static public short STATUS_INTERNAL_ERROR = 22;
  static public short STATUS_INTERNAL_REMOVED = -22;

  /**
   * Deletes depth first, so a directory is emptied before its own delete; listFiles returns null
   * for a plain file, which ends the recursion, and the result reports only whether pFile itself
   * was deleted.
   */
  static protected boolean deleteFiles(File pFile){
    File[] vFiles = pFile.listFiles();
    if(vFiles!=null){
      for(int i=0; i<vFiles.length;i++)
        deleteFiles(vFiles[i]);
    }
    return pFile.delete();
  }

  // *****************************************************************************************
  // *************************************     ATTRIBUTS     *********************************
  // *****************************************************************************************

  private HWorkspaceFs fWsp;

  //Item URI
  protected String fUri = IHItem.URI_NULL;
  
  //Item Id (null if none)
  protected String fId = null;

  //Cache datas
  private SoftReference<XItemCacheData> fExtraDatas = null;

  //Item datas are stored in memory
  //String type with all Strings of the Item
  protected CharSequence  fStrings = null;
  //First pointer to this item (linked list of pointers)
  protected XLink         fFirstPointer = null;

  //Datas
  protected IHItemType      fItemType = null;
  /**
   * -99 means never loaded: getItemType, getInternalStatus, hGetAttrs and hIsNull call
   * xLoadItemFromSource(false) when they see it.
   */
  protected short           fStatusItem = -99;
  /**
   * Source modification time (with children) at the last load or commit; refresh reloads only when
   * the source reports a different value, hRollback sets -1 to force that, and hRemove sets 0.
   */
  protected long            fMemLastModif = -1;
  /**
   * Starts as an XString view into fStrings and is replaced by its String form on the first
   * hGetTitle call.
   */
  protected CharSequence    fTitle = null;
  protected String          fSignature = null;
  /**
   * Flattened pairs of two consecutive values from hGetSubItems: two cells per sub-item, or null
   * when there are none.
   */
  protected String[]        fSubItems = null;

  // Attributs
  // fAttrs contient 4 cases par attribut :
  //    (0) type (String) (1) espace (String) (2) nom (String)
  //    (3) valeur : XString pour un attribut simple, XItemCache$XLink pour un lien ou une ref
  protected Object[] fAttrs = null;

  //L'item s'il possède des problemes de contenu
  protected XProblem fFirstContentProblem = null;

  //Problemes asynchrones (posés par les services du workspace), ajoutés aux problemes de contenu
  protected XProblem fFirstAsyncPb = null;

  // *****************************************************************************************
  // **************************************     PUBLIC      **********************************
  // *****************************************************************************************

  public XItemCache(HWorkspaceFs pWsp, ISrcNode pSrcNode) throws Exception{
    fWsp = pWsp;
    // The cache data is built from the node passed in, so getSource works without a lookup by URI.
    initDatas(pSrcNode);    
    fUri = pSrcNode.getSrcUri();
    // External URIs are registered with the workspace's external items manager; isExternalItem and
    // isGarbageCollectableItem apply the same test.
    if (WspSrcUtil.isExternalUri(fUri)) {
      fWsp.xGetOrCreateExternalItemsMgr().addExternalItem(fUri);
    }
  }

  public WspSrcNodeItem getSource() throws Exception{
    // getDatas may rebuild the soft-referenced data by looking the node up again under fUri.
    return getDatas().getWspSrcNodeItem();
  }

  /**
   * Lecture de l'URI
   * @return (URI)
   */
  public String getUri(){
    return fUri;
  }
  
  public String getId() {
    return fId;
  }

  /**
   * Lecture de la StSubject
   * @return (String)
   */
  public String getUriSs(){
    // Returns URI_NULL when no type is known, which is the case before loading and after hRemove
    // clears fItemType.
    return fItemType==null?IHItem.URI_NULL:fItemType.getUri();
  }

  public HWorkspaceFs getWsp(){
    return fWsp;
  }
  
  public IHItemType getItemType() throws Exception{
    // Loads lazily but does not link, so the returned type may belong to an item still in
    // NOTLINKED state.
    assert Thread.holdsLock(getWsp());
    if(fStatusItem == -99) {
      xLoadItemFromSource(false);
    }  
    return fItemType;
  }

  public XLink getFirstPointer(){
    return fFirstPointer;
  }

  public HItemDef hCreateItemDefFromCache() throws Exception{
    HItemDef vItem = new HItemDef(getWsp(), fUri);
    // getPublicStatus runs first because it can load and link the item or throw, so the title and
    // signature read next reflect that load.
    vItem.fStatus = getPublicStatus();
    vItem.fTitle = hGetTitle();
    vItem.fSignature = hGetSignature();
    vItem.fUriSs = getUriSs();
    vItem.fSrcNode = getSource();
    return vItem;
  }

  public HItemDefVers hCreateItemDefVersFromCache() throws Exception{
    HItemDefVers vItem = new HItemDefVers(getWsp(), fUri);
    vItem.fStatus = getPublicStatus();
    vItem.fTitle = hGetTitle();
    vItem.fSignature = hGetSignature();
    vItem.fUriSs = getUriSs();
    IWspSrc vWspSrc = getSource();
    // This variant uses the modification date including children, while the Net, Res and full item
    // variants use getLastModif of the node alone.
    vItem.fModifDt = vWspSrc != null ? new Date(vWspSrc.getLastModifWithChildren()) : null;
    vItem.fSrcNode = vWspSrc;
    return vItem;
  }
  
  public HItemDefVersNet hCreateItemDefVersNetFromCache(HItemDefVersNet.WNetContext pContext) throws Exception{
    HItemDefVersNet vItem = new HItemDefVersNet(pContext, fUri);
    vItem.fStatus = getPublicStatus();
    vItem.fTitle = hGetTitle();
    vItem.fSignature = hGetSignature();
    vItem.fUriSs = getUriSs();
    IWspSrc vWspSrc = getSource();
    vItem.fModifDt = vWspSrc != null ? new Date(vWspSrc.getLastModif()) : null;
    vItem.fSrcNode = vWspSrc;
    return vItem;
  }

  public HItemDefVersRes hCreateItemDefVersResFromCache() throws Exception{
    HItemDefVersRes vItem = new HItemDefVersRes(getWsp(), fUri);
    vItem.fStatus = getPublicStatus();
    vItem.fTitle = hGetTitle();
    vItem.fSignature = hGetSignature();
    vItem.fUriSs = getUriSs();
    IWspSrc vSrcNode = getSource();
    if (vSrcNode!=null) {
      vItem.fModifDt = new Date(vSrcNode.getLastModif());
      // A content status of 2 marks a folder, whose length is forced to 0 rather than read from
      // the source.
      vItem.fIsFolder = vSrcNode.getContentStatus()==2;
      if(!vItem.fIsFolder)    vItem.fLength = vSrcNode.getContentSize();
      else                    vItem.fLength =0;
    }
    vItem.fSrcNode = vSrcNode;
    return vItem;
  }


  public IHItem hCreateItemFromCache() throws Exception{
    HItem vItem = new HItem(getWsp(), getUri());
    vItem.fStatus = getPublicStatus();
    vItem.fTitle = hGetTitle();
    vItem.fSignature = hGetSignature();
    IWspSrc vWspSrc = getSource();
    vItem.fSrcNode = vWspSrc;
    vItem.fModifDt = vWspSrc != null ? new Date(vWspSrc.getLastModif()) : null;

    vItem.hSetItemType(fItemType);
    // Sub-items are stored as consecutive pairs, so i advances by 2 and i + 1 is always inside the
    // array.
    if (fSubItems != null) {
      for (int i = 0; i < fSubItems.length; i += 2) {
        vItem.hAddSubItem(fSubItems[i], fSubItems[i + 1]);
      }
    }

    if (fAttrs != null) {
      // i advances inside the body, four cells per attribute: type, space and name, then the value
      // cell; with two attributes, fAttrs has 8 cells and i goes 0 to 4, then 4 to 8.
      for (int i = 0; i < fAttrs.length;) {
        IHAttr vAttr = vItem.hAddAttr((String) fAttrs[i++], xGetFieldAttr(i++), xGetFieldAttr(i++));
        // Type checks use reference equality, so they rely on the stored type being the same
        // instance as the literal "Link" or "Ref".
        if (vAttr.hGetTypeAttr() == "Link" || vAttr.hGetTypeAttr() == "Ref") {// Convertir le lien
          // For a link the value cell holds an XLink; its target URI or id, relation parameters
          // and problems are copied onto the attribute.
          XLink vLink = (XLink) fAttrs[i++];
          vAttr.setRefUri(vLink.getRefUriPtd());
          vAttr.hSetParamsRel(vLink.hGetParamsRel());
          XProblem vProblem = vLink.fFirstProblem;
          while (vProblem != null) {
            if (vProblem.fType == XProblem.ERROR) {
              vAttr.hAddError(vProblem.hGetCode(), vProblem.hGetMessage(), vProblem.hGetContent());
            }
            else {// WARNING
              vAttr.hAddWarning(vProblem.hGetCode(), vProblem.hGetMessage(), vProblem.hGetContent());
            }
            vProblem = vProblem.fNext;
          }
        }
        else {// Attr normale (String, ...)
          // For a plain attribute the value cell holds an XString, which xGetFieldAttr replaces in
          // place by its String.
          vAttr.hSetStringValue(xGetFieldAttr(i++));
        }
      }
    }

    //Si erreur de contenu
    XProblem vProblem = fFirstContentProblem;
    while (vProblem != null){
      if (vProblem.fType == XProblem.ERROR) {
        vItem.hAddContentError(vProblem.hGetCode(), vProblem.hGetMessage(), vProblem.hGetContent());
      }
      else {// WARNING
        vItem.hAddContentWarning(vProblem.hGetCode(), vProblem.hGetMessage(), vProblem.hGetContent());
      }
      vProblem = vProblem.fNext;
    }
    xAddContentProblems(vItem, fFirstAsyncPb);
    return vItem;
  }

  /**
   * Any problem type other than ERROR is reported as a warning.
   */
  protected void xAddContentProblems(HItem pItem, XProblem pFirst){
    for (XProblem vProblem = pFirst; vProblem != null; vProblem = vProblem.fNext) {
      if (vProblem.fType == XProblem.ERROR) {
        pItem.hAddContentError(vProblem.hGetCode(), vProblem.hGetMessage(), vProblem.hGetContent());
      }
      else {// WARNING
        pItem.hAddContentWarning(vProblem.hGetCode(), vProblem.hGetMessage(), vProblem.hGetContent());
      }
    }
  }

  /**
   * Synchronized on this object rather than the workspace; an existing problem with the same code
   * is removed first, so codes stay unique, and the new problem is prepended.
   */
  public synchronized void setAsyncPb(String pCode, IItemProblem.EItemProblemType pType, String pMessage, String pContent){
    removeAsyncPb(pCode);
    XProblem vXPb = new XProblem();
    vXPb.fType = pType == IItemProblem.EItemProblemType.ERROR ? XProblem.ERROR : XProblem.WARNING;
    vXPb.fCode = pCode;
    vXPb.fMessage = pMessage;
    vXPb.fContent = pContent;
    vXPb.fNext = fFirstAsyncPb;
    fFirstAsyncPb = vXPb;
  }

  /**
   * pCode must not be null, since equals is called on it; only the first match is unlinked, which
   * is enough because setAsyncPb keeps codes unique.
   */
  public synchronized void removeAsyncPb(String pCode){
    XProblem vPrev = null;
    for (XProblem vProblem = fFirstAsyncPb; vProblem != null; vProblem = vProblem.fNext) {
      if (pCode.equals(vProblem.hGetCode())) {
        if (vPrev == null) fFirstAsyncPb = vProblem.fNext;
        else vPrev.fNext = vProblem.fNext;
        return;
      }
      vPrev = vProblem;
    }
  }

  /**
   * Returns the raw flat array with four cells per attribute, after the same lazy load, link and
   * single retry as getInternalStatus, but without asserting the workspace lock.
   */
  public Object[] hGetAttrs() throws Exception{
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    if(fStatusItem == STATUS_INTERNAL_NOTLINKED){
      xLinkChilds();
    }
    // Same recovery as getInternalStatus: linking happens only if the reload produced a NOTLINKED
    // item.
    if(fStatusItem == STATUS_INTERNAL_ERROR){
      xLoadItemFromSource(true);
      if(fStatusItem == STATUS_INTERNAL_NOTLINKED){
        xLinkChilds();
      }
      if(fStatusItem == STATUS_INTERNAL_ERROR){
        throw LogMgr.newException("Erreur au chargement de l'item "+this);
      }
    }
    return fAttrs;
  }

  public String hGetCode(){
    // Derived from the URI on each call, not cached.
    return HQCode.hGetCodeFromUri(fUri);
  }
  
  public String hGetSignature(){
    return fSignature;
  }
  
  public String hGetSpace(){
    return HQCode.hGetSpaceFromUri(fUri);
  }
  
  /**
   * Lecture du status interne de l'item (erreur, warning ou regular)
   * Possibilité que le status interne soit un status de suppression
   * ou un status definissant la liaison (normalement transparent)
   *
   * @return (short)
   */
  public short getInternalStatus() throws Exception{
    assert Thread.holdsLock(getWsp());
    // Example: after a failed hSaveInCache left status 22, the next call reloads with events, gets
    // 21, links and ends with 1, 2 or 3; if the reload still gives 22, an exception is thrown.
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    if(fStatusItem == STATUS_INTERNAL_NOTLINKED){
      xLinkChilds();
    }
    if(fStatusItem == STATUS_INTERNAL_ERROR){
      xLoadItemFromSource(true); //Met le status à STATUS_INTERNAL_NOTLINKED si ok
      if(fStatusItem == STATUS_INTERNAL_NOTLINKED){
        xLinkChilds();
      }
      if(fStatusItem == STATUS_INTERNAL_ERROR){
        throw LogMgr.newException("Erreur au chargement de l'item "+this);
      }
    }
    return fStatusItem;
  }
  
  /**
   * Lecture du status public
   * le STATUS_INTERNAL_REMOVED est transformé en -1.
   *
   * @return (short)
   */
  public short getPublicStatus() throws Exception{
    // getInternalStatus has already loaded and linked the item, so only the removed code -22 needs
    // remapping, here to -1.
    return getInternalStatus()==STATUS_INTERNAL_REMOVED?(short)-1:fStatusItem;
     
  }

  /**
   * Assure que l'item est bien linké (ses liens actifs)
   *
   * @return (void)
   * @throws Exception
   */
  public void hLinkIfNeeded() throws Exception {
    // Links only an item that is loaded but unlinked and never loads a -99 item; xLinkChilds calls
    // this on the targets of external items.
    if(fStatusItem == STATUS_INTERNAL_NOTLINKED){
      xLinkChilds();
    }
  }

  /**
   * Si c'est un item inexistant, le titre sera null
   * (même si informatif, le titre des items innexistants
   * n'existe pas).
   *
   * @return (String)
   */
  public String hGetTitle(){
    // The view into fStrings is turned into a String once and kept, so later calls return the same
    // instance without copying again.
    if(fTitle==null)
      return null;
    fTitle = fTitle.toString();
    return (String)fTitle;
  }

  /**
   * Indique si l'item existe ou pas.
   */
  public boolean hIsNull() throws Exception {
    if (fStatusItem == -99) {
      xLoadItemFromSource(false);
    }
    // Statuses -1, -2 and -22 all count as non-existent, while an item in error (3) still exists.
    return fStatusItem <= -1;
  }

  // *****************************************************************************************
  // ***************************************     DATAS      **********************************
  // *****************************************************************************************

  public void refresh(boolean pOnlyTheFirstTime) throws Exception{
    XItemCacheData vDatas = getDatas();
    
    // Throttle: with pOnlyTheFirstTime, a refresh within sElapseBetweenRefresh ms is skipped; with
    // a last refresh at 10000 ms and a call at 11000, 9500 <= 10000 so it returns, but at 11600,
    // 10100 > 10000 so it proceeds, and a zero fLastRefresh never skips.
    if (pOnlyTheFirstTime && vDatas.fLastRefresh > 0 && vDatas.fLastRefresh >= System.currentTimeMillis() - sElapseBetweenRefresh)
      return;
    ISrcNode srcNode = vDatas.getWspSrcNodeItem().getSubSrcNode();
    // On a first load the id is set and the item loads without events, unless the workspace forces
    // events for discovered items.
    if (fStatusItem == -99) { // Aucune info en memoire (non chargé)
      setId(srcNode);
      xLoadItemFromSource(false, srcNode, srcNode.getLastModifWithChildren(), -1);
    } else {
      // The source is refreshed first so the modification date compared next is current, and the
      // item reloads with events only when that date changed.
      SrcFeatureRefresh.refresh(srcNode); // Refresh la source
      // Lecture de sa date de modif
      long vLastModif = srcNode.getLastModifWithChildren();
      if (vLastModif != fMemLastModif) { // Si modification alors recréation
        setId(srcNode);
        xLoadItemFromSource(true, srcNode, vLastModif, -1);
      }
    }
    vDatas.fLastRefresh = System.currentTimeMillis();
  }
  
  public void reloadAfterUpdate(int pUpdatedInKey) throws Exception {
    // Unlike refresh, the source is refreshed outside the workspace lock, the id is not
    // reassigned, and pUpdatedInKey is passed on to the events fired by the reload.
    XItemCacheData vDatas = getDatas();
    ISrcNode srcNode = vDatas.getWspSrcNodeItem().getSubSrcNode();
    SrcFeatureRefresh.refresh(srcNode); // Refresh la source
    long vLastModif = srcNode.getLastModifWithChildren();
    synchronized (getWsp()) {
      xLoadItemFromSource(true, srcNode, vLastModif, pUpdatedInKey);
      vDatas.fLastRefresh = System.currentTimeMillis();
    } 
  }
  
  public void hRemove(boolean pFireEvent, int pUpdatedInKey) throws Exception{
    // An item that is already empty and still pointed at stays as it is; an empty item with no
    // pointers goes on to be dropped from the cache.
    if(fStatusItem<=-1 && fFirstPointer!=null) 
      return;
    for (IChangeItemCache vHook : getWsp().getHooks(IChangeItemCache.class))
      vHook.onBeforeRemoveItemCache(this, null);
    if(pFireEvent){
      getWsp().xFireEventItemRemoved(this, null, pUpdatedInKey);
    }
    // Outgoing links are unlinked while fAttrs still holds them, because xUnlinkChilds walks that
    // array to find the targets' pointer lists.
    xUnlinkChilds();
    
    // While other items still point here, the entry stays as an empty placeholder with status -1
    // so their XLinks remain valid, and xValidPointers then revalidates them against the empty
    // item.
    if(fFirstPointer!=null){//Vide l'item mais le garde en cache
      try{
        fStrings = "";
        fStatusItem = -1;
        fItemType = null;
        fAttrs = null;
        fTitle = null;
        fFirstContentProblem = null;
        fMemLastModif = 0;
      }catch(Exception e){
        fStatusItem = STATUS_INTERNAL_ERROR;
        throw (Exception)LogMgr.addMessage(e, "Echec à la suppression d'un item dans le cache.");
      }
      xValidPointers(true);
    } else {
      // With no pointers the entry leaves the workspace cache and is marked -22, which
      // getPublicStatus reports as -1.
      getWsp().xRemoveItemFromCache(this);//Enleve l'item du cache
      fStatusItem = STATUS_INTERNAL_REMOVED;
    } 
    // Transform caches and the workspace's private data for this URI are deleted in both branches.
    xDeleteCaches();
    getWsp().xDeleteAllPrivateData(fUri);
  }
  
  public void hSaveInCache(IHItem pItem, boolean pFireEvent, int pUpdatedInKey) throws Exception{
    // Hooks run before anything changes and may add string attributes to pItem, so the counts read
    // below include them.
    xCallHooksBeforeChange(pItem);
    // Every XString created below records an offset into this pooled builder; the builder goes
    // back to the pool in the finally block, so fStrings must not still point at it by then.
    StringBuilder vSbgc = PoolBuffers.popStringBuilder();
    try{
      // Old links are removed from their targets' pointer lists before fAttrs is overwritten,
      // because afterwards they could no longer be found.
      xUnlinkChilds();

      // fStrings points at the live builder while filling, so the XString views created meanwhile
      // read the text being appended.
      fStrings = vSbgc;
      fFirstContentProblem = null;
      
      // ------------------------------ Datas -----------------------------
      fTitle = xGetCharSeq(vSbgc, pItem.hGetTitle());
      fSignature = pItem.hGetSignature();
      fItemType = pItem.hGetItemType();

      // ---------------------------- SubItem -----------------------------
      int vCpt = pItem.hCountSubItems();
      // hGetSubItems yields two values per sub-item, read here as consecutive pairs into 2 * count
      // cells.
      if(vCpt>0){
        Iterator vIt = pItem.hGetSubItems();
        int vDim=vCpt*2;
        fSubItems = new String[vDim];
        for(int j=0;j<vDim; j+=2){
          fSubItems[j]= (String)vIt.next();
          fSubItems[j+1]= (String)vIt.next();
        }
      }else{
        fSubItems = null;
      }

      // ------------------------------ IHAttr ------------------------------
      vCpt = pItem.hCountAttrs();
      if(vCpt>0){
        int vDim = vCpt *  4;
        // An array of the same length is reused, since every cell is overwritten below.
        if(fAttrs == null || fAttrs.length!=vDim)      fAttrs = new Object[vDim];
        int j=0;
        Iterator vIt = pItem.hGetAttrs();
        while(vIt.hasNext()){
          IHAttr vAttr = (IHAttr)vIt.next();
          String vType = vAttr.hGetTypeAttr();
          fAttrs[j++] = vType;
          // An empty space is stored as the literal "", and other spaces and names are interned so
          // items share one instance per value.
          if(vAttr.hGetSpace()=="")
            fAttrs[j++] = "";
          else
            fAttrs[j++] = vAttr.hGetSpace().intern();
          fAttrs[j++] = vAttr.hGetName().intern();

          // Link attributes get an XLink and Ref attributes an XRef; both keep the target URI or
          // id and relation parameters, and resolving the target is left to xLinkChilds.
          if(vType == "Ref" || vType == "Link"){
            XLink vLink;
            if(vType=="Link"){
              vLink = new XLink(this);
            }else{
              vLink = new XRef(this);
            }
            vLink.fRefUriPtd = vAttr.getRefUri();
            vLink.fParam = xGetCharSeq(vSbgc, vAttr.hGetParamsRel());
            //Pbs
            Iterator vItAttrPbs = vAttr.hGetProblems();
            // Attribute problems are prepended, which reverses their order, and any type other
            // than the identical "Error" string is stored as a warning.
            while(vItAttrPbs.hasNext()){
              IHProblem vPbAttr = (IHProblem)vItAttrPbs.next();
              XProblem vXPb = new XProblem();
              vXPb.fType = vPbAttr.hGetType() == "Error"? XProblem.ERROR : XProblem.WARNING;
              vXPb.fCode = vPbAttr.hGetCode();
              vXPb.fMessage = vPbAttr.hGetMessage();
              vXPb.fContent = vPbAttr.hGetContent();
              vXPb.fNext = vLink.fFirstProblem;
              vLink.fFirstProblem = vXPb;
            }
            
            fAttrs[j++] = vLink;
          }else
            fAttrs[j++] = new XString(vSbgc, vAttr.hGetStringValue());
        }
      }else{
        fAttrs = null;
      }
      //Erreurs et warnings de contenu 
      Iterator vItAttrPbs = pItem.hGetContentProblems();
      while(vItAttrPbs.hasNext()){
        IHProblem vPbAttr = (IHProblem)vItAttrPbs.next();
        XProblem vXPb = new XProblem();
        vXPb.fType = vPbAttr.hGetType() == "Error"? XProblem.ERROR : XProblem.WARNING;
        vXPb.fCode = xGetCharSeq(vSbgc, vPbAttr.hGetCode());
        vXPb.fMessage = xGetCharSeq(vSbgc, vPbAttr.hGetMessage());
        vXPb.fContent = xGetCharSeq(vSbgc, vPbAttr.hGetContent());
        vXPb.fNext = fFirstContentProblem;
        fFirstContentProblem = vXPb;
      }
      
      // The builder's text is copied into an immutable String, so the views stay valid after the
      // builder returns to the pool.
      fStrings = vSbgc.substring(0);//Stockage des Strings
      // Links are resolved immediately only once the workspace has loaded all items successfully;
      // otherwise the item stays NOTLINKED until getInternalStatus, hGetAttrs or hLinkIfNeeded
      // links it.
      fStatusItem = STATUS_INTERNAL_NOTLINKED;
      if(getWsp().fStatusItemLoaded==HWorkspaceFs.STATUS_ALL_ITEM_LOADED_OK){
        xLinkChilds();
      }
      // The update event and cache deletion happen only when events are requested, while pointer
      // revalidation below always runs but fires status events only in that case.
      if(pFireEvent){
        getWsp().xFireEventItemUpdated(pItem, null, pUpdatedInKey);
        xDeleteCaches();//Supprime les caches temporaires
      }
      xValidPointers(pFireEvent); //Pointeurs actifs qui pointent dessus
      getWsp().xUpdateItemType(this, pItem.hGetItemType());
    }catch(Exception e){
      fStrings = null;
      fTitle = null;
      fAttrs = null;
      fStatusItem = STATUS_INTERNAL_ERROR;
      throw (Exception)LogMgr.addMessage(e, "Echec au stockage d'un item dans le cache. (" + pItem.toString() + ")");
    }finally{
      PoolBuffers.freeStringBuilder(vSbgc);
    }
  }
  
  /**
   * Les hooks {@link IChangeItemCache} du wsp reçoivent les nouvelles valeurs de l'item (uri, id, titre,
   * signature, attributs) avant qu'elles ne remplacent celles du cache.
   */
  protected void xCallHooksBeforeChange(IHItem pItem) throws Exception {
    List<IChangeItemCache> vHooks = getWsp().getHooks(IChangeItemCache.class);
    // Without hooks, the snapshot item is never built.
    if (vHooks.isEmpty()) return;
    Item vNewValues = new Item(getWsp(), fUri, fId);
    vNewValues.setTitle(pItem.hGetTitle());
    vNewValues.setSignature(pItem.hGetSignature());
    Iterator vIt = pItem.hGetAttrs();
    while (vIt.hasNext()) {
      IHAttr vAttr = (IHAttr) vIt.next();
      // Un lien est une référence pour les items de eu.velvevo.wsp.item.
      boolean vRef = vAttr.hGetTypeAttr() == "Ref" || vAttr.hGetTypeAttr() == "Link";
      // Links become TYPE_REF in the snapshot, and the attribute space is not carried over, only
      // the name.
      IItemAttr vNewAttr = vNewValues.addAttr(vRef ? IItemAttr.TYPE_REF : vAttr.hGetTypeAttr(), vAttr.hGetName(), null);
      if (vRef) vNewAttr.setRefUri(vAttr.getRefUri());
      else vNewAttr.setStringValue(vAttr.hGetStringValue());
    }
    for (IChangeItemCache vHook : vHooks)
      vHook.onBeforeChangeItemCache(this, vNewValues);
    // Les attributs chaîne que les hooks ajoutent (ex. le ctId d'un nouvel item) vont à l'item.
    Iterator<IItemAttr> vAdded = vNewValues.getAttrs();
    // As many entries are skipped as pItem had attributes, leaving only those the hooks appended
    // after the copies made above.
    for (int i = pItem.hCountAttrs(); i > 0; i--) vAdded.next();
    while (vAdded.hasNext()) {
      IItemAttr vAttr = vAdded.next();
      // Only string attributes are copied back to pItem, with an empty space; the loop bound was
      // read before these additions, so they do not change it.
      if (IItemAttr.TYPE_STRING.equals(vAttr.getAttrType())) pItem.hAddAttr(vAttr.getAttrType(), "", vAttr.getAttrName()).hSetStringValue(vAttr.getStringValue());
    }
  }

  public void hCommit(IHItem pItem) throws Exception{
    XItemCacheData vDatas = getDatas();
    // Recording the current source date as fMemLastModif keeps the next refresh from reloading the
    // item just written.
    vDatas.fLastRefresh = System.currentTimeMillis();
    IWspSrc vWspSrcItem = vDatas.getWspSrcNodeItem();
    ISrcNode vSrcNode = vWspSrcItem.getSubSrcNode();
    fMemLastModif = vSrcNode.getLastModifWithChildren();
    IFieldsUpdaterAspect vAspectUpdater = vSrcNode.getAspect(IFieldsUpdaterAspect.TYPE);
    // When the source node supports field updates, the item object is pushed with its source set;
    // a failure is logged and not rethrown, so the commit still counts as done.
    if (vAspectUpdater != null) {
      try {
        ((HItem)pItem).fSrcNode = vWspSrcItem;
        vAspectUpdater.updateField(ItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
      }catch (Exception e) {
        LogMgr.publishException(e, "Save item datas failed for : " + pItem.getUri());
      }
    }
  }  

  public void hRollback(IHItem pItem) throws Exception {
    // -1 makes the next refresh see a different date and reload the item from source.
    fMemLastModif = -1;
  }
  
  public void setId(ISrcNode pSrcNode) throws Exception {
    assert Thread.holdsLock(getWsp());
    setId(SrcFeatureIds.getOrCreateSrcId(pSrcNode));
  }

  /**
   * Keeps the workspace's fItemsById map in step with fId: a new id is added, a null id removes
   * the old one, an equal id changes nothing, and a change from "a" to "b" removes "a" and puts
   * "b".
   */
  public void setId(String pId) throws Exception {
    if (fId == null && pId == null) {
      return;
    }
    if (fId == null && pId != null) {
      getWsp().fItemsById.put(pId, this);
    } else if (pId == null) {
      getWsp().fItemsById.remove(fId);
    } else if (pId.equals(fId)) {
      return;
    } else {
      Map<String, XItemCache> vItemsById = getWsp().fItemsById;
      vItemsById.remove(fId);
      vItemsById.put(pId, this);
    }
    fId = pId;
  }

  /**
  * Retourne les données de cache, en les recréant si nécessaire.
  *
  * @return XItemCacheData
  * @throws Exception
  */
  public XItemCacheData getDatas() throws Exception{
    // The soft reference may be cleared under memory pressure; the data is then rebuilt from the
    // node found by fUri under the workspace's root source node.
    XItemCacheData vXCache = fExtraDatas.get();
    if(vXCache==null)  vXCache = initDatas(getWsp().fSubSrcNode.findNodeByUri(fUri));
    return  vXCache;
  }

  /**
   * Retourne le cache s'il existe ou null.
   *
   * @return XItemCacheData
   */
  public XItemCacheData getDatasIfExist() {
    // Unlike getDatas, this never rebuilds the data and returns null after the soft reference is
    // cleared.
    return   fExtraDatas.get();
  }

  /**
   * Each call replaces the soft reference, so earlier cache data is no longer reachable through
   * this item.
   */
  protected XItemCacheData initDatas(ISrcNode pSrcNode) {
    XItemCacheData vXCache;
    vXCache = new XItemCacheData(this, pSrcNode);
    fExtraDatas = new SoftReference<XItemCacheData>(vXCache);
    return  vXCache;
  }

  // *****************************************************************************************
  // ***************************************     DIVERS      *********************************
  // *****************************************************************************************


  public String toString(){
    return "<itemCache uri=\""+getUri()+"\"/>";
  }

  public TransfCacheMgr xGetCacheMgr() throws Exception{
    return getDatas().getTransfCacheMgr();
  }

  // *****************************************************************************************
  // *************************************     PROTECTED     *********************************
  // *****************************************************************************************

  protected XString xGetCharSeq(StringBuilder pBuffer, String pString){
    // Null passes through as null, so an absent value stays absent instead of becoming an empty
    // view.
    if(pString==null)
      return null;
    else
      return new XString(pBuffer, pString);
  }
  
  /**
   * Replaces the cell's XString with its String so later reads return the same instance; space and
   * name cells already hold Strings and are stored back unchanged.
   */
  protected String xGetFieldAttr(int pIdField){
    fAttrs[pIdField]= fAttrs[pIdField].toString();
    return (String)fAttrs[pIdField];
  }

  /**
   * Recherche le XLink dans la table aAttrs
   * @param pLink
   * @return L'index ou -1
   */
  public int xGetIndexAttrPointer(XLink pLink){
    // Only value cells (3, 7, 11 and so on) are compared, by identity; the returned index points
    // at the value, so the space is at index - 2 and the name at index - 1, e.g. a link in the
    // second attribute gives 7, space 5, name 6.
    for(int j=3; j< fAttrs.length; j+=4){
      if(fAttrs[j] == pLink){
        return j;
      }
    }
    return -1;
  }

  public void xLinkChilds() throws Exception{
    assert Thread.holdsLock(getWsp());
    if(fAttrs!=null){
      for(int i=0;i<fAttrs.length;i+=4){
        if(fAttrs[i] == "Ref" || fAttrs[i] == "Link"){//Lien
          XLink vLink = (XLink)fAttrs[i+3];
          String vUriPtd = vLink.getRefUriPtd();
          XItemCache vItemTarget;
          // An id target is looked up without creating it and may be null, while a URI target is
          // fetched or created, so a link to an unknown URI gets a placeholder entry.
          if (SrcFeatureIds.isSrcId(vUriPtd)) {
            vItemTarget = getWsp().xGetItemCacheById(vUriPtd, false);
          }
          else {
            vItemTarget = getWsp().xGetOrCreateItemCache(vUriPtd, false);
          }
          vLink.setPtd(vItemTarget);
          if(vItemTarget!=null){
            // The link is prepended to the target's pointer list, except for self-links, which are
            // never threaded and so never revisited by this item's xValidPointers.
            if(vItemTarget!=this){ //Ajout en debut de la liste la la pointés (si auto pointage, OSEF!!)
              vLink.fNextPointer = vItemTarget.fFirstPointer;
              vItemTarget.fFirstPointer = vLink;
            }
            // For an external item, targets are linked eagerly once workspace loading has started.
            if(getWsp().hGetStatusItemLoaded() != HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO){
              if (isExternalItem()) {
                vItemTarget.hLinkIfNeeded();
              }
            }
          }
          // Every link is validated, including one whose target is null, and the problems it
          // records feed the status computed next.
          xValidAttr(this.xGetFieldAttr(i+1), this.xGetFieldAttr(i+2), vLink, vItemTarget);
        }
      }
    }
    xComputeItemStatus();
  }

  protected void xRelinkOnMovedId(XItemCache pTargetTo) {
    XLink vPtor = fFirstPointer;
    XLink vPtorPrecedent = null;
    while(vPtor != null) {
      // The next pointer is saved first because moving a link to pTargetTo's list overwrites its
      // fNextPointer; only id-based links move, and URI-based ones stay.
      XLink vNextPtor = vPtor.fNextPointer;
      if(vPtor.isRefById()) {
        if(vPtorPrecedent != null) {
          vPtorPrecedent.fNextPointer = vNextPtor;
        }else {
          fFirstPointer = vNextPtor;
        }
        vPtor.setPtd(pTargetTo);
        if(pTargetTo != null) {
          XLink vNextOfTarget = pTargetTo.fFirstPointer;
          pTargetTo.fFirstPointer = vPtor;
          vPtor.fNextPointer = vNextOfTarget;
        }else {
          vPtor.fNextPointer = null;
        }
      }
      vPtor = vNextPtor;
    }
  }


  /**
  * Charge l'item à partir de ses source, sans claculer ses liens.
  *
  * @return void
  * @throws Exception
  */
  protected void xLoadItemFromSource(boolean pFireEvent) throws Exception{
    XItemCacheData vCache = getDatas();
    ISrcNode srcNode = vCache.getWspSrcNodeItem().getSubSrcNode();
    // Without a source node nothing is loaded and the status is left as it was, e.g. still -99.
    if(srcNode==null)
      return;
    xLoadItemFromSource(pFireEvent, srcNode, srcNode.getLastModifWithChildren(), -1);
    vCache.fLastRefresh = System.currentTimeMillis();
  }
  
  /**
   * Charge l'item à partir de ses source, sans claculer ses liens.
   *
   * @return void
   * @throws Exception
   */
  protected void xLoadItemFromSource(boolean pFireEvent, ISrcNode srcNode, long pLastModif, int pUpdatedInKey) throws Exception {
    assert Thread.holdsLock(getWsp());

    // Events are also fired when the workspace asks for discovered items to be announced.
    boolean vFireEvent = pFireEvent || getWsp().fFireDiscoveredItems;

    int contentStatus = srcNode.getContentStatus();

    // A content status of -1 or lower means the source is gone, so the item is removed; -2 is then
    // kept as the status over the -1 or -22 set by hRemove.
    if (contentStatus <= -1) { // Source inexistante
      hRemove(vFireEvent, pUpdatedInKey);
      if (contentStatus == -2)
        fStatusItem = -2;
    }
    else {
      // A stream is opened only for content status 1; for other statuses identification runs
      // without one.
      InputStream vInStream = contentStatus == 1 ? srcNode.newInputStream(false) : null;
      HStreamHandler vStreamHandler = vInStream != null ? new HStreamHandler(vInStream) : null;

      try {
        HItemDef vItemDef = new HItemDef(getWsp(), fUri);
        IHItemType vItemType = HTreatIdentif.findItemType(getWsp(), vItemDef.getUri(), null, vStreamHandler);

        if (vItemType != null) {
          
          // A file source identified as a folder-type item is converted to a folder when the
          // rights check passes; the stream is closed first, and a failed conversion is logged
          // while loading continues without a stream.
          if(contentStatus == 1 && vItemType.hGetContentStatus() == 2) {
            if(SrcFeatureRights.isAllowed(srcNode, 72)) {
              try {
                vStreamHandler.hCloseAndPurgeCache();
                vStreamHandler = null;
                HContentAccessFs.transformFileToFolder(srcNode, srcNode.getSrcName());
              } catch (Exception e) {
                LogMgr.publishException(e,"File to folder transformation failed: %s", srcNode.getSrcUri());
              }
            }
          }
          
          IHItem vItem = vItemType.hGetModuleSave().hFillItem(vItemDef, null, vStreamHandler, null);
          hSaveInCache(vItem, vFireEvent, pUpdatedInKey);        
        } else { // Aucun type de source si il n'y a pas d'erreur
          fStatusItem = 3;
          if (vFireEvent)
            getWsp().xFireEventItemStatus(this);
          xValidPointers(vFireEvent);
        }
      }
      catch (Exception e) { // Erreur au traitement "normal"
        // Any failure, including one thrown by hSaveInCache after it set 22, ends as status 3
        // here, so no later getInternalStatus retry happens.
        LogMgr.publishException(e, "Echec au traitement d'un item : " + getUri(), ILogMsg.LogType.Warning);
        fStatusItem = 3;
        if (vFireEvent)
          getWsp().xFireEventItemStatus(this);
        xValidPointers(vFireEvent);
      }
      finally {
        if(vStreamHandler != null) {
          // Closes the handler on every path where it is still open, including after a failed
          // fill.
          vStreamHandler.hCloseAndPurgeCache();
        }
      }
      // The date is recorded even after an error, so refresh does not reload until the source
      // changes again.
      fMemLastModif = pLastModif;
    } 
  }

  /**
   * The first ERROR, in content or in any link, gives 3; otherwise any problem gives 2, e.g. one
   * link holding only a warning; otherwise the status is 1; asynchronous problems are not counted.
   */
  protected void xComputeItemStatus() {
    //Vérifie les erreurs.
    boolean vWarningFound = fFirstContentProblem != null;
    XProblem vProblem = fFirstContentProblem;
    while (vProblem != null) {
      if (vProblem.fType == XProblem.ERROR) {
        fStatusItem = 3;
        return;
      }
      vProblem = vProblem.fNext;
    }

    if (fAttrs != null) {
      for (int i = 0; i < fAttrs.length; i += 4) {
        if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") { // Lien
          vProblem = ((XLink) fAttrs[i + 3]).fFirstProblem;
          vWarningFound = vWarningFound || vProblem != null;
          while (vProblem != null) {
            if (vProblem.fType == XProblem.ERROR) {
              fStatusItem = 3;
              return;
            }
            vProblem = vProblem.fNext;
          }
        }
      }
    }
    if (vWarningFound)
      fStatusItem = 2;
    else
      fStatusItem = 1;
  }
  
  protected void xDeleteCaches(){
    // With the data loaded the caches are cleared through it; otherwise the directory
    // fTransfCache/fUri is deleted from disk directly.
    XItemCacheData contentData = getDatasIfExist();
    if(contentData!=null){
      contentData.deleteCaches();//Supprime les caches temporaires
    }else{
      deleteFiles(new File(getWsp().fTransfCache, fUri));
    }
  }

  public void xUnlinkChilds() throws Exception{
    // Nothing is done while NOTLINKED, because links are only added to targets' lists by
    // xLinkChilds; each link is removed from its target's list by identity, first match only, and
    // fPtd is left as it was.
    if (fAttrs != null && fStatusItem != STATUS_INTERNAL_NOTLINKED) {
      for (int i = 0; i < fAttrs.length; i += 4) {
        if (fAttrs[i] == "Ref" || fAttrs[i] == "Link") {// Lien
          XLink vLink = (XLink) fAttrs[i + 3];
          XItemCache vItemCache = vLink.fPtd;
          if (vItemCache != null) {
            //Supprime le lien
            XLink vPtor = vItemCache.fFirstPointer;
            XLink vPtorPrecedent = null;
            while(vPtor != null) {
              if(vPtor == vLink) {
                if(vPtorPrecedent != null) {
                  vPtorPrecedent.fNextPointer = vPtor.fNextPointer;
                }else {
                  vItemCache.fFirstPointer = vPtor.fNextPointer;
                }
                break;
              }
              vPtorPrecedent = vPtor;
              vPtor = vPtor.fNextPointer;
            }
          }
        }
      }
    }
  }

  
  
  /**
   * Revalide un lien de l'item via son HItemTypeFs, après avoir vidé ses problèmes.
   * 
   * @param pAttrSpace l'espace de l'attribut
   * @param pAttrName le nom de l'attribut
   * @param pLink le lien à valider
   * @param pItemTarget l'item pointé
   * @throws Exception
   */
  public void xValidAttr(String pAttrSpace, String pAttrName, XLink pLink, XItemCache pItemTarget) throws Exception {
    // Problems are cleared first so that wValidLinks rebuilds them for the current target rather
    // than adding to the old ones.
    pLink.fFirstProblem = null;
    ((HItemTypeFs) fItemType).wValidLinks(pAttrSpace, pAttrName, pLink, pItemTarget);
  }

  /**
   * Each incoming link is revalidated against this item by way of its owner's space and name
   * cells; owners that are already linked then get their status recomputed, with an event only
   * when it changed, e.g. from 1 to 3 after this item was emptied.
   */
  public void xValidPointers(boolean pFireEvent) throws Exception {
    XLink vPtor = fFirstPointer;
    if (vPtor != null) {
      while (vPtor != null) {
        short vOldStatus = vPtor.fItem.fStatusItem;
        int vIdxAttrPtor = vPtor.fItem.xGetIndexAttrPointer(vPtor);
        vPtor.fItem.xValidAttr(vPtor.fItem.xGetFieldAttr(vIdxAttrPtor - 2), vPtor.fItem.xGetFieldAttr(vIdxAttrPtor - 1), vPtor, this);
        if (vPtor.fItem.fStatusItem != STATUS_INTERNAL_NOTLINKED) { // Item pointeur déjà linké : recalcul de son status
          vPtor.fItem.xComputeItemStatus();
          if ((pFireEvent) && (vOldStatus != vPtor.fItem.fStatusItem)) {
            getWsp().xFireEventItemStatus(vPtor.fItem);
          }
        }        
        vPtor = vPtor.fNextPointer;
      }
    }
  }

  /**
   * Uses the same external-URI test as isExternalItem.
   */
  public boolean isGarbageCollectableItem() {
    return WspSrcUtil.isExternalUri(fUri);
  }
  
  public boolean isExternalItem() {
    return WspSrcUtil.isExternalUri(fUri);
  }
  
  // ***************************************************************************
  // **************************************     XBGC      **********************
  // ***************************************************************************

  
  public class XString implements CharSequence{
    /**
     * Offset and length into the enclosing item's current fStrings, so a view reads correctly only
     * while fStrings holds the text it was appended to.
     */
    int fStart;
    int fLength;

    public XString(int pStart, int pLength){
      fStart = pStart;
      fLength = pLength;
    }

    /**
     * Appends and records the offset: with "abc" already in the buffer, appending "de" gives start
     * 3 and length 2.
     */
    public XString(StringBuilder pBuffer, String pString){
      fStart = pBuffer.length();
      fLength = pString.length();
      pBuffer.append(pString);
    }

    public char charAt(int pIndex){
      return fStrings.charAt(fStart+pIndex);
    }

    public int length(){
      return fLength;
    }

    /**
     * Indices are relative to the view and shifted by fStart, with no check against fLength.
     */
    public CharSequence subSequence(int pStart, int pEnd){
      return fStrings.subSequence(pStart+fStart, pEnd + fStart);
    }

    public String toString(){
      return fStrings.subSequence(fStart, fStart + fLength).toString();
    }
  }


  /**
   * One link or reference attribute of fItem, which is also a node in the intrusive pointer list
   * of the item it points to.
   */
  public static class XLink {
    public XItemCache fItem   = null;         //Item qui définie le lien
    public CharSequence fParam = null; //Paramétres de relation
    public XProblem fFirstProblem = null;
    /**
     * Holds either a URI or a source id; isRefById tells which, and xLinkChilds resolves it
     * accordingly.
     */
    public String fRefUriPtd = null; //L'uri ou l'id pointé d'origine
    public XItemCache fPtd = null;    //Item pointé
    /**
     * Next link in fPtd's list of incoming pointers, or null at its end.
     */
    public XLink fNextPointer = null; //Pointeur suivant dans la liste des pointeurs de fPtd


    public XLink(XItemCache pItem){
      fItem = pItem;
    }
    
    /**
     * Problems are appended at the tail in call order, and any type other than "Warning" becomes
     * an error.
     */
    public void addProblem(String pProblemType, String pCode, String pMessage, String pContent) {
      XProblem vProblem = new XProblem();
      vProblem.fType = "Warning".equals(pProblemType)?XProblem.WARNING:XProblem.ERROR;
      vProblem.fCode = pCode;
      vProblem.fMessage=pMessage;
      vProblem.fContent=pContent;
      if(fFirstProblem==null){
        fFirstProblem = vProblem;
      }else{
        XProblem vLastProblem = fFirstProblem;
        while(vLastProblem.fNext!=null){
          vLastProblem=vLastProblem.fNext;
        }
        vLastProblem.fNext = vProblem;
      }
    }
    
    public String getRefUriPtd() {
      return fRefUriPtd;
    }

    /**
     * Nom de l'attribut de fItem qui porte ce lien (à lire sous le verrou du workspace).
     */
    public String getRefName() {
      // The name sits one cell before the value cell found by identity; fAttrs must still hold
      // this link.
      return fItem.xGetFieldAttr(fItem.xGetIndexAttrPointer(this) - 1);
    }
    
    public boolean isRefById() {
      return SrcFeatureIds.isSrcId(fRefUriPtd);
    }
    
    /**
     * Converted once to a String and kept.
     */
    public String hGetParamsRel(){
      if(fParam!=null)
        fParam = fParam.toString();
      return (String)fParam;
    }
    
    /**
     * When the stored reference equals the target's URI or id, it takes the target's String
     * instance so the link shares that instance.
     */
    public void setPtd(XItemCache pPtd) {
      fPtd = pPtd;
      // Reprend l'instance de l'uri ou de l'id de l'item pointé si fRefUriPtd lui est égal
      if(pPtd != null) {
        if(fRefUriPtd.equals(pPtd.getUri())) {
          fRefUriPtd = pPtd.getUri();
        }else if(fRefUriPtd.equals(pPtd.getId())) {
          fRefUriPtd = pPtd.getId();
        }
      }
    }
  }
  
  /**
   * Separate class so that a Ref attribute can be told apart from a Link by its runtime type.
   */
  public static class XRef extends XLink{
    public XRef(XItemCache pItem){
      super(pItem);
    }
  }

  public static class XProblem{
    public static byte ERROR = 1;
    public static byte WARNING = 2;
    /**
     * 0 until set; hGetType reports any value other than ERROR, 0 included, as "Warning".
     */
    public byte fType = 0; //XProblemType.
    public CharSequence fCode = null;
    public CharSequence fMessage = null;
    public CharSequence fContent = null;
    public XProblem fNext = null;

    /**
     * Each getter converts its view to a String once and keeps that String.
     */
    public String hGetCode(){
      if(fCode!=null)    fCode = fCode.toString();
      return (String)fCode;
    }

    public String hGetContent(){
      if(fContent != null)    fContent = fContent.toString();
      return (String)fContent;
    }

    public String hGetMessage(){
      if(fMessage != null)    fMessage = fMessage.toString();
      return (String)fMessage;
    }

    public String hGetType(){
      if(fType == ERROR)  return "Error";
      return "Warning";
    }
  }


  /**
   * Fills a link's problem list from pb elements, read from their typ, cd and msg attributes and
   * appended in document order; text inside a pb is added to its message.
   */
  static public class XProblemSaxHandler extends DefaultHandler{
    
    protected XLink  fLink = null;
    protected XProblem fCurrentPb = null;

    public XProblemSaxHandler(XLink pLink){
      fLink = pLink;
    }

    /**
     * Text outside a pb element is ignored; text inside is appended to the message, which here
     * always holds a String.
     */
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException{
      if(fCurrentPb == null) return;
      if(fCurrentPb.fMessage!=null){
        fCurrentPb.fMessage = new StringBuilder(fCurrentPb.fMessage.length()+pLength).append((String)fCurrentPb.fMessage).append(pCh, pStart, pLength).toString();
      }else{
        fCurrentPb.fMessage = new String(pCh, pStart, pLength);
      }
    }

    public void endElement(String pUri, String pLocalName, String pQname) throws SAXException{
      // Any end element closes the current problem, so text after a nested child ends is not
      // added.
      fCurrentPb=null;
    }

    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException{
      if(localName.equals("pb")){
        fCurrentPb = new XProblem();
        fCurrentPb.fType = "Warning".equals(attributes.getValue("typ"))?XProblem.WARNING:XProblem.ERROR;
        fCurrentPb.fCode = attributes.getValue("cd");
        fCurrentPb.fMessage = attributes.getValue("msg");
        if(fLink.fFirstProblem==null){
          fLink.fFirstProblem = fCurrentPb;
        }else{
          XProblem vPb = fLink.fFirstProblem;
          while(vPb.fNext!=null)
            vPb=vPb.fNext;
          vPb.fNext = fCurrentPb;
        }
      }
    }
  }

  
  // --- Attributs courants, pour les services du workspace ---

  /**
   * Valeur de l'attribut de ce nom telle que le cache la tient, sans charger l'item : String pour un
   * attribut simple, XLink pour un lien ou une ref ; null si l'item n'est pas chargé ou n'a pas cet
   * attribut.
   */
  public synchronized Object getCurrentAttr(String pName) {
    // Synchronized on this object and never loads the item; the first attribute whose name cell
    // matches is used, and a plain value is converted in place to its String.
    if (fAttrs == null) return null;
    for (int i = 0; i < fAttrs.length; i += 4) {
      if (pName.equals(fAttrs[i + 2].toString())) {
        return fAttrs[i + 3] instanceof XLink ? fAttrs[i + 3] : xGetFieldAttr(i + 3);
      }
    }
    return null;
  }
}
