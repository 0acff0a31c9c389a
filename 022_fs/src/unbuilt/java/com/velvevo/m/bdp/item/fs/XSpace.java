/*
 * Keeps an in-memory tree of spaces, each node holding a singly linked list of child spaces and a
 * singly linked list of cached items, and keeps it in step with a source tree reached through the
 * workspace's source root. Paths are slash-separated strings walked one segment at a time from a
 * start index. Each segment is matched case-insensitively against a child's upper-cased name and
 * must then either end the path or be followed by '/'. Lookup, creation, removal and pruning all
 * share that walk, while the refresh methods compare sorted folder listings with the cached lists
 * to drop, refresh or load entries. System-root children are never pruned and stop the clearing of
 * cache files.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCollections;

import java.util.Collections;
import java.util.List;

/**
 * A node of the space tree; new children are always pushed in front of a list head, and removals
 * relink either the predecessor or the head.
 */
public class XSpace {
  /**
   * Name with its case kept; hRefreshAll searches the listing with it and builds child URIs from
   * it.
   */
  protected String     fRealName   = null;
  /**
   * Upper-cased name that every path walk compares with upper-cased path characters, so it must
   * hold no lower-case letters.
   */
  protected char[]     fName       = null;
  protected XSpace     fNextSpace        = null;
  /**
   * Head of the child-space list, chained through each child's fNextSpace.
   */
  protected XSpace     fFirstChildSpace = null;
  /**
   * Head of the item list, chained through each item's fNextItem; xGetSpaceIntern reuses the first
   * item's fSpace string.
   */
  protected XItemCache fFirstChildItem   = null;

  /**
   * Stores both arguments as given; the path walks expect pName already upper-cased, which
   * xCreateSpace ensures.
   */
  public XSpace(char[] pName, String pRealName) {
    fName = pName;
    fRealName = pRealName;
  }

  /**
   * Linear scan comparing codes without regard to case, so "ab.x" finds an item coded "AB.X";
   * returns null when nothing matches.
   */
  public XItemCache hGetItem(CharSequence pCode) {
    XItemCache lItem = fFirstChildItem;
    while (lItem != null) {
      if (hEqualsIgnoreCase(lItem.fCode, pCode)) return lItem;
      lItem = lItem.fNextItem;
    }
    return null;
  }

  /**
   * Replaces an item whose code matches case-insensitively, in the same list position, and returns
   * the replaced item; otherwise prepends the new one and returns null.
   */
  public XItemCache hSetItem(XItemCache pItemCache) {
    String lCode = pItemCache.fCode;
    XItemCache lFormerItem = null;
    XItemCache lItem = fFirstChildItem;
    while (lItem != null) {
      if (hEqualsIgnoreCase(lItem.fCode, lCode)) {
        // The newcomer takes the old item's successor before the predecessor or the head is
        // pointed at it, so the rest of the chain is kept.
        pItemCache.fNextItem = lItem.fNextItem;
        if (lFormerItem != null) lFormerItem.fNextItem = pItemCache;
        else fFirstChildItem = pItemCache;
        return lItem;
      }
      lFormerItem = lItem;
      lItem = lItem.fNextItem;
    }
    pItemCache.fNextItem = fFirstChildItem;
    fFirstChildItem = pItemCache;
    return null;
  }

  /**
   * Looks up the source at "/pSpace/pCode"; hGetSourceItem performs the same lookup.
   */
  public IHSource hCreateSource(HWorkspaceFs pWspFs, String pSpace, String pCode) throws Exception {
    return pWspFs.fSourceRoot.hFindSource(xGetUriSource(pSpace, pCode));
  }

  /**
   * Looks up the folder element at "/pSpace"; a null pSpace gives a null URI, which is what the
   * root level passes.
   */
  public IHSourceElem hGetSourceElem(HWorkspaceFs pWspFs, String pSpace) throws Exception {
    return pWspFs.fSourceRoot.hFindElemByUri(xGetUriSource(pSpace));
  }

  public IHSource hGetSourceItem(HWorkspaceFs pWspFs, String pSpace, String pCode) throws Exception {
    return pWspFs.fSourceRoot.hFindSource(xGetUriSource(pSpace, pCode));
  }

  /**
   * Clears the subtree while the history's fLockRemoveEntries flag is raised, and deletes the
   * transform cache files only when no system root was found below.
   */
  public void hRemoveContentSpace(HWorkspaceFs pWspFs, String pSpace) throws Exception {
    pWspFs.fWspHistory.fLockRemoveEntries = true;
    boolean lClearCache = false;
    try {
      lClearCache = hRemoveContentSpace(pWspFs);
      // If the recursive removal throws, lClearCache stays false, so no files are deleted and no
      // history entry is pushed.
      if (lClearCache) XItemCache.deleteFiles(pWspFs.xGetTransfCacheOfSpace(pSpace));
    } finally {
      // The flag is lowered before pushEntry runs, and the entry is pushed whenever lClearCache
      // became true, even if deleting the files threw.
      pWspFs.fWspHistory.fLockRemoveEntries = false;
      if (lClearCache) pWspFs.fWspHistory.pushEntry(pSpace, null, (byte) 2, -1);
    }
  }

  /**
   * Removes every item of this node, recursively empties its ordinary child spaces and unlinks
   * those left empty; returns true only if no system root was met anywhere below.
   */
  public boolean hRemoveContentSpace(HWorkspaceFs pWspFs) throws Exception {
    boolean lClearDir = true;
    XItemCache lItem = fFirstChildItem, lNextItem;
    while (lItem != null) {
      // The successor is saved first because hRemove receives this space and may unlink the item.
      lNextItem = lItem.fNextItem;
      lItem.hRemove(this, true, -1);
      lItem = lNextItem;
    }
    XSpace lPrevSpace = null;
    XSpace lSpace = fFirstChildSpace;
    while (lSpace != null) {
      // Exact class test: system-root children are neither emptied nor unlinked, and they make the
      // result false so the caller keeps the cache files.
      if (lSpace.getClass() != XSpaceSystemRoot.class) {
        lClearDir &= lSpace.hRemoveContentSpace(pWspFs);
        // A child that still holds content becomes the predecessor, while an emptied one is
        // skipped by relinking, so lPrevSpace always points at the last kept child.
        if ((lSpace.fFirstChildItem != null) || (lSpace.fFirstChildSpace != null)) {
          lPrevSpace = lSpace;
        } else {
          if (lPrevSpace != null) lPrevSpace.fNextSpace = lSpace.fNextSpace;
          else fFirstChildSpace = lSpace.fNextSpace;
        }
      } else {
        lClearDir = false;
        lPrevSpace = lSpace;
      }
      lSpace = lSpace.fNextSpace;
    }
    return lClearDir;
  }

  /**
   * Follows the item's fSpace path from pPos and removes the item by identity from the space where
   * the path ends. That space is then unlinked if it is empty and not a system root; its ancestors
   * are left in place.
   */
  public void hRemoveItem(XItemCache pItemCache, int pPos) {
    XSpace lPrevSpace = null;
    XSpace lNextSpace = fFirstChildSpace;
    CharSequence lCharSeq = pItemCache.fSpace;
    while (lNextSpace != null) {
      char[] lChars = lNextSpace.fName;
      int lCharSpacePos = pPos;
      // A child whose name would run past the end of the path cannot match, so it is skipped.
      int lLimit = pPos + lChars.length;
      if (lLimit > lCharSeq.length()) {
        lPrevSpace = lNextSpace;
        lNextSpace = lNextSpace.fNextSpace;
        continue;
      }
      for (; lCharSpacePos < lLimit; lCharSpacePos++) {
        // fName is already upper-case, so only the path character is upper-cased; on a mismatch
        // the walk moves to the next sibling, and -1 flags the failure.
        if (lChars[lCharSpacePos - pPos] != Character.toUpperCase(lCharSeq.charAt(lCharSpacePos))) {
          lPrevSpace = lNextSpace;
          lNextSpace = lNextSpace.fNextSpace;
          lCharSpacePos = -1;
          break;
        }
      }
      if (lCharSpacePos == -1) continue;
      // The name matched and the path ends here. Example: fSpace "a/b", pPos 2, child "B": lLimit
      // 3 equals the length, so the item is removed from B.
      if (lCharSpacePos == lCharSeq.length()) {
        lNextSpace.xRemoveItem(pItemCache);
        if ((lNextSpace.fFirstChildItem == null) && (lNextSpace.fFirstChildSpace == null)
            && (lNextSpace.getClass() != XSpaceSystemRoot.class)) {
          if (lPrevSpace != null) lPrevSpace.fNextSpace = lNextSpace.fNextSpace;
          else fFirstChildSpace = lNextSpace.fNextSpace;
        }
        return;
      } else if (lCharSeq.charAt(lCharSpacePos) == '/') {
        lNextSpace.hRemoveItem(pItemCache, lCharSpacePos + 1);
      }
      lPrevSpace = lNextSpace;
      lNextSpace = lNextSpace.fNextSpace;
    }
  }

  /**
   * Unlinks by reference, not by code, and does nothing when the item is not in this list.
   */
  protected void xRemoveItem(XItemCache pItemCache) {
    XItemCache lFormerItem = null;
    XItemCache lItem = fFirstChildItem;
    while (lItem != null) {
      if (lItem == pItemCache) {
        if (lFormerItem != null) lFormerItem.fNextItem = lItem.fNextItem;
        else fFirstChildItem = lItem.fNextItem;
        return;
      }
      lFormerItem = lItem;
      lItem = lItem.fNextItem;
    }
  }

  /**
   * Returns the descendant named from pPos on, or null. Example: "a/b" from 0 matches child "A"
   * with lCharSpacePos 1, sees '/', and recurses at 2, where child "B" ends the path and is
   * returned.
   */
  public XSpace hGetSpace(CharSequence pCharSeq, int pPos) {
    XSpace lNextSpace = fFirstChildSpace;
    while (lNextSpace != null) {
      char[] lChars = lNextSpace.fName;
      int lCharSpacePos = pPos;
      int lLimit = pPos + lChars.length;
      if (lLimit > pCharSeq.length()) {
        lNextSpace = lNextSpace.fNextSpace;
        continue;
      }
      for (; lCharSpacePos < lLimit; lCharSpacePos++) {
        if (lChars[lCharSpacePos - pPos] != Character.toUpperCase(pCharSeq.charAt(lCharSpacePos))) {
          lNextSpace = lNextSpace.fNextSpace;
          lCharSpacePos = -1;
          break;
        }
      }
      if (lCharSpacePos == -1) continue;
      if (lCharSpacePos == pCharSeq.length()) { return lNextSpace; }
      if (pCharSeq.charAt(lCharSpacePos) == '/') return lNextSpace.hGetSpace(pCharSeq, lCharSpacePos + 1);
      lNextSpace = lNextSpace.fNextSpace;
    }
    return null;
  }

  /**
   * Walks the path as hGetSpace does, but a null path returns this node, and the first segment
   * that matches no child is created together with every segment after it.
   */
  public XSpace hGetOrCreateSpace(CharSequence pCharSeq, int pPos) throws Exception {
    if (pCharSeq == null) return this;
    XSpace lNextSpace = fFirstChildSpace;
    while (lNextSpace != null) {
      char[] lChars = lNextSpace.fName;
      int lCharSpacePos = pPos;
      int lLimit = pPos + lChars.length;
      if (lLimit > pCharSeq.length()) {
        lNextSpace = lNextSpace.fNextSpace;
        continue;
      }
      for (; lCharSpacePos < lLimit; lCharSpacePos++) {
        if (lChars[lCharSpacePos - pPos] != Character.toUpperCase(pCharSeq.charAt(lCharSpacePos))) {
          lNextSpace = lNextSpace.fNextSpace;
          lCharSpacePos = -1;
          break;
        }
      }
      if (lCharSpacePos == -1) continue;
      if (lCharSpacePos == pCharSeq.length()) { return lNextSpace; }
      if (pCharSeq.charAt(lCharSpacePos) == '/') return lNextSpace.hGetOrCreateSpace(pCharSeq, lCharSpacePos + 1);
      lNextSpace = lNextSpace.fNextSpace;
    }
    // Finds where the current segment ends; if no slash follows, the rest of the path becomes the
    // last space.
    int lslashPos = -1;
    for (int i = pPos; i < pCharSeq.length(); i++) {
      if (pCharSeq.charAt(i) == '/') {
        lslashPos = i;
        break;
      }
    }
    if (lslashPos > 0) {
      // Example: "x/y" from 0 under a node with no children: the slash is at 1, "X" (real name
      // "x") is pushed in front, and the call recurses at 2, where "Y" is created and returned.
      lNextSpace = xCreateSpace(pCharSeq, pPos, lslashPos);
      lNextSpace.fNextSpace = fFirstChildSpace;
      fFirstChildSpace = lNextSpace;
      return lNextSpace.hGetOrCreateSpace(pCharSeq, lslashPos + 1);
    } else {
      lNextSpace = xCreateSpace(pCharSeq, pPos, pCharSeq.length());
      lNextSpace.fNextSpace = fFirstChildSpace;
      fFirstChildSpace = lNextSpace;
      return lNextSpace;
    }
  }

  /**
   * Works like hGetOrCreateSpace, but the last segment must be, or become, a system root, while
   * intermediate segments are matched or created as ordinary spaces.
   */
  public XSpaceSystemRoot hGetOrCreateSpaceSystemRoot(IHSource pSourceRoot, CharSequence pCharSeq, int pPos) throws Exception {
    XSpace lNextSpace = fFirstChildSpace;
    while (lNextSpace != null) {
      char[] lChars = lNextSpace.fName;
      int lCharSpacePos = pPos;
      int lLimit = pPos + lChars.length;
      if (lLimit > pCharSeq.length()) {
        lNextSpace = lNextSpace.fNextSpace;
        continue;
      }
      for (; lCharSpacePos < lLimit; lCharSpacePos++) {
        if (lChars[lCharSpacePos - pPos] != Character.toUpperCase(pCharSeq.charAt(lCharSpacePos))) {
          lNextSpace = lNextSpace.fNextSpace;
          lCharSpacePos = -1;
          break;
        }
      }
      if (lCharSpacePos == -1) continue;
      if (lCharSpacePos == pCharSeq.length()) {
        if (lNextSpace instanceof XSpaceSystemRoot) return (XSpaceSystemRoot) lNextSpace;
        // An existing ordinary space at the full path is never turned into a system root, so the
        // call throws.
        throw HLogMgr.hNewException("Impossible de remplacer un espace 'normal' par un espace 'syst\u00e8me'.");
      } else if (pCharSeq.charAt(lCharSpacePos) == '/') return lNextSpace.hGetOrCreateSpaceSystemRoot(pSourceRoot, pCharSeq, lCharSpacePos + 1);
      lNextSpace = lNextSpace.fNextSpace;
    }
    int lslashPos = -1;
    for (int i = pPos; i < pCharSeq.length(); i++) {
      if (pCharSeq.charAt(i) == '/') {
        lslashPos = i;
        break;
      }
    }
    if (lslashPos > 0) {
      lNextSpace = xCreateSpace(pCharSeq, pPos, lslashPos);
      lNextSpace.fNextSpace = fFirstChildSpace;
      fFirstChildSpace = lNextSpace;
      return lNextSpace.hGetOrCreateSpaceSystemRoot(pSourceRoot, pCharSeq, lslashPos + 1);
    } else {
      // The new root receives the upper-cased last segment, the whole path string, the source root
      // and the last segment with its case kept.
      char[] lChars = new char[pCharSeq.length() - pPos];
      for (int i = 0; i < lChars.length; i++) {
        lChars[i] = Character.toUpperCase(pCharSeq.charAt(pPos + i));
      }
      String lStrSpace = pCharSeq.toString();
      lNextSpace = new XSpaceSystemRoot(lStrSpace, pSourceRoot, lChars, lStrSpace.substring(pPos));
      lNextSpace.fNextSpace = fFirstChildSpace;
      fFirstChildSpace = lNextSpace;
      return (XSpaceSystemRoot) lNextSpace;
    }
  }

  /**
   * Depth limit that hListSpaces uses when looking for system roots below each child; being a
   * mutable static, it is shared by every instance.
   */
  public static int sDepthForSearchingRootSystemSpace = 4;

  /**
   * Asks each child in list order to search one level shallower and returns the first non-null
   * answer; this class never returns a node itself, so a result can only come from an override.
   * With pDepth 0 it returns null at once.
   */
  public XSpaceSystemRoot hSearchSystemRoot(int pDepth) {
    XSpace lNextSpace = fFirstChildSpace;
    while (lNextSpace != null && pDepth > 0) {
      XSpaceSystemRoot lSpaceSysteme = lNextSpace.hSearchSystemRoot(pDepth - 1);
      if (lSpaceSysteme != null) return lSpaceSysteme;
      lNextSpace = lNextSpace.fNextSpace;
    }
    return null;
  }

  /**
   * Adds the current folder's child names that contain no '.', prefixed with "pCurSpaceUri/" below
   * the root. It also adds one path for each in-memory child that has a system root within the
   * depth limit but is missing from the listing, and returns the number of entries added.
   */
  public int hListSpaces(List pList, String pCurSpaceUri, HWorkspaceFs pWsp) throws Exception {
    int lCount = 0;
    IHSourceElem lFolder = hGetSourceElem(pWsp, pCurSpaceUri);
    List lChilds = lFolder.hGetNameChilds(2, null);
    if (lChilds != null) {
      for (int i = 0; i < lChilds.size(); i++) {
        String lSpace = (String) lChilds.get(i);
        if (lSpace.indexOf('.') < 0) {
          if (pCurSpaceUri != null) {
            StringBuffer lSb = new StringBuffer(pCurSpaceUri.length() + 1 + lSpace.length());
            lSb.append(pCurSpaceUri).append('/').append(lSpace);
            pList.add(lSb.toString());
          } else pList.add(lSpace);
          lCount++;
        }
      }
    }
    XSpace lNextSpace = fFirstChildSpace;
    while (lNextSpace != null) {
      XSpaceSystemRoot lSpaceRoot = lNextSpace.hSearchSystemRoot(sDepthForSearchingRootSystemSpace);
      if (lSpaceRoot != null) {
        // i becomes -1 when the child's name is in the listing; with no listing it stays 0, so the
        // path is added.
        int i = 0;
        if (lChilds != null) {
          for (; i < lChilds.size(); i++) {
            String lSpace = (String) lChilds.get(i);
            if (hEqualsIgnoreCase(lNextSpace.fName, lSpace)) {
              i = -1;
              break;
            }
          }
        }
        if (i != -1) {
          // Cuts the root's full path at the first slash after the current prefix. Example:
          // current "a", root path "a/sys/r": lPathPos is 2 and the slash is at 5, so "a/sys" is
          // added.
          int lPathPos = pCurSpaceUri != null ? pCurSpaceUri.length() + 1 : 0;
          int lSlashPos = lSpaceRoot.fSpace.indexOf('/', lPathPos);
          if (lSlashPos >= 0) pList.add(lSpaceRoot.fSpace.substring(0, lSlashPos));
          else pList.add(lSpaceRoot.fSpace);
          lCount++;
        }
      }
      lNextSpace = lNextSpace.fNextSpace;
    }
    return lCount;
  }

  /**
   * Brings the item list in line with the folder: missing items are removed, the rest are
   * refreshed, and uncached names are loaded. Child spaces are left alone.
   */
  public void hRefreshItemsChilds(String pCurSpaceUri, HWorkspaceFs pWsp) throws Exception {
    // On récupère le conteneur des items
    IHSourceElem lFolder = hGetSourceElem(pWsp, pCurSpaceUri);
    List lSrcChilds = lFolder.hGetNameChilds(0, null);
    // With no listing, the whole subtree is cleared through hRemoveContentSpace, including the
    // cache files and the history entry.
    if (lSrcChilds == null) {
      hRemoveContentSpace(pWsp, pCurSpaceUri);
      return;
    } else {
      // The binary search below requires a sorted list.
      Collections.sort(lSrcChilds);
    }
    // boucle sur la liste chaînée des items, comparaison dichotomique
    XItemCache lCurItem = fFirstChildItem;
    while (lCurItem != null) {
      int lChildPos = HCollections.hBinarySearchWithHole(lSrcChilds, lCurItem.hGetCode());
      if (lChildPos < 0) {
        XItemCache lItem = lCurItem.fNextItem;
        lCurItem.hRemove(this, true, -1);
        lCurItem = lItem;
        continue;
      } else {
        lCurItem.hRefresh();
      }
      lCurItem = lCurItem.fNextItem;
      // A matched name is set to null rather than removed, so positions stay valid for later
      // searches and the final loop skips it.
      lSrcChilds.set(lChildPos, null);
    }
    for (int i = 0; i < lSrcChilds.size(); i++) {
      String lName = (String) lSrcChilds.get(i);
      if (lName != null) {
        int lExtPos = lName.indexOf('.');
        // Only names with a '.' after the first character count as items.
        if (lExtPos > 0) {
          int lIntCode = HQCode.hValidCode(lName);
          if (lIntCode != 0); // code invalide : ignoré
          else {
            IHSource lSource = hGetSourceItem(pWsp, pCurSpaceUri, lName);
            XItemCache lItem = new XItemCache(pWsp, lSource, lName, xGetSpaceIntern(pCurSpaceUri), this);
            lItem.xLoadItemFromSource(false);
          }
        }
      }
    }
  }

  /**
   * Syncs items as hRefreshItemsChilds does, then matches child spaces against the same listing by
   * real name: vanished ordinary spaces are cleared and the others are refreshed recursively.
   * Names still unmatched then become new items or spaces, and pIsIntern decides whether system
   * roots are descended into.
   */
  public void hRefreshAll(String pCurSpaceUri, HWorkspaceFs pWsp, boolean pIsIntern) throws Exception {
    // On récupère le conteneur des items
    IHSourceElem lFolder = hGetSourceElem(pWsp, pCurSpaceUri);
    List lSrcChilds = lFolder.hGetNameChilds(0, null);
    if (lSrcChilds == null) {
      hRemoveContentSpace(pWsp, pCurSpaceUri);
      return;
    } else {
      Collections.sort(lSrcChilds);
    }
    // boucle sur la liste chaînée des items, comparaison dichotomique
    XItemCache lCurItem = fFirstChildItem;
    while (lCurItem != null) {
      int lChildPos = HCollections.hBinarySearchWithHole(lSrcChilds, lCurItem.hGetCode());
      if (lChildPos < 0) {
        XItemCache lItem = lCurItem.fNextItem;
        lCurItem.hRemove(this, true, -1);
        lCurItem = lItem;
        continue;
      } else {
        lCurItem.hRefresh();
      }
      lCurItem = lCurItem.fNextItem;
      lSrcChilds.set(lChildPos, null);
    }
    // on boucle sur la liste chaînée des espaces, comparaison dichotomique
    XSpace lCurSpace = fFirstChildSpace;
    while (lCurSpace != null) {
      int lChildPos = HCollections.hBinarySearchWithHole(lSrcChilds, lCurSpace.fRealName);
      if ((lChildPos < 0) && !(lCurSpace instanceof XSpaceSystemRoot)) {
        XSpace lSpace = lCurSpace.fNextSpace;
        // Rebuilds the vanished space's URI, because hRemoveContentSpace uses it to name the cache
        // files and the history entry.
        String lSpaceUri = lCurSpace.fRealName;
        if (pCurSpaceUri != null) {
          // Si des children, on récupère le nom actuel retourné par le source interne
          // Au cas où le nom du String ne soit pas identique dans le HWorkspace (les objets String des noms des espaces étant mis en commun entre plusieurs items)
          if (lCurSpace.fFirstChildItem != null) {
            lSpaceUri = lCurSpace.fFirstChildItem.fSpace;
          } else {
            StringBuffer lSb = new StringBuffer(pCurSpaceUri.length() + 1 + lSpaceUri.length());
            lSb.append(pCurSpaceUri).append('/').append(lSpaceUri);
            lSpaceUri = lSb.toString();
          }
        }
        lCurSpace.hRemoveContentSpace(pWsp, lSpaceUri);
        lCurSpace = lSpace;
        continue;
      } else if (pIsIntern || !(lCurSpace instanceof XSpaceSystemRoot))
      // Si externe pas d'appel de récursivité si l'espace est un système root, sinon appel
        {
          // A found name is taken from the listing, with its case on disk; a system root missing
          // from the listing falls back to its real name.
          String lSpaceUri = lChildPos >= 0 ? (String) lSrcChilds.get(lChildPos) : lCurSpace.fRealName;
          if (pCurSpaceUri != null) {
            StringBuffer lSb = new StringBuffer(pCurSpaceUri.length() + 1 + lSpaceUri.length());
            lSb.append(pCurSpaceUri).append('/').append(lSpaceUri);
            lSpaceUri = lSb.toString();
          }
          lCurSpace.hRefreshAll(lSpaceUri, pWsp, pIsIntern);
        }
      lCurSpace = lCurSpace.fNextSpace;
      // Only a found name has a slot to blank.
      if (lChildPos >= 0) lSrcChilds.set(lChildPos, null);
    }
    for (int i = 0; i < lSrcChilds.size(); i++) {
      String lName = (String) lSrcChilds.get(i);
      if (lName != null) {
        int lExtPos = lName.indexOf('.');
        if (lExtPos > 0) {
          // Si le nom contient un .
          if ((pCurSpaceUri != null) && (HQCode.hValidCode(lName) == 0)) {
            IHSource lSource = hGetSourceItem(pWsp, pCurSpaceUri, lName);
            XItemCache lItem = new XItemCache(pWsp, lSource, lName, xGetSpaceIntern(pCurSpaceUri), this);
            lItem.xLoadItemFromSource(false);
          }
        } else if (lExtPos < 0) {
          // sinon si le nom ne contient pas de . on vérifie si c'est un espace valide
          if (HQCode.hValidSpacePart(lName) == 0) {
            // Pushed in front after the space loop has ended, so it is refreshed once here and not
            // revisited.
            XSpace lNewSpace = xCreateSpace(lName, 0, lName.length());
            lNewSpace.fNextSpace = fFirstChildSpace;
            fFirstChildSpace = lNewSpace;
            String lSpaceUri = pCurSpaceUri == null ? lName : new StringBuffer(pCurSpaceUri.length() + 1 + lName.length()).append(pCurSpaceUri).append('/').append(lName).toString();
            lNewSpace.hRefreshAll(lSpaceUri, pWsp, pIsIntern);
          }
        }
      }
    }
  }

  /**
   * Builds an unlinked node for the characters pStart to pFin: the real name keeps its case and
   * fName is upper-cased; callers link it in.
   */
  protected XSpace xCreateSpace(CharSequence pCharSeq, int pStart, int pFin) throws Exception {
    String lRealName = pCharSeq.subSequence(pStart, pFin).toString();
    char[] lChars = new char[pFin - pStart];
    for (int j = pStart; j < pFin; j++) {
      lChars[j - pStart] = Character.toUpperCase(pCharSeq.charAt(j));
    }
    return new XSpace(lChars, lRealName);
  }

  /**
   * Unlinks the space the path names if it has no items, no child spaces and is not a system root,
   * and does the same for each emptied ancestor as the recursion unwinds. Returns the highest
   * space unlinked, or null.
   */
  public XSpace hRemoveSpaceIfEmpty(CharSequence pCharSeq, int pPos) {
    XSpace lPrevSpace = null;
    XSpace lNextSpace = fFirstChildSpace;
    while (lNextSpace != null) {
      char[] lChars = lNextSpace.fName;
      int lCharSpacePos = pPos;
      int lLimit = pPos + lChars.length;
      if (lLimit > pCharSeq.length()) {
        lPrevSpace = lNextSpace;
        lNextSpace = lNextSpace.fNextSpace;
        continue;
      }
      for (; lCharSpacePos < lLimit; lCharSpacePos++) {
        if (lChars[lCharSpacePos - pPos] != Character.toUpperCase(pCharSeq.charAt(lCharSpacePos))) {
          lPrevSpace = lNextSpace;
          lNextSpace = lNextSpace.fNextSpace;
          lCharSpacePos = -1;
          break;
        }
      }
      if (lCharSpacePos == -1) continue;
      if (lCharSpacePos == pCharSeq.length()) {
        if ((lNextSpace.fFirstChildItem == null) && (lNextSpace.fFirstChildSpace == null)
            && (lNextSpace.getClass() != XSpaceSystemRoot.class)) {
          if (lPrevSpace != null) lPrevSpace.fNextSpace = lNextSpace.fNextSpace;
          else fFirstChildSpace = lNextSpace.fNextSpace;
          return lNextSpace;
        }
        return null;
      } else if (pCharSeq.charAt(lCharSpacePos) == '/') {
        XSpace lSpace = lNextSpace.hRemoveSpaceIfEmpty(pCharSeq, lCharSpacePos + 1);
        // Checked after the recursive call, so an ancestor emptied by the loss of its only child
        // is pruned too.
        if ((lNextSpace.fFirstChildItem == null) && (lNextSpace.fFirstChildSpace == null)
            && (lNextSpace.getClass() != XSpaceSystemRoot.class)) {
          if (lPrevSpace != null) lPrevSpace.fNextSpace = lNextSpace.fNextSpace;
          else fFirstChildSpace = lNextSpace.fNextSpace;
          return lNextSpace;
        }
        // This ancestor is kept, so the child's result, possibly null, is passed up.
        return lSpace;
      }
      lPrevSpace = lNextSpace;
      lNextSpace = lNextSpace.fNextSpace;
    }
    return null;
  }

  /**
   * Compares lengths first, then each character pair upper-cased: "Ab" equals "aB", but "ab" does
   * not equal "abc".
   */
  public static final boolean hEqualsIgnoreCase(CharSequence pCharSeq1, CharSequence pCharSeq2) {
    int len = pCharSeq1.length();
    if (len != pCharSeq2.length()) return false;
    for (int i = 0; i < len; i++) {
      if (Character.toUpperCase(pCharSeq1.charAt(i)) != Character.toUpperCase(pCharSeq2.charAt(i))) return false;
    }
    return true;
  }

  /**
   * Same rule for a char array; hListSpaces uses it to compare an upper-cased fName with a listed
   * name.
   */
  public static final boolean hEqualsIgnoreCase(char[] pChars, CharSequence pCharSeq) {
    int len = pChars.length;
    if (len != pCharSeq.length()) return false;
    for (int i = 0; i < len; i++) {
      if (Character.toUpperCase(pChars[i]) != Character.toUpperCase(pCharSeq.charAt(i))) return false;
    }
    return true;
  }

  /**
   * The capacity adds two for the slashes. Example: "a/b" and "c.x" give "/a/b/c.x".
   */
  protected final String xGetUriSource(String pSpace, String pCode) {
    StringBuffer lSb = new StringBuffer(pSpace.length() + pCode.length() + 2);
    lSb.append('/').append(pSpace).append('/').append(pCode);
    return lSb.toString();
  }

  protected final String xGetUriSource(String pSpace) {
    if (pSpace == null) return null;
    return new StringBuffer("/").append(pSpace).toString();
  }

  @Override
  public String toString() {
    return new StringBuffer("<indexSpace code=\"").append(new String(fName)).append("\"/>").toString();
  }

  /**
   * Depth-first over the subtree, this node's items before its child spaces, calling xLinkChilds
   * only on items whose status equals 21.
   */
  protected final void xLinkAllItems() throws Exception {
    XItemCache lItem = fFirstChildItem;
    while (lItem != null) {
      if (lItem.fStatusItem == 21) lItem.xLinkChilds();
      lItem = lItem.fNextItem;
    }
    XSpace lSpace = fFirstChildSpace;
    while (lSpace != null) {
      lSpace.xLinkAllItems();
      lSpace = lSpace.fNextSpace;
    }
  }

  /**
   * Returns the first item's fSpace so new items share one String object with their siblings; with
   * no items it returns a new copy of pSpaceExtern.
   */
  protected String xGetSpaceIntern(String pSpaceExtern) {
    return fFirstChildItem != null ? fFirstChildItem.fSpace : new String(pSpaceExtern);
  }
}
