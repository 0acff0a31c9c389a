/*
 * Presents multi-resource items as files: an item read from the repository, or named by workspace,
 * space and code, becomes an HFileItemMulti folder, and save and rename go to the item type's own
 * modules.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.service.viewfiles.IHFile;

/**
 * Module files des items multi-ressources : chaque item est un dossier (HFileItemMulti) dont les
 * ressources sont ses fichiers et sous-dossiers (HFileItemMultiRes).
 */
public class HModuleFilesMulti extends HModule implements IHModuleFiles {

  public HModuleFilesMulti(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public IHFile hCreateFileFromServer(HItemDefVersRes pItemDef, String pUriRes) throws Exception {
    HFileItemMulti vItem = new HFileItemMulti(pItemDef, fItemType, this);
    // A null or empty resource uri yields the item's folder itself; any other uri yields that
    // resource's file, built on the folder.
    return pUriRes == null || pUriRes.length() == 0 ? vItem : new HFileItemMultiRes(vItem, pUriRes, -99);
  }

  public HFileItem hCreateFileFromUrl(IHWorkspace pWsp, String pSpace, String pCode) throws Exception {
    return new HFileItemMulti(pWsp, pSpace, pCode, fItemType, this);
  }

  public IHModuleSave hGetModuleSave() throws Exception {
    return fItemType.hGetModuleSave();
  }

  public IHModuleRename hGetModuleRename() throws Exception {
    // Passed on unchanged, so this is null when the type has no rename module.
    return fItemType.hGetModuleRename();
  }
}
