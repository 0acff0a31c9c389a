package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.service.viewfiles.IHFile;

/**
 * Module files des items dynamiques : chaque item est un fichier ou un dossier selon sa source
 * (HFileItemDyn), les ressources d'un item dossier étant ses fichiers et sous-dossiers
 * (HFileItemMultiRes).
 */
public class HModuleFilesDyn extends HModule implements IHModuleFiles {

  public HModuleFilesDyn(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public IHFile hCreateFileFromServer(HItemDefVersRes pItemDef, String pUriRes) throws Exception {
    HFileItemDyn vItem = new HFileItemDyn(pItemDef, fItemType, this);
    // A null or empty pUriRes gives the item's own file. Any other uri gives a resource file
    // wrapped around the same HFileItemDyn, so the item and its resource share one item file.
    return pUriRes == null || pUriRes.length() == 0 ? vItem : new HFileItemMultiRes(vItem, pUriRes, -99);
  }

  /**
   * The workspace comes from the caller, because the type's own workspace may be the one shared by
   * all workspaces.
   */
  public HFileItem hCreateFileFromUrl(IHWorkspace pWsp, String pSpace, String pCode) throws Exception {
    return new HFileItemDyn(pWsp, pSpace, pCode, fItemType, this);
  }

  public IHModuleSave hGetModuleSave() throws Exception {
    return fItemType.hGetModuleSave();
  }

  /**
   * This asks the type on each call, and returns null when the type has no rename module.
   */
  public IHModuleRename hGetModuleRename() throws Exception {
    return fItemType.hGetModuleRename();
  }
}
