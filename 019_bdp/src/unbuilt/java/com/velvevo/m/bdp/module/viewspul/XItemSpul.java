package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.s.fw.utils.stream.HOutputStreamCounter;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class XItemSpul extends XItem implements IHRenamingPlan {

  protected List    fListRes      = null;

  protected List    fListSpul     = null;

  protected String    fNameFolderRes = null;

  // Indique s'il y a besoin de modifier les valeurs de code et/ou name
  protected boolean   fNeedRename = false;
  
  protected int fSize = -1;

  /**
   * @param pRoot
   * @param pItem
   */
  public XItemSpul(HSpulTree pRoot, HItemDefVersNet pItem) {
    super(pRoot, pItem);
  }
  
  /**
   * Réalise les liens entre items (spuls et ressources pointés).
   */
  public void wLinkItem() throws Exception {
    HItemDefVersNet.HPointer pointer = fItem.fFirstPointer;
    while (pointer != null) {
      int ids = pointer.fIdDest;
      XItemSpul spul = fRoot.wGetItemSpulById(ids);
      if (spul != null) {
        if (fListSpul == null) fListSpul = new ArrayList();
        fListSpul.add(spul);
      } else {
        HItemDefVersNet item = pointer.hGetItemDest();
        if (item.fStatus > 0) {
          if (fListRes == null) fListRes = new ArrayList();
          XItemRes res = new XItemRes(this, item);
          // Resource aliases are made unique within this spul only, with the same "$n" rule and
          // the same space-based choice of which item to rename as in HSpulTree.
          XItemRes itemSameAlias = hGetItemResByAlias(item.fCode);
          if (itemSameAlias != null) {
            int i = 1;
            String extension = null;
            String prefixe = item.fCode;
            extension = "";
            int pos = item.fCode.lastIndexOf(".");
            if (pos > 0) {
              extension = item.fCode.substring(pos);
              prefixe = item.fCode.substring(0, pos);
            }
            String newAlias;
            do {
              newAlias = prefixe + "$" + (i++) + extension;
            } while (hGetItemResByAlias(newAlias) != null);
            if (!item.fSpace.equals(fItem.fSpace) && !(item.fSpace.startsWith(fItem.fSpace) && !(itemSameAlias.fItem.fSpace.startsWith(fItem.fSpace)))) {
              res.wSetAlias(newAlias);
            } else {
              itemSameAlias.wSetAlias(newAlias);
            }
          }
          fListRes.add(res);
        }
      }
      pointer = pointer.fNextPointer;
    }
    if (fListRes != null) {
      // The resource folder name is the alias without its extension, for example "a.xml" becomes
      // "a". An alias with no extension gets "$res" added, so "a" becomes "a$res". This keeps it
      // apart from the spul alias itself.
      int pos = fCodeAlias.lastIndexOf('.');
      if (pos > 0) {
        fNameFolderRes = fCodeAlias.substring(0, pos);
      } else {
        fNameFolderRes = fCodeAlias + "$res";
      }
    } else {
      fNameFolderRes = null;
    }
    // This must run after all links are made, since it looks at the aliases of linked spuls and
    // resources.
    fNeedRename = xNeedRename();
  }
  
  public XItemRes hGetItemResByAlias(String pAlias) {
    if (fListRes == null || pAlias == null) return null;
    for (int l = 0; l < fListRes.size(); l++) {
      XItemRes itemRes = (XItemRes) fListRes.get(l);
      if (itemRes.fCodeAlias.equals(pAlias)) return itemRes;
    }
    return null;
  }
  
 
  /**
   * The size is cached after the first call. When renaming is needed, it is the length of the
   * renamed content; otherwise it is the stored length, or 0 when there is no resource definition.
   */
  public final int hGetSize() throws Exception {
    if (fSize < 0) {
      if (fNeedRename) {
        IHItemType itemType = fRoot.fWsp.hGetItemType(fItem.fIdSs);
        if (itemType != null) {
          IHModuleRename moduleRename = itemType.hGetModuleRename();
          if (moduleRename != null) {
            InputStream isReal = fRoot.fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, null, null, null, null);
            if (isReal != null) {
              IHStream isRenaming = moduleRename.hRename(this, fItem.fSpace, fItem.fCode, isReal);
              HOutputStreamCounter os = new HOutputStreamCounter();
              isRenaming.hWriteIn(os);
              isRenaming.hClose();
              fSize = os.hGetLength();
              return fSize;
            }
          }
        }
      } 
      IHResourceDef resourceDef = fRoot.fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, null, null, null, null);
      if (resourceDef != null) {
        fSize = resourceDef.hGetLength();
      } else {
        fSize = 0;
      }
    }
    return fSize;
  }

  public final InputStream hGetInputStream() throws Exception {
    // When renaming is needed but no item type, rename module or content is found, this falls
    // through to the raw stored stream.
    if (fNeedRename) {
      IHItemType itemType = fRoot.fWsp.hGetItemType(fItem.fIdSs);
      if (itemType != null) {
        IHModuleRename moduleRename = itemType.hGetModuleRename();
        if (moduleRename != null) {
          InputStream isReal = fRoot.fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, null, null, null, null);
          if (isReal != null) {
            IHStream isRenaming = moduleRename.hRename(this, fItem.fSpace, fItem.fCode, isReal);
            return isRenaming.hGetInputStream(true);
          }
        }
      }
    } 
    return fRoot.fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, null, null, null, null);
  }
  
  /**
   * Renaming is needed when this spul, or any spul or resource it points to, has an alias that
   * differs from its code.
   */
  private boolean xNeedRename() {
    if (!fCodeAlias.equals(fItem.fCode)) return true;
    if (fListSpul != null) {
      for (int l = 0; l < fListSpul.size(); l++) {
        XItemSpul spul = (XItemSpul) fListSpul.get(l);
        if (!spul.fCodeAlias.equals(spul.fItem.fCode)) return true;
      }
    }
    if (fListRes != null) {
      for (int l = 0; l < fListRes.size(); l++) {
        XItemRes res= (XItemRes) fListRes.get(l);
        if (!res.fCodeAlias.equals(res.fItem.fCode)) return true;
      }
    }
    return false;
  }
  
  // **************************************************************************
  // ********** IHRenamingPlan **********
  // **************************************************************************
  /**
   * Retourne le nouveau code correspondant à l'item demandé <br>
   * Si l'item demandé n'est pas pris en compte dans le module de renommage, retourne le code transmis en paramètre
   */
  public final String hGetNewCode(String pSpaceAskedItem, String pCodeAskedItem) {
    if (fItem.fCode.equals(pCodeAskedItem) && fItem.fSpace.equals(pSpaceAskedItem)) {
      return fCodeAlias;
    }
    if (fListRes != null) {
      for (int l = 0; l < fListRes.size(); l++) {
        XItemRes itemRes = (XItemRes) fListRes.get(l);
        if (itemRes.fItem.fCode.equals(pCodeAskedItem) && itemRes.fItem.fSpace.equals(pSpaceAskedItem)) {
          return itemRes.fCodeAlias;
        }
      }
    }
    if (fListSpul != null) {
      for (int l = 0; l < fListSpul.size(); l++) {
        XItemSpul itemSpul = (XItemSpul) fListSpul.get(l);
        if (itemSpul.fItem.fCode.equals(pCodeAskedItem) && itemSpul.fItem.fSpace.equals(pSpaceAskedItem)) {
          return itemSpul.fCodeAlias;
        }
      }
    }
    return pCodeAskedItem;
  }

  /**
   * Retourne le nouveau namespace correspondant à l'item demandé
   * Si l'item demandé n'est pas pris en compte dans le module de renommage, retourne le namespace transmis en paramètre
   */
  public final String hGetNewSpace(String pSpaceAskedItem, String pCodeAskedItem) {
    // Spaces are never changed; only codes are aliased.
    return pSpaceAskedItem;
  }

  /**
   * Retourne le nouveau code correspondant à l'item courant
   */
  public final String hGetNewCodeCurrentItem() {
    return fCodeAlias;
  }

  /**
   * Retourne le nouveau code correspondant à l'item demandé. Si pSpaceAskedItem est vide, le namespace de l'item courant est utilisé.
   */
  public final String hGetNewCodeWithDefault(String pSpaceAskedItem, String pCodeAskedItem) {
    if (pSpaceAskedItem == null || pSpaceAskedItem.length() == 0) pSpaceAskedItem = fItem.fSpace;
    return hGetNewCode(pSpaceAskedItem, pCodeAskedItem);
  }

  /**
   * Retourne le nouveau namespace correspondant à l'item courant
   */
  public final String hGetNewSpaceCurrentItem() {
    return fItem.fSpace;
  }

  /**
   * Retourne le nouveau namespace correspondant à l'item demandé. Si pSpaceAskedItem est vide, le namespace de l'item courant est utilisé.
   */
  public final String hGetNewSpaceWithDefault(String pSpaceAskedItem, String pCodeAskedItem) {
    if (pSpaceAskedItem == null || pSpaceAskedItem.length() == 0) pSpaceAskedItem = fItem.fSpace;
    return hGetNewSpace(pSpaceAskedItem, pCodeAskedItem);
  }

  /**
   * Retourne l'ancien code correspondant à l'item courant
   */
  public final String hGetOldCodeCurrentItem() {
    return fItem.fCode;
  }

  /**
   * Retourne l'ancien namespace correspondant à l'item courant
   */
  public final String hGetOldSpaceCurrentItem() {
    return fItem.fSpace;
  }

  /**
   * Sans effet : l'item courant est toujours celui de ce spul.
   */
  public final void hSetCurrentItem(String pSpaceCurrentItem, String pCodeCurrentItem) {
  }
}
