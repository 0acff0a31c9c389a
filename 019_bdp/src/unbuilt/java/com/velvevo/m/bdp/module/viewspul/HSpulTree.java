/*
 * Builds, on first use, the list of spul items reached from the view's source item through the
 * module's network requests, then serves source elements by URI from that list. wLoadTree filters
 * the network by the module's patterns, turns duplicate codes into distinct aliases, then links
 * each spul to the spuls and resources it points to. hFindElemByUri matches the first path segment
 * against spul aliases or resource folder names, and the second against that spul's resources. Any
 * remaining path goes to the resource's own source server. wRemove clears the loaded state, so the
 * next lookup rebuilds it.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceServer;

import java.util.ArrayList;
import java.util.List;

public class HSpulTree extends WViewSourceCache {

  protected HItemDefVersNet fItemDefVersNet = null;

  /** Liste des Spul du "socle" */
  protected List            fListSpul       = null;
  
  protected XSourcePrescr fSourcePrescr = null;

  public HSpulTree(HItemDefVers pItemViewSource, HModuleViewSpul pModuleViewSpul) {
    super(pItemViewSource, pModuleViewSpul);
    fSourcePrescr = new XSourcePrescr(this);
  }

  protected synchronized void wLoadTree() throws Exception {

    /*
     * synchronized : évite le chargement de deux fois l'arbre (ou plus). Dernière partie : gestion des alias
     */
    if (fListSpul == null) {
      // fListSpul also serves as the loaded flag; wRemove resets it to null.
      fListSpul = new ArrayList();
      
      // Construit l'arbre réseau via une  requete spécifique.
      fItemDefVersNet = fWsp.hGetItemDefVersNet(fItemViewSource.fSpace, fItemViewSource.fCode, ((HModuleViewSpul)fModule).wGetRequests(), 0, null);
      List listItemDefVersNet = fItemDefVersNet.fNetContext.hGetListItemDefVersNet();
      // Parcours des items de cette liste, pour retenir ceux reconnus comme des spuls.
      for (int i = 1; i < listItemDefVersNet.size(); i++) {
        HItemDefVersNet spul = (HItemDefVersNet) listItemDefVersNet.get(i);
        // Pour invalidation au changement de ce(s) spul(s)
        if (fViewSourceMain != null) {// ViewSource Main ? --> les autres n'ont pas à être abonnées.
          fViewSourceMain.wAddItemInUse(spul.fId);
        }
        // Only items with a positive status are kept. When both patterns are set, the type's space
        // and its code must each match in full (matches, not find).
        if (spul.fStatus > 0) {
          IHItemType itemType = fWsp.hGetItemType(spul.fIdSs);
          boolean matchSpul = true;
          if (((HModuleViewSpul)fModule).fSpulSpaceSs != null) {
            matchSpul = ((HModuleViewSpul)fModule).fSpulSpaceSs.matcher(itemType.hGetSpace()).matches();
          }
          if (((HModuleViewSpul)fModule).fSpulCodeSs != null) {
            matchSpul = matchSpul && ((HModuleViewSpul)fModule).fSpulCodeSs.matcher(itemType.hGetCode()).matches();
          }
          if (matchSpul) {
            XItemSpul itemSpul = new XItemSpul(this, spul);
            // When another spul already uses this alias, a numbered alias is built by putting "$n"
            // before the last dot: "a.xml" becomes "a$1.xml", then "a$2.xml", until one is free. A
            // code with no dot, or with its only dot at index 0, gets the suffix at the end: ".x"
            // becomes ".x$1".
            XItemSpul itemSameAlias = wGetItemSpulByAlias(itemSpul.fCodeAlias);
            if (itemSameAlias != null) {
              
              int i1 = 1;
              String extension = null;
              String prefixe = spul.fCode;
              extension = "";
              int pos = spul.fCode.lastIndexOf(".");
              if (pos > 0) {
                extension = spul.fCode.substring(pos);
                prefixe = spul.fCode.substring(0, pos);
              }
              String newAlias;
              do {
                newAlias = prefixe + "$" + (i1++) + extension;
              } while (wGetItemSpulByAlias(newAlias) != null);
              // The newcomer gets the new alias unless its space equals the view's space, or
              // starts with it while the existing spul's space does not. In those two cases the
              // existing spul is renamed and the newcomer keeps its code.
              if (!spul.fSpace.equals(fItemViewSource.fSpace) && !(spul.fSpace.startsWith(fItemViewSource.fSpace) && !(itemSameAlias.fItem.fSpace.startsWith(fItemViewSource.fSpace)))) {
                itemSpul.wSetAlias(newAlias);
              } else {
                itemSameAlias.wSetAlias(newAlias);
              }
            }
            fListSpul.add(itemSpul);
          }
        }
      }

      // Linking waits until every alias is final, because wLinkItem looks spuls up by id in the
      // full list and checks their aliases to decide on renaming.
      for (int l = 0; l < fListSpul.size(); l++) {
        ((XItemSpul) fListSpul.get(l)).wLinkItem();
      }
    }
  }

  public final XItemSpul wGetItemSpulByAlias(String pAlias) {
    for (int l = 0; l < fListSpul.size(); l++) {
      XItemSpul itemSpul = (XItemSpul) fListSpul.get(l);
      if (itemSpul.fCodeAlias.equals(pAlias)) return itemSpul;
    }
    return null;
  }

  public final XItemSpul wGetItemSpulById(int pId) {
    for (int l = 0; l < fListSpul.size(); l++) {
      XItemSpul itemSpul = (XItemSpul) fListSpul.get(l);
      if (itemSpul.fItem.fId == pId) return itemSpul;
    }
    return null;
  }

  @Override
  protected final synchronized void wRemove() {
    super.wRemove();
    // Items are unsubscribed only when this tree is its own main view.
    if (fViewSourceMain == this && fItemDefVersNet != null) {
      List listItemDefVersNet = fItemDefVersNet.fNetContext.hGetListItemDefVersNet();
      for (int i = 1; i < listItemDefVersNet.size(); i++) {
        HItemDefVersNet spul = (HItemDefVersNet) listItemDefVersNet.get(i);
        fWsp.hUnsubscribeItemUpdates(spul.fId, this);
      }
    }
    fItemDefVersNet = null;
    fListSpul = null;
  }

  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    wLoadTree();
    // A null or empty URI returns fSourcePrescr.
    if (pUri == null || pUri.length() == 0) return fSourcePrescr;
    int posBeginCurrentFolderName = 0;
    // Example: for "/a.xml/x.png/rest" the leading slash is skipped, posEnd is 6 and the first
    // segment is "a.xml".
    if (pUri.charAt(0) == '/') posBeginCurrentFolderName = 1;
    int posEnd = pUri.indexOf('/', posBeginCurrentFolderName);
    String currentFolderName;
    if (posEnd > 0) {
      currentFolderName = pUri.substring(posBeginCurrentFolderName, posEnd);
    } else if (posBeginCurrentFolderName > 0) {
      currentFolderName = pUri.substring(posBeginCurrentFolderName);
    } else {
      currentFolderName = pUri;
    }
    XItemSpul itemSpul = null;
    for (int l = 0; l < fListSpul.size(); l++) {
      itemSpul = (XItemSpul) fListSpul.get(l);
      // For each spul in list order, the alias is checked before the folder name. A matching alias
      // returns the spul and ignores any remaining path. A matching folder name returns the folder
      // only when nothing follows; otherwise the scan stops so the next segment can be resolved.
      if (currentFolderName.equals(itemSpul.fCodeAlias)) {
        return new XSourceSpul(itemSpul);
      }
      if (currentFolderName.equals(itemSpul.fNameFolderRes)) {
        if (posEnd < 0) return new XSourceFolderRes(itemSpul);
        break;
      } else {
        itemSpul = null;
        continue;
      }
    }
    if (itemSpul != null) {
      // For "/a/x.png/rest" the second segment is "x.png" and the resource server receives
      // "/rest"; for "/a/x.png" it receives null.
      posBeginCurrentFolderName = posEnd + 1;
      posEnd = pUri.indexOf('/', posBeginCurrentFolderName);
      if (posEnd > 0) {
        currentFolderName = pUri.substring(posBeginCurrentFolderName, posEnd);
      } else if (posBeginCurrentFolderName > 0) {
        currentFolderName = pUri.substring(posBeginCurrentFolderName);
      } else {
        currentFolderName = pUri;
      }
      List listRes = itemSpul.fListRes;
      if (listRes == null) return null;
      XItemRes res = null;
      for (int l = 0; l < listRes.size(); l++) {
        res = (XItemRes) listRes.get(l);
        if (currentFolderName.equals(res.fCodeAlias)) {
          IHSourceServer srvSource = res.hGetSourceServer();
          if (posEnd < 0) return srvSource.hFindElemByUri(null);
          return srvSource.hFindElemByUri(pUri.substring(posEnd));
        }
      }
    }
    // An unknown name gives IHSourceElem.NULL, but a spul without resources gives null above, so
    // callers see both results.
    return IHSourceElem.NULL;
  }

}
