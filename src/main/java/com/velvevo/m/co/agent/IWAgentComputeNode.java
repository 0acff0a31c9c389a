package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

import org.w3c.dom.Node;

/**
 * Agent dont le résultat se calcule sous la forme d'un noeud DOM.
 */
public interface IWAgentComputeNode {

  /**
   * Calcule le noeud résultat de l'agent pour ce dialogue.
   * @param pDialog dialogue en cours
   * @param pArgument argument du calcul (peut être null)
   * @return le noeud calculé, ou null
   */
  public Node hComputeNode(IHDialog pDialog, Object pArgument) throws Exception;
}
