package com.velvevo.m.co.agent.valeur;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.sortie.HDialogSortie;
import com.velvevo.m.co.composant.valeur.WComposantValeur;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;

import org.w3c.dom.Node;

/**
 * Agent d'une valeur : sa valeur est l'expression de son composant, évaluée pour le dialogue, dans
 * le contexte de l'agent, avec l'argument du calcul. Son dialogue l'affiche (voir
 * {@link HDialogSortie}).
 */
public class HAgentValeur extends HAgent implements IWAgentComputor {

  private static final long serialVersionUID = -6032518869460216245L;

  public HAgentValeur(WComposantValeur pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }

  @Override
  public String computeAsString(IHDialog pDialog, Object pArgument) throws Exception {
    // All three forms evaluate the same component expression, with this agent as context. The cast
    // matches the component type the constructor takes.
    return ((WComposantValeur) fComposant).hGetExpression().getString(pDialog, this, pArgument);
  }

  @Override
  public Node computeAsNode(IHDialog pDialog, Object pArgument) throws Exception {
    return ((WComposantValeur) fComposant).hGetExpression().getNode(pDialog, this, pArgument);
  }

  @Override
  public IComputedData computeAsData(IHDialog pDialog, Object pArgument) throws Exception {
    return ((WComposantValeur) fComposant).hGetExpression().compute(pDialog, this, pArgument, false);
  }

  @Override
  protected Class xGetClassDialog() {
    // Same dialog class as outputs, so Afficher sends the result of computeAsData.
    return HDialogSortie.class;
  }
}
