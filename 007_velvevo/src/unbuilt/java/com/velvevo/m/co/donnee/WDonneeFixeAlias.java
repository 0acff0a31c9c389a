/*
 * Stores fixed values after resolving them through the content manager's hResolveUrl with the
 * owning component or service, so WDonneeFixe's size check and storage apply to the resolved
 * string.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.service.IWService;

public class WDonneeFixeAlias extends WDonneeFixe {

  private static final long serialVersionUID = 5654681108692000480L;

  protected final void xSetStaticValue(IHComposantType pComposant, String pValue) throws Exception {
    super.xSetStaticValue(pComposant, pComposant.hGetUnivers().hGetContenuMgr().hResolveUrl(pValue, pComposant));
  }

  protected final void xSetStaticValue(IWService pComposant, String pValue) throws Exception {
    super.xSetStaticValue(pComposant, pComposant.hGetUnivers().hGetContenuMgr().hResolveUrl(pValue, pComposant));
  }

}
