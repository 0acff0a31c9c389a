/*
 * Handles each module element of a facet definition: it creates a FacetOutlineLeaf from the code
 * and regExpSgn attributes, registers it on the item type under that code, then copies xpItemRoot
 * into it.
 */
package com.velvevo.m.bdp.facet.outline.leaf;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetOutlineLeafLoader extends FacetLoader {

  public static final String TAG_XXX_ATT_XPITEMROOT = "xpItemRoot" ;
  
  protected FacetOutlineLeaf fModule = null ;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttrs) throws Exception {
    if("module".equals(pLocalName)) {
      String lCode = pAttrs.getValue("code");
      String lRegExpSgn = pAttrs.getValue("regExpSgn");
      fModule = new FacetOutlineLeaf(fItemType, lCode, lRegExpSgn);
      fItemType.wSetModule(lCode, fModule);
      fModule.fXpItemRoot = pAttrs.getValue(TAG_XXX_ATT_XPITEMROOT);
    } 
    return true;
  }

}
