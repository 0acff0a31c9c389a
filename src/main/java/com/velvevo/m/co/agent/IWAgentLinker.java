package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Agent qui lie d'autres agents (ses fils dans le plan : scénario, groupes de pages...).
 */
public interface IWAgentLinker {

  /** Liste vide d'agents liés, partagée. */
  public static final IWAgent[] NOCHILDREN = new IWAgent[0];

  /**
   * Agents liés à cet agent pour ce dialogue.
   * @param pDialog dialogue en cours
   * @param pArgument critères de calcul des agents liés (peut être null)
   * @return les agents liés, jamais null ({@link #NOCHILDREN} si aucun)
   */
  public IWAgent[] hGetAgentsLies(IHDialog pDialog, Object pArgument) throws Exception;
}
