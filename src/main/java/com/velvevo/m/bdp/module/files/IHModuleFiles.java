package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.service.viewfiles.IHFile;

/**
 * Module d'un type d'item qui présente ses items comme des fichiers (service viewfiles) : le
 * fichier d'un item du référentiel ou d'un item désigné par son espace et son code, et les modules
 * du type qui l'enregistrent et le renomment.
 */
public interface IHModuleFiles extends IHModule {

  /** Le fichier d'un item lu dans le référentiel, ou d'une de ses ressources (pUriRes, null pour l'item). */
  public IHFile hCreateFileFromServer(HItemDefVersRes pItemDef, String pUriRes) throws Exception;

  /**
   * Le fichier de l'item pCode de l'espace pSpace du workspace pWsp, existant ou non (le workspace
   * est donné : celui du type d'item peut être celui des types partagés par les workspaces).
   */
  public HFileItem hCreateFileFromUrl(IHWorkspace pWsp, String pSpace, String pCode) throws Exception;

  /** Le module d'enregistrement du type d'item. */
  public IHModuleSave hGetModuleSave() throws Exception;

  /** Le module de renommage du type d'item, null s'il n'en a pas. */
  public IHModuleRename hGetModuleRename() throws Exception;
}
