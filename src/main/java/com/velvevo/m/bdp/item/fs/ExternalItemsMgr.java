package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Classe permettant de gérer et de nettoyer la liste des items externes chargés dans l'espace de travail.<br/>
 * Ici, on va maintenir une liste des items à vérifier, lorsque l'un d'eux n'est plus pointé par un item interne, il est retiré de cette liste
 * et de l'espace de travail.
 */
public class ExternalItemsMgr {
  protected HWorkspaceFs fWsp;

  /**
   * Un tableau contenant les Uri des items utilisés par le workspace et pour lesquels il faut vérifier s'ils sont encore utilisés.
   */
  protected String[] fUrisToCheck;
  protected int fUrisToCheckCount;

  public ExternalItemsMgr(HWorkspaceFs pWsp) {
    fWsp = pWsp;
    fUrisToCheck = new String[32];
    fUrisToCheckCount = 0;
  }

  /**
   * The caller must already hold the lock on the workspace. The same URI may be added more than
   * once. The array grows by 128 when full, e.g. 32 then 160.
   */
  public void addExternalItem(String pUri) {
    assert Thread.holdsLock(fWsp);
    if(fUrisToCheckCount == fUrisToCheck.length){
      String[] vNewArray = new String[fUrisToCheck.length + 128];
      System.arraycopy(fUrisToCheck, 0, vNewArray, 0, fUrisToCheckCount);
      fUrisToCheck = vNewArray;
    }
    fUrisToCheck[fUrisToCheckCount++] = pUri;
  }

  /**
   * Items are loaded into the cache first so their pointers exist before executeGc runs; an item
   * not in memory there would be dropped from the list. Sources are deduplicated and ordered by
   * the search row comparator.
   */
  public Iterator<IWspSrc> getExternalsItemsInUse() {
    // On inflate tous les items pour avoir les pointeurs correct
    synchronized (fWsp) {
      int vCount = fUrisToCheckCount;
      for (int i = 0; i < vCount; i++) {
        try {
          fWsp.xGetItemCache(fUrisToCheck[i]);
        } catch (Exception ex) {
          // A failing load is logged and skipped so the remaining URIs still load.
          LogMgr.publishException(ex);
        }
      }
    }

    // On supprime de la liste les items sans aucun pointeur
    executeGc();

    // On transforme les items en sources et on accumule ces sources
    // On utilise une map triée pour dédoublonner les sources
    TreeMap<IWspSrc, IWspSrc> vMap = new TreeMap<IWspSrc, IWspSrc>(ISearchResultRow.COMPARATOR_SRCNODE);
    synchronized (fWsp) {
      int vCount = fUrisToCheckCount;
      for (int i = 0; i < vCount; i++) {
        try {
          XItemCache vItem = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]);
          if (vItem != null) {
            IWspSrc vWspSrcNode = vItem.getDatas().getWspSrcNodeItem();
            if(vWspSrcNode != null) vMap.put(vWspSrcNode, vWspSrcNode);
          }
        } catch (Exception ex) {
          LogMgr.publishException(ex);
        }
      }
    }

    return vMap.keySet().iterator();
  }

  public void executeGc() {
    synchronized (fWsp) {
      if(fUrisToCheckCount == 0) return;

      // On détermine pour chaque item externe si un pointeur depuis un item interne existe
      boolean[] vHasParentRef = new boolean[fUrisToCheckCount];
      HashSet<String> vLinkedUriMarked = new HashSet<String>();
      // A URI already reached through Ref or Link from a kept item counts as referenced without
      // checking its pointers. A slot marked by a later one is kept too.
      for (int i = 0; i < fUrisToCheckCount; i++) {
        if(fUrisToCheck[i] == null) continue;
        if(!vHasParentRef[i]){
          if(vLinkedUriMarked.contains(fUrisToCheck[i])){
            vHasParentRef[i] = true;
          } else {
            try {
              XItemCache vItemCache = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]);
              if(vItemCache == null){
                // Not in memory: the slot is cleared, so the URI leaves the list without being
                // removed from the workspace.
                fUrisToCheck[i] = null;
              } else {
                // On cherche un pointeur provenant d'un item non externe
                XItemCache.XLink vPointer = vItemCache.fFirstPointer;
                while(vPointer!=null){
                  if(!vPointer.fItem.isExternalItem()){
                    vHasParentRef[i] = true;
                    markLinkedItems(vLinkedUriMarked, vItemCache);
                    break;
                  }
                  vPointer = vPointer.fNextPointer;
                }
              }
            } catch (Exception ex) {
              // If the check throws, the slot stays unreferenced and the item is removed below.
              LogMgr.publishException(ex);
            }
          }
        }
      }

      // On supprime tous les items externes isolés de la liste et de l'espace de travail
      int vNextOffset = 0;
      // Compacts in place: vNextOffset never passes i, so no unread slot is overwritten.
      for (int i = 0; i < fUrisToCheckCount; i++){
        if(fUrisToCheck[i] == null) continue;

        if(vHasParentRef[i] || vLinkedUriMarked.contains(fUrisToCheck[i])){
          // On le conserve dans la liste
          fUrisToCheck[vNextOffset++] = fUrisToCheck[i];
        } else {
          // On le supprime de l'espace de travail
          try {
            XItemCache vItemCache = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]);
            if(vItemCache != null) vItemCache.hRemove(true, -1);
          } catch (Exception ex) {
            LogMgr.publishException(ex, "Remove extrenal item failed : " + fUrisToCheck[i]);
          }
        }
      }

      // On réduit la place des items externes
      if(vNextOffset < fUrisToCheck.length - 256){
        // Shrinks only with more than 256 free slots and keeps 128 spare: 416 slots with 100 kept
        // become 228.
        String[] vNewArray = new String[vNextOffset + 128];
        System.arraycopy(fUrisToCheck, 0, vNewArray, 0, vNextOffset);
        fUrisToCheck = vNewArray;
      }
      fUrisToCheckCount = vNextOffset;
    }
  }

  /**
   * fAttrs holds groups of four entries: a kind compared by reference with the literals "Ref" or
   * "Link", and at offset 3 the XLink. Recursion stops at URIs already in the set, so link cycles
   * end.
   */
  protected void markLinkedItems(HashSet<String> pLinkedUriMarked, XItemCache pItemCache) {
    if(pItemCache.fAttrs==null) return;
    int i = 0;
    while(i < pItemCache.fAttrs.length){
      if(pItemCache.fAttrs[i] == "Ref" || pItemCache.fAttrs[i] == "Link"){
        XItemCache.XLink vLink = ((XItemCache.XLink)pItemCache.fAttrs[i+3]);
        XItemCache vPtdItem = vLink.fPtd;
        if(vPtdItem != null && pLinkedUriMarked.add(vPtdItem.getUri())) // Si on vient de l'ajouter, on avance dans les références liées
          markLinkedItems(pLinkedUriMarked, vPtdItem);
      }
      i += 4;
    }
  }


}
