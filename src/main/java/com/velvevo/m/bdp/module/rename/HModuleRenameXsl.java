/*
 * Rewrites the references inside item content with an XSLT stylesheet, following a renaming plan.
 * Each entry point first sets the plan's current source and target, then wraps the content in a
 * WRenamedStream, which runs the stylesheet only when it is written. hRenameItem feeds that stream
 * to the save module of the item type to store the renamed item. Without a stylesheet, the stream
 * passes the content through unchanged.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;

import javax.xml.transform.Templates;

public class HModuleRenameXsl extends HModule implements IHModuleRename {
  public static final String NAME_PARAM_SPACE = "vCurrentSpace";
  public static final String NAME_PARAM_CODE = "vCurrentCode";
  /**
   * Name of the stylesheet parameter that receives the renaming plan object itself.
   */
  public static final String NAME_PARAM_RENAMINGPLAN = "vRenamingPlan";
  
  /**
   * Compiled stylesheet, filled by the loader; null makes the streams copy content unchanged.
   */
  protected Templates fXsl = null;
  
  public HModuleRenameXsl(IHItemType pItemType, String pCode) {
    super(pItemType, pCode);
  }
  
  public IByteStream renameStream(IHRenamingPlan pRenamingPlan, ISrcNode pFromSrc, ISrcNode pTargetSrcNotNull) throws Exception {
    // The context is set on the shared plan before the stream is built, so a plan reused for
    // several items holds this item's source and target.
    pRenamingPlan.setCurrentContext(pFromSrc, pTargetSrcNotNull);
    return new WRenamedStream(fXsl, pFromSrc.newInputStream(false), pRenamingPlan, pFromSrc, pTargetSrcNotNull);
  }
  
  /**
   * Le module réécrit les contenus par sa feuille xsl : sans feuille, il ne réécrit rien.
   */
  @Override
  public boolean isStreamRenamable(ISrcNode pSrc) throws Exception {
    return fXsl != null;
  }

  @Override
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan pRenamingPlan, ISrcNode pFromSrc, InputStream pStream, ISrcNode pTargetSrcNotNull) throws Exception {
    pRenamingPlan.setCurrentContext(pFromSrc, pTargetSrcNotNull);
    return new WRenamedStream(fXsl, pStream, pRenamingPlan, pFromSrc, pTargetSrcNotNull);
  }

  @Override
  public IHItem hRenameItem(IHRenamingPlan pRenamingPlan, IHItemDef pFromItemDef, IHItemDef pTargetItemDef, IUser pUser, int pOptions, IHTransaction pTransaction)
      throws Exception {
    InputStream vIn = null;
    HStreamHandler vNewStreamHandler = null;
    try {
      // Both source arguments are the target definition's node, so the content rewritten is the
      // one already at the target.
      IByteStream vNewDataStream = renameStream(pRenamingPlan, pTargetItemDef.getSrcNode(), pTargetItemDef.getSrcNode());
      vNewStreamHandler = new HStreamHandler(vNewDataStream.getInputStream(true));
      IHItemType vItemType;
      // When source and target are the same definition, the item type is looked up by its URI;
      // otherwise it is found again from the target location and the rewritten stream.
      if (pFromItemDef == pTargetItemDef)
        vItemType = pFromItemDef.hGetWorkspace().hGetItemType(pFromItemDef.getUriSs());
      else
        vItemType = HTreatIdentif.findItemType(pTargetItemDef.hGetWorkspace(), pTargetItemDef.getUri(), null, vNewStreamHandler);
      // Save : Ajouter le code moduleSave dessus
      return vItemType.hGetModuleSave().hSaveItem(pTargetItemDef, null, vNewStreamHandler, pUser != null ? pUser.getAccount() : null, -1, null);
    } catch (Exception e) {
      // On failure, the handler's cached content is purged and the exception is rethrown with the
      // item named in the message.
      if (vNewStreamHandler != null)
        vNewStreamHandler.hCloseAndPurgeCache();
      throw (Exception) LogMgr.addMessage(e, "Echec au renommage de l'item " + pFromItemDef);
    } finally {
      if (vIn != null)
        try {
          vIn.close();
        } catch (Exception e) {
        }
    }
  }
}
