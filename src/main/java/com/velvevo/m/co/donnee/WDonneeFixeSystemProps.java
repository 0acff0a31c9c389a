/*
 * Fixed data whose inline text passes through SystemPropsParser.replaceProps before it is stored;
 * values given by reference are left unchanged, because only xSetStaticValue is overridden.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.service.IWService;

import eu.velvevo.fw.initapp.SystemPropsParser;

/**
 * Donnée fixe dont les étiquettes {nom} du texte sont remplacées par les propriétés système.
 */
public class WDonneeFixeSystemProps extends WDonneeFixe {

  @Override
  protected final void xSetStaticValue(IWService pService, String pValue) throws Exception {
    // A null value skips the parser, and the parent stores it as "".
    super.xSetStaticValue(pService, pValue == null ? null : SystemPropsParser.replaceProps(pValue));
  }

  @Override
  protected final void xSetStaticValue(IHComposantType pComposantType, String pValue) throws Exception {
    super.xSetStaticValue(pComposantType, pValue == null ? null : SystemPropsParser.replaceProps(pValue));
  }
}
