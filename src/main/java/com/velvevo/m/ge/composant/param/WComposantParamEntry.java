/*
 * Shared runtime base for the file and text parameter components. On initialisation it binds the
 * default-value and error data of its HComposantTypeParamEntry to this component and context, and
 * the getters expose the bound results.
 */
package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HLogMgr;

import org.w3c.dom.Element;

public abstract class WComposantParamEntry extends WComposant{

  protected IAgentData fValDefault = IAgentData.NULL;
  protected IAgentData fError = IAgentData.NULL;

  private static final long serialVersionUID = 24456648399446296L;

  public IAgentData hGetValDefault() {
    return fValDefault;
  }

  public IAgentData hGetError() {
    return fError;
  }
  
  @Override
  protected void wInit(XPathContext pContext) throws Exception {
    // The default value is bound first, and the cast assumes the type is an
    // HComposantTypeParamEntry. If this step throws, the message is added through HLogMgr and the
    // exception is rethrown, so fError keeps IAgentData.NULL.
    try {
      fValDefault = ((HComposantTypeParamEntry)fComposantType).hGetValDefault().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec \u00e0 l'initialisation de la donn\u00e9e d\u00e9finissant la valeur par d\u00e9faut de ce param\u00e8tre.");
    }
    try {
      fError = ((HComposantTypeParamEntry)fComposantType).hGetError().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec \u00e0 l'initialisation de la donn\u00e9e d\u00e9finissant le calcul d'erreur pour ce param\u00e8tre.");
    }
  }
}
