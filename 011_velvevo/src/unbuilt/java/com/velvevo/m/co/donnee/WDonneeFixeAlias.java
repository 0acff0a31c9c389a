package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.service.IWService;

/**
 * Class semblable à WDonneeFixe() mais qui résoud les resources relatives au définition et aux univers de l'agent ou du service
 */

public class WDonneeFixeAlias extends WDonneeFixe {
  @Override
  protected final void xSetStaticValue(IHComposantType pComposantType, String pStringValue) throws Exception {
    // Resolution runs before the size check, so the resolved value decides between memory and
    // resource. A reference kept by wSetValueParRef is not resolved.
    pStringValue = pComposantType.hGetUnivers().hGetContenuMgr().hResolveUrl(pStringValue, pComposantType);
    super.xSetStaticValue(pComposantType, pStringValue);
  }
  
  @Override
  protected final void xSetStaticValue(IWService pService, String pStringValue) throws Exception {
    pStringValue = pService.hGetUnivers().hGetContenuMgr().hResolveUrl(pStringValue, pService);
    super.xSetStaticValue(pService, pStringValue);
  }
}
