package com.velvevo.m.co.composant.valeur;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.valeur.HAgentValeur;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.XPathContext;

/**
 * Une valeur. Elle est déterminé grace à une {@link IAgentData}.
 */
public class WComposantValeur extends WComposant {
  private static final long serialVersionUID = 2779314323756010916L;

  /** L'expression déterminant la valeur */
  private IAgentData fExpression = IAgentData.NULL;

  public IAgentData hGetExpression() {
    return fExpression;
  }

  @Override
  public IWAgent hNewAgent(IWInstFormation wInst) throws Exception {
    // Each call creates a new agent for the given instance.
    return new HAgentValeur(this, wInst);
  }

  /** @see com.velvevo.m.co.composant.WComposant#wInit(XPathContext) */
  @Override
  protected void wInit(XPathContext pContext) throws Exception {
    try {
      // The type's expression is bound to this component and its configuration. The returned
      // donnée is kept per component, not the type's shared one.
      fExpression = ((HComposantTypeValeur) fComposantType).hGetExpression().wSetComposant(this, pContext);
    } catch (Exception e) {
      // The cause is rethrown with the field name added. fExpression keeps its previous value,
      // initially IAgentData.NULL.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du champ 'Expression'");
    }
  }
}
