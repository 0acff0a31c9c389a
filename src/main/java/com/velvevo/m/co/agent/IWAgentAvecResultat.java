package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;

/**
 * Agent qui produit un résultat (forme ancienne de {@link IWAgentComputor}).
 */
public interface IWAgentAvecResultat {

  /**
   * Résultat de l'agent pour ce dialogue.
   * @param pDialog dialogue en cours
   * @param pArgument argument du calcul (peut être null)
   * @return le résultat, {@link IHDonneeCalculate#NULL} si l'agent n'en produit pas
   */
  public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pArgument) throws Exception;
}
