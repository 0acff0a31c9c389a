package com.velvevo.m.co.composant.variable;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.variable.HAgentVariable;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import org.w3c.dom.Element;

/**
 * Une variable
 */
public class WComposantVariable extends WComposant {
  private static final long serialVersionUID = 5109701627672633903L;
  
  /** Le nom du code de service de gestion de la donnée */
  private IWADonnee fCodeServiceGestion = IWADonnee.NULL;

  /** La nom du code du service d'édition de la donnée */
  private IWADonnee fCodeServiceEdition = IWADonnee.NULL;
  
  /** La valeur par défaut de la donnée */
  private IWADonnee fValeurDefaut = IWADonnee.NULL;

  public IWADonnee hGetCodeServiceEdition() {
    return fCodeServiceEdition;
  }

  public IWADonnee hGetCodeServiceGestion() {
    return fCodeServiceGestion;
  }

  public IWADonnee hGetValeurDefaut() {
    return fValeurDefaut;
  }
  
  @Override
  public IWAgent hNewAgent(IWInstFormation wInst) throws Exception {
    // Each call creates a new agent for the given instance.
    return new HAgentVariable(this, wInst);
  }

  /** @see com.velvevo.m.co.composant.WComposant#wInit(org.w3c.dom.Element, com.velvevo.s.co.source.IHSource) */
  @Override
  protected void wInit(Element composantCfg, IHSource src) throws Exception {
    // The three fields are bound in order, each in its own try so the message names the failing
    // field. A failure stops initialisation, and the fields after it keep IWADonnee.NULL or their
    // previous value.
    try {
      // The binding returns a donnée specific to this component, which replaces the type's shared
      // one here.
      fCodeServiceGestion = ((HComposantTypeVariable) fComposantType).hGetCodeServiceGestion().wSetComposant(this, composantCfg, src);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du code du service de gestion de la variable.");
    }
    try {
      fCodeServiceEdition = ((HComposantTypeVariable) fComposantType).hGetCodeServiceEdition().wSetComposant(this, composantCfg, src);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du code du service d'édition de la variable.");
    }
    try {
      fValeurDefaut = ((HComposantTypeVariable) fComposantType).hGetValeurDefaut().wSetComposant(this, composantCfg, src);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de la valeur par défaut de la variable.");
    }
  }
}
