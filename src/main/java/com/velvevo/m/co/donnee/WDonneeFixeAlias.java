package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.service.IWService;

/**
 * Donnée fixe dont le texte est une url, résolue par le gestionnaire de contenu de l'univers
 * relativement au service.
 */
public class WDonneeFixeAlias extends WDonneeFixe {

  @Override
  protected final void xSetStaticValue(IWService pService, String pValue) throws Exception {
    // The url is resolved once, when the value is set. fContent then holds the resolved url as
    // inline text, so isResRef stays false.
    super.xSetStaticValue(pService, pService.hGetUnivers().hGetContenuMgr().hResolveUrl(pValue, pService));
  }

  @Override
  protected final void xSetStaticValue(IHComposantType pComposantType, String pValue) throws Exception {
    super.xSetStaticValue(pComposantType, pComposantType.hGetUnivers().hGetContenuMgr().hResolveUrl(pValue, pComposantType));
  }
}
