/*
 * For each module element, creates a FacetWrapTransformer, registers it under its code, and
 * configures it. transformParams is parsed as a UTF-8 query string into the default chain, and
 * checkAutoMultiRes enables the folder lookup only when it equals true.
 */
package com.velvevo.m.bdp.facet.wraptransf;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetWrapTransformerLoader extends FacetLoader {

  public static final String TAG_MODULE_ATT_QS = "transformParams" ;
  public static final String TAG_MODULE_ATT_CHECKAUTOMULTIRES = "checkAutoMultiRes" ;
  
  protected FacetWrapTransformer fModule = null ;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttrs) throws Exception {
    if("module".equals(pLocalName)) {
      String lCode = pAttrs.getValue("code");
      String lRegExpSgn = pAttrs.getValue("regExpSgn");
      fModule = new FacetWrapTransformer(fItemType, lCode, lRegExpSgn);
      fItemType.wSetModule(lCode, fModule);
      fModule.xSetDefaultQs(pAttrs.getValue(TAG_MODULE_ATT_QS));
      fModule.xSetCheckAutoMultiRes(pAttrs.getValue(TAG_MODULE_ATT_CHECKAUTOMULTIRES));
    } 
    return true;
  }

}
