package com.velvevo.m.co.composant.valeur;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.valeur.HAgentValeur;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import org.w3c.dom.Element;

/**
 * Une valeur. Elle est déterminé grace à une {@link IWADonnee}.
 */
public class WComposantValeur extends WComposant {
  private static final long serialVersionUID = 2779314323756010916L;

  /** L'expression déterminant la valeur */
  private IWADonnee fExpression = IWADonnee.NULL;

  public IWADonnee hGetExpression() {
    return fExpression;
  }

  @Override
  public IWAgent hNewAgent(IWInstFormation wInst) throws Exception {
    // Each call creates a new agent for the given instance.
    return new HAgentValeur(this, wInst);
  }

  /** @see com.velvevo.m.co.composant.WComposant#wInit(org.w3c.dom.Element, com.velvevo.s.co.source.IHSource) */
  @Override
  protected void wInit(Element composantCfg, IHSource src) throws Exception {
    try {
      // The type's expression is bound to this component and its configuration. The returned
      // donnée is kept per component, not the type's shared one.
      fExpression = ((HComposantTypeValeur) fComposantType).hGetExpression().wSetComposant(this, composantCfg, src);
    } catch (Exception e) {
      // The cause is rethrown with the field name added. fExpression keeps its previous value,
      // initially IWADonnee.NULL.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du champ 'Expression'");
    }
  }
}
