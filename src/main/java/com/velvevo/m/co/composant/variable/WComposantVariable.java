package com.velvevo.m.co.composant.variable;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.variable.HAgentVariable;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.XPathContext;

/**
 * Une variable
 */
public class WComposantVariable extends WComposant {
  private static final long serialVersionUID = 5109701627672633903L;
  
  /** Le nom du code de service de gestion de la donnée */
  private IAgentData fCodeServiceGestion = IAgentData.NULL;

  /** La nom du code du service d'édition de la donnée */
  private IAgentData fCodeServiceEdition = IAgentData.NULL;
  
  /** La valeur par défaut de la donnée */
  private IAgentData fValeurDefaut = IAgentData.NULL;

  public IAgentData hGetCodeServiceEdition() {
    return fCodeServiceEdition;
  }

  public IAgentData hGetCodeServiceGestion() {
    return fCodeServiceGestion;
  }

  public IAgentData hGetValeurDefaut() {
    return fValeurDefaut;
  }
  
  @Override
  public IWAgent hNewAgent(IWInstFormation wInst) throws Exception {
    // Each call creates a new agent for the given instance.
    return new HAgentVariable(this, wInst);
  }

  /** @see com.velvevo.m.co.composant.WComposant#wInit(XPathContext) */
  @Override
  protected void wInit(XPathContext pContext) throws Exception {
    // The three fields are bound in order, each in its own try so the message names the failing
    // field. A failure stops initialisation, and the fields after it keep IAgentData.NULL or their
    // previous value.
    try {
      // The binding returns a donnée specific to this component, which replaces the type's shared
      // one here.
      fCodeServiceGestion = ((HComposantTypeVariable) fComposantType).hGetCodeServiceGestion().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du code du service de gestion de la variable.");
    }
    try {
      fCodeServiceEdition = ((HComposantTypeVariable) fComposantType).hGetCodeServiceEdition().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du code du service d'édition de la variable.");
    }
    try {
      fValeurDefaut = ((HComposantTypeVariable) fComposantType).hGetValeurDefaut().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de la valeur par défaut de la variable.");
    }
  }
}
