package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.service.viewfiles.IHFile;

/**
 * Module files des items mono-flux : chaque item est un fichier (HFileItemMono), enregistré par le
 * module d'enregistrement de son type et renommé par son module de renommage.
 */
public class HModuleFilesMono extends HModule implements IHModuleFiles {

  public HModuleFilesMono(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public IHFile hCreateFileFromServer(HItemDefVersRes pItemDef, String pUriRes) throws Exception {
    // pUriRes is ignored, so this module always returns the item file itself and never a resource
    // file.
    return new HFileItemMono(pItemDef, fItemType, this);
  }

  /**
   * The workspace comes from the caller rather than from fItemType.
   */
  public HFileItem hCreateFileFromUrl(IHWorkspace pWsp, String pSpace, String pCode) throws Exception {
    return new HFileItemMono(pWsp, pSpace, pCode, fItemType, this);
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
