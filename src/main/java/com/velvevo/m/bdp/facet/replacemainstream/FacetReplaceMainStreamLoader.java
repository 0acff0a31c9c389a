/*
 * For each module element, creates a FacetReplaceMainStream from the code and regExpSgn attributes
 * and registers it on the item type under that code; no other attribute is read.
 */
package com.velvevo.m.bdp.facet.replacemainstream;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetReplaceMainStreamLoader extends FacetLoader {

  protected FacetReplaceMainStream fModule = null ;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttrs) throws Exception {
    if("module".equals(pLocalName)) {
      String lCode = pAttrs.getValue("code");
      String lRegExpSgn = pAttrs.getValue("regExpSgn");
      fModule = new FacetReplaceMainStream(fItemType, lCode, lRegExpSgn);
      fItemType.wSetModule(lCode, fModule);
    } 
    return true;
  }

}
