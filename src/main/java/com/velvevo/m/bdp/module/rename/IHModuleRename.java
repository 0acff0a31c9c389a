package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;

public interface IHModuleRename extends IHModule {
  
  /**
   * Returns pFromSrc content with references rewritten through the plan. The target must not be
   * null.
   */
  public IByteStream renameStream(IHRenamingPlan pRenamingPlan, ISrcNode pFromSrc, ISrcNode pTargetSrcNotNull) throws Exception;
  
  /**
   * Rewrites the target item's content through the plan, saves it and returns the saved item.
   */
  public IHItem hRenameItem(IHRenamingPlan pRenamingPlan, IHItemDef pFromItemDef, IHItemDef pTargetItemDef, IUser pUser, int pOptions, IHTransaction pTransaction)
      throws Exception;

  /**
   * Vrai si le module sait réécrire les références du contenu de cette source.
   */
  public boolean isStreamRenamable(ISrcNode pSrc) throws Exception;

  /**
   * Réécrit les références d'un contenu de pFromSrc selon le plan, pour son écriture sur
   * pTargetSrcNotNull.
   */
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan pRenamingPlan, ISrcNode pFromSrc, InputStream pStream, ISrcNode pTargetSrcNotNull) throws Exception;
}
