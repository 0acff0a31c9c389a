package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

/**
 * Module that rewrites an item's data according to a renaming plan and returns the result as a
 * stream.
 */
public interface IHModuleRename extends IHModule {
  
  /**
   * Fonction de renommage.
   * @param pRenamePlan : le plan permettant de renommer le bon code et le bon espace aux endroits où 
   * l'espace/code est l'espace/code actuel
   * @param pOldSpace : l'espace actuel
   * @param pOldCode : le code actuel
   * @param pData : les données à renommer
   */
  public IHStream hRename(IHRenamingPlan pRenamePlan, String pOldSpace, String pOldCode, InputStream pData) throws Exception;

}
