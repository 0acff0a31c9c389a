package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This class manages GC on external items present in Workspace.
 * The GC external items is performed in the following way :
 * <ul>
 * <li>For each external item in list, check if in memory and if a 'ref in' link from a non external item exists. If true, don't gc
 * and mark all reachables items {@link #markLinkedItems(HashSet, XItemCache)}.</li>
 * <li>External items in list that are marked are not gc.</li>
 * </ul>
 */
public class ExternalItemsMgr {
  
  protected HWorkspaceFs fWsp;
  
  /**
   * Slots past the count are unused. Inside executeGc, slots below it may be null. The same URI
   * can appear more than once, since additions are not deduplicated.
   */
  protected String[] fUrisToCheck;
  protected int fUrisToCheckCount;
  protected volatile boolean fGcNeeded;
  
  public ExternalItemsMgr(HWorkspaceFs pWsp) {
    fWsp = pWsp;
    fUrisToCheck = new String[32];
    fUrisToCheckCount = 0;
  }
  
  /**
   * Add an external item uri to a list of possible orphan external items. When gc of external items will be execute, the item will be
   * remove if there's have no userDependance.
   * @param pUri
   */
  public void addExternalItem(String pUri) {
    // The caller must hold the workspace lock.
    assert fWsp.assertHoldsLock();
    fGcNeeded = true;
    // Grows by 128 slots when full: 32, 160, 288, and so on.
    if (fUrisToCheckCount == fUrisToCheck.length) {
      String[] vNewArray = new String[fUrisToCheck.length + 128];
      System.arraycopy(fUrisToCheck, 0, vNewArray, 0, fUrisToCheckCount);
      fUrisToCheck = vNewArray;
    }
    fUrisToCheck[fUrisToCheckCount++] = pUri;
  }
  
  /**
   * Call when many objects has been put in graphe or updated in graphe. Mark the Gc requested.
   */
  public void onGraphUpdates() {
    assert fWsp.assertHoldsLock();
    if (!fGcNeeded) {
      fGcNeeded = true;
    }
  }
  
  /**
   * Returns the external items in use in Workspace.
   * @return
   */
  public Iterator<IWspSrc> getExternalsItemsInUse() {
    // Takes the lock itself, unlike the other methods, which assert that the caller already holds
    // it.
    fWsp.acquireLock();
    try {
      // Ensure that all items of the list are loaded in memory
      int vCount = fUrisToCheckCount;
      // executeGc drops entries whose item is not in memory, so loading them first keeps evicted
      // items in the list while their references are checked.
      for (int i = 0; i < vCount; i++) {
        try {
          fWsp.xGetItemCache(fUrisToCheck[i]);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      // Execute gc to remove the unused items from the list
      executeGc();
      vCount = fUrisToCheckCount;
      // Accumulate the external items that are in use
      TreeMap<IWspSrc, IWspSrc> vMap = new TreeMap<>(ISearchResultRow.COMPARATOR_SRCNODE_ONURI);
      for (int i = 0; i < vCount; i++) {
        try {
          XItemCache vItem = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]);
          if (vItem!=null) {
            IWspSrc vWspSrcNode = vItem.getDatas().getWspSrcNodeItem();
            if (vWspSrcNode != null) {
              vMap.put(vWspSrcNode, vWspSrcNode);
            }
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      return vMap.keySet().iterator();
    } finally {
      fWsp.releaseLock();
    }
  }
  
  public int executeGc() {
    assert fWsp.assertHoldsLock();
    // An empty list returns 0 and leaves fGcNeeded unchanged.
    if (fUrisToCheckCount != 0 && fGcNeeded) {
      boolean[] vHasParentRef = new boolean[fUrisToCheckCount];
      HashSet<String> vLinkedUriMarked = new HashSet<>(); // Uri of all items reachable from external items in use
      for (int i = 0; i < fUrisToCheckCount; i++) {
        if (fUrisToCheck[i] != null && !vHasParentRef[i]) { // First condition, security : no uri NULL. Second condition : no change to recompute vHasParentRef if it's already at 'true'.
          // An entry already marked as reachable from an earlier in-use entry is kept without
          // checking its own pointers.
          if (vLinkedUriMarked.contains(fUrisToCheck[i])) {
            vHasParentRef[i] = true;
          } else {
            try {
              XItemCache vItemCache = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]);
              if(vItemCache == null) {
                // The item is no longer in memory
                fUrisToCheck[i] = null;// Le supprimer definitivement
              } else {
                // Check if the external item is pointed by a non external item
                XItemCache.XRef vPointer = vItemCache.fFirstPointer;
                // Pointers from other external items do not count, so external items that only
                // point at each other are removed.
                while (vPointer!=null && vPointer.fFromItem.isExternalItem()) {          
                  vPointer = vPointer.fNextPointer;
                }
                if(vPointer!=null) {                
                  vHasParentRef[i] = true;
                  // Mark all the items reachable from this item
                  markLinkedItems(vLinkedUriMarked, vItemCache);
                }              
              }
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
      // Remove the external item that have not parent ref
      int vNextOffset = 0;
      int vCountRemoved = 0;
      // Compacts in place. vNextOffset never passes i, so no unread slot is overwritten.
      for (int i = 0; i < fUrisToCheckCount; i++) {
        String vUri = fUrisToCheck[i];
        if (vUri != null) {
          if (vHasParentRef[i] || vLinkedUriMarked.contains(vUri)) {
            fUrisToCheck[vNextOffset++] = vUri;
          } else {
            // A failed removal is logged, and the URI is still dropped from the list.
            try {
              XItemCache vItemCache = fWsp.xGetItemCacheIfInMem(vUri);
              if (vItemCache != null) {
                vItemCache.hRemove(false, "");
                fWsp.xRemoveItemFromCache(vItemCache);
                vCountRemoved++;
              }
            } catch (Exception e) {
              LogMgr.publishException(e, "Remove external item failed : " + vUri);
            }
          }
        }
      }
      // Minimize the list of item to check
      if (vNextOffset < fUrisToCheck.length - 256) {
        String[] vNewArray = new String[vNextOffset + 128];
        System.arraycopy(fUrisToCheck, 0, vNewArray, 0, vNextOffset);
        fUrisToCheck = vNewArray;
      }
      fUrisToCheckCount = vNextOffset;
      // Cleared only after a full run.
      fGcNeeded = false;
      return vCountRemoved;
    }
    return 0;
  }
  
  /**
   * Mark all items reachable by 'Ref' links from an item in use. Subfunction of {@link ExternalItemsMgr#executeGc()}.
   */
  protected void markLinkedItems(HashSet<String> pLinkedUriMarked, XItemCache pItemCache) {
    // An item with no attributes has no outgoing refs.
    if (pItemCache.fAttrs == null) {
      return;
    }
    // fAttrs holds triples; for a "Ref" entry the third element is the XRef. The test compares by
    // reference, so only the same interned string matches.
    for (int k=0; k<pItemCache.fAttrs.length; k+=3) {
      if (pItemCache.fAttrs[k] == "Ref") {
        XItemCache vPtdItem = ((XItemCache.XRef) pItemCache.fAttrs[k + 2]).fPtd;
        // add returns false for a URI that is already marked, which stops the recursion on cycles.
        // Depth still grows with chain length.
        if(vPtdItem != null && pLinkedUriMarked.add(vPtdItem.getUri())) {
          markLinkedItems(pLinkedUriMarked, vPtdItem);
        }
      }
    }
  }
  

}
