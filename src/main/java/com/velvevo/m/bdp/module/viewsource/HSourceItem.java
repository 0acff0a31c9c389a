package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.InputStreamByteStream;

import java.io.InputStream;

/**
 * Facade tous type d'items confondu.
 * Permet de créer un serveur de fichiers pour un item, ou de transformer un item donnée.
 */
public abstract class HSourceItem {

  /** 
   * Créé la source adaptée à l'item : monoresource ou multirésource.
   *  
   * @param pItem : l'item
   * @param pWsp : le workspace
   * @param pCodeModuleDelegation : la ressource peut être déléguée à un module si un code est indiqué
   * @param pModeAutoRefresh : la source se rafraichit toute seule si ceci vaut true.
   * @param pOnlyIfDeleg : pas de source si pas de délégation
   * @return le serveur approprié
   */
  public static ISrcServer hGetSourceServer(HItemDefVersRes pItem, IHWorkspace pWsp, String pCodeModuleDelegation, 
      boolean pModeAutoRefresh, boolean pOnlyIfDeleg) throws Exception {
    // A negative status gives no source at all (null).
    if (pItem.fStatus < 0) {
      return null;
    }
    ISrcServer vResult = null;
    IHItemType vItemType = pWsp.hGetItemType(pItem.fUriSs);
    if (vItemType != null) {
      // The delegation module is used only if it is an IHModuleViewSource; otherwise the default
      // source below applies.
      if(pCodeModuleDelegation != null){
        IHModule vModule = vItemType.hGetModule(pCodeModuleDelegation);
        if(vModule != null && vModule instanceof IHModuleViewSource){
          IHModuleViewSource vModuleView = (IHModuleViewSource) vModule;
          return vModuleView.hGetSourceServer(pItem, pModeAutoRefresh);
        }
      }
      
      // Returns ISrcServer.NULL here, unlike the null returned for an unknown item type.
      if(pOnlyIfDeleg){
        return ISrcServer.NULL;
      }
      
      if (pItem.fIsFolder) {
        vResult = new HSourceItemMulti(pItem, pWsp);
      } else {
        vResult = new HSourceItemMono(pItem, pWsp);
      }
    }
    return vResult;
  }

  /** Transforme l'item.
   * Si le type de transformation est facet, il cherche le module de façette sgn de l'item puis l'appelle.
   * Sinon, elle fait appel à IHContenAccess
   */
  public static IByteStream wTransform(HTransformParams pTransform, IHItemDef pItemDef,String pUriResDef) throws Exception {
    IByteStream vResult = null;
    //Ne pas confondre signature de l'outil qui transforme et signature du item source.
    if (pTransform.hGetTransformType().equals("facet")){
      IHItemType vItemType = pItemDef.hGetWorkspace().hGetItemType(pItemDef.getUriSs());
      ISgnModule vModule = vItemType.hGetSgnModule(pTransform.hGetValueParam("facet"), pItemDef.hGetSignature()); 
      if (vModule != null && vModule instanceof IFacet) {
        ISrcNode vSrc = ((IFacet) vModule).getFacet(pItemDef.getSrcNode(), null, pTransform);
        if (vSrc != null && vSrc.getContentStatus() == 1) {
          vResult = new InputStreamByteStream(vSrc.newInputStream(false));
        }
      }
    } else {
      // A null stream gives a null result.
      InputStream vInput = pItemDef.hGetWorkspace().hGetContentAccess().hReadStream(pItemDef, pUriResDef, pTransform, null);
      vResult = vInput != null ? new InputStreamByteStream(vInput) : null;
    }
    return vResult;
  }
}
