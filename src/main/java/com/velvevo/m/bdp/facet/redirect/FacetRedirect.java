/*
 * Answers a facet request by forwarding it to the module with the same code on another item, whose
 * uri is read from a string attribute of the current item.
 */
package com.velvevo.m.bdp.facet.redirect;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.repos.WspUri;

/**
 * Ce module redirige vers un autre item
 */
public class FacetRedirect extends Facet {
  
  /**
   * Namespace and name of the item attribute that holds the target uri; FacetRedirectLoader sets
   * both.
   */
  protected String fNsAttr = null;
  protected String fNmAttr = null;

  public FacetRedirect(IHItemType pItemType, String pCodeFacet, String pRegSgn){
    super(pItemType, pCodeFacet, pRegSgn);
  }

  public ISrcNode getFacet(IWspSrc pSrc, String pIdSubItem, HTransformParams pParams) throws Exception {
    IHWorkspace lWsp = pSrc.getWorkspace();
    IHItem lItem = pSrc.getAspect(IWspSrc.ITEM_ASPECT_TYPE); // FIXME D'abord memoriser directement l'attribut ??
    if(lItem!=null){
      IHAttr lAttrUri = lItem.hGetAttr(fNsAttr, fNmAttr);
      if(lAttrUri!=null){
        String lUrlOrItemUrl = lAttrUri.hGetStringValue();
        if(lUrlOrItemUrl!=null && lUrlOrItemUrl.length()>0) {
          // The value may be a fragment uri: the node is found from its source part, and the
          // sub-item id, if present, is taken from the full value below.
          String lTargetNodeUri = WspUri.extractSrcUriFromFragmentUri(lUrlOrItemUrl);
          IWspSrc lSrc = lWsp.findNodeByUri(lTargetNodeUri);
          IHItem lTargetItem = lSrc.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
          if(lTargetItem!=null){
            String lIdSubItem = HQCode.hGetIdSubItemFromUri(lUrlOrItemUrl);
            String lSgn = lIdSubItem!=null ? lTargetItem.hGetSubItemSgn(lIdSubItem) : lTargetItem.hGetSignature();
            // The module is looked up on the target's item type with this facet's own code and the
            // target signature, so the target's configuration picks the implementation.
            ISgnModule lSgnModule = lTargetItem.hGetItemType().hGetSgnModule(hGetCodeModule(), lSgn);
            if(lSgnModule != null && lSgnModule instanceof IFacet){
              return ((IFacet)lSgnModule).getFacet(lSrc, lIdSubItem, pParams);
            }
          }
        }
      }
    }
    // Reached when there is no item, no attribute, an empty value, no target item, or no matching
    // facet module.
    return null;
  }
  
}
