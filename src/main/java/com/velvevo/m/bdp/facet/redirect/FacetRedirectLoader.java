/*
 * For each module element, creates a FacetRedirect from the code and regExpSgn attributes,
 * registers it under that code, and fills the attribute namespace and name from nsAttrStr and
 * nmAttrStr; an absent attribute leaves its field null.
 */
package com.velvevo.m.bdp.facet.redirect;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetRedirectLoader extends FacetLoader {

  public static final String TAG_ATT_NSATTRSTR = "nsAttrStr" ;
  public static final String TAG_ATT_NMATTRSTR = "nmAttrStr" ;
  
  protected FacetRedirect fModule = null ;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttrs) throws Exception {
    if("module".equals(pLocalName)) {
      String lCode = pAttrs.getValue("code");
      String lRegExpSgn = pAttrs.getValue("regExpSgn");
      fModule = new FacetRedirect(fItemType, lCode, lRegExpSgn);
      fItemType.wSetModule(lCode, fModule);
      fModule.fNsAttr = pAttrs.getValue(TAG_ATT_NSATTRSTR) ;
      fModule.fNmAttr = pAttrs.getValue(TAG_ATT_NMATTRSTR) ;
    } 
    return true;
  }

}
